// Stand-in for the update server and the status server, which can't be had here.
// Serves a folder over HTTPS on 127.0.0.1 and answers the status reports of the updater.
// Run: java stubs/UpdateServer.java <folder> [port, default 443] [key store, default stubs/server.jks]

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class UpdateServer {

	private static final String STATUS = "/stapp/kjupdate/status/";

	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		char[] password = "changeme".toCharArray();

		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(args.length > 2 ? args[2] : "stubs/server.jks")) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> handle(root, exchange));
		server.start();
		log("serving " + root + " on 127.0.0.1:" + port);
	}

	private static void handle(Path root, HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
			log("request [" + exchange.getRequestHeaders().getFirst("Host") + "][" + path + "]["
					+ exchange.getRequestHeaders().getFirst("User-Agent") + "]");
			Path file = root.resolve(path.substring(1)).normalize();
			if (path.startsWith(STATUS)) {
				log("status [" + path.substring(STATUS.length()) + "]");
				exchange.sendResponseHeaders(200, -1);
			} else if (Files.isRegularFile(file)) {
				long length = Files.size(file);
				exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			log("error " + e);
		} finally {
			exchange.close();
		}
	}

	private static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
