// Stand-in for the chat app's Start class, which the update module starts from b<version>.
// It only says that it started, with its arguments.

public class Start {

	public static void main(String[] args) {
		System.out.println("Stand-in app started with arguments " + java.util.Arrays.toString(args));
	}
}
