package com.lanvenor.kjupdate.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.lanvenor.kjupdate.MainStappKj;

/**
 * Test main for the launcher: brings up the JDK's networking and AWT first, since -Dos.name at JVM
 * start breaks them on Linux, then sets os.name from test.os.name and starts MainStappKj. With
 * test.press="window title|button" it clicks that button once the window shows.
 */
public class TestLauncher {

	public static void main(String[] args) throws Exception {
		new ServerSocket(0).close();
		JFrame frame = new JFrame();
		frame.pack();
		frame.dispose();
		String press = System.getProperty("test.press");
		if (press != null) {
			String[] titleAndButton = press.split("\\|");
			Thread presser = new Thread(() -> press(titleAndButton[0], titleAndButton[1]));
			presser.setDaemon(true);
			presser.start();
		}
		if (System.getProperty("test.os.name") != null) {
			System.setProperty("os.name", System.getProperty("test.os.name"));
		}
		MainStappKj.main(args);
	}

	/** Waits for a showing window with the title and clicks its button with the label. */
	static void press(String title, String label) {
		while (true) {
			for (Window window : Window.getWindows()) {
				String shown = window instanceof Frame ? ((Frame) window).getTitle() : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
				AbstractButton button = window.isShowing() && title.equals(shown) ? find(window, label) : null;
				if (button != null) {
					// as a person would: a moment after the window shows, when its caller waits for the answer
					sleep(1000);
					if (!window.isShowing()) {
						continue; // a window of the last answer, closed meanwhile
					}
					System.out.println("pressing [" + label + "] in [" + title + "]");
					SwingUtilities.invokeLater(button::doClick);
					return;
				}
			}
			sleep(200);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static AbstractButton find(Container container, String label) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			AbstractButton inner = c instanceof Container ? find((Container) c, label) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
