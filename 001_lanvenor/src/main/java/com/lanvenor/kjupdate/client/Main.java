/*
 * Runs the application updater: it builds its configuration from built-in update URLs, overridden
 * by trusted.properties, then refreshes the truststore. It then either replaces only kjupdate.jar
 * (when UPD_KJONLY is true) or runs the main application update, the JRE update and the launcher
 * update in that order. The main update merges stapp.properties with command-line arguments, picks
 * a release stream, downloads the version file, chooses a target version and hands it to
 * IncrementalUpdater. On success it starts the application from the b<version> directory in its
 * own class loader and thread; on failure it asks the user how to go on. Progress is recorded step
 * by step on the shared UpdateReport.
 */
package com.lanvenor.kjupdate.client;

import com.lanvenor.icons.IconManager;
import com.lanvenor.kjupdate.KJUpdate;
import com.lanvenor.kjupdate.client.jre.JREUpdate;
import com.lanvenor.kjupdate.client.launcher.LauncherUpdate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {

	/**
	 * Base address of the update server. URL_VERSIONFILE is built from this value once, at class
	 * initialization, so assigning it later does not change URL_VERSIONFILE.
	 */
	public static String URL_UPDBASE = "https://update1.plauder.example/stapp/";
	
	/**
	 * Property keys in a version file, one per release stream; getStreamKey maps the updstream
	 * argument to one of them.
	 */
	public final static String STREAM_MAIN = "version";
	public final static String STREAM_BETA = "version.beta";
	public final static String STREAM_ALPHA = "version.alpha";

	/**
	 * Becomes the default for the cfg key URL_VERSIONFILE, which trusted.properties may override.
	 */
	private static String URL_VERSIONFILE = URL_UPDBASE + "stapp.version";

	private static final Logger LOG = LogManager.getLogger(Main.class);

	/**
	 * Defaults plus trusted.properties overrides, built once in the constructor and read by start,
	 * doKJupdate and checkUpdate.
	 */
	private final Properties cfg;
	/**
	 * Argument key whose value forces the target version, taking precedence over both the OS check
	 * and the stream.
	 */
	private static final String CLI_FORCEV = "forcev";
	private static final String CLI_STREAM = "updstream";

	/**
	 * Set once the application thread has been launched, so that later startApp calls, for example
	 * after a retry from the failure dialog, do not start a second copy.
	 */
	private boolean started = false;
	private UpdateReport report = new UpdateReport();

	public static void main(String[] args) throws IOException, CertificateEncodingException, NoSuchAlgorithmException {

		// Marks the update as running; it is cleared once start returns, which happens right after
		// the application thread is spawned, not when the application ends.
		System.setProperty("stappUpdateRunning", "TRUE");
		LOG.info("Starting update module");
		
		// start the update
		new Main().start(args);
		
		LOG.info("update module finished");
		System.clearProperty("stappUpdateRunning");

		// only exit the VM if the applet has already exited
		if (System.getProperty("appletExited") != null) {
			// The VM is exited only if appletExited was already set by then; otherwise the JVM
			// stays alive for the application thread.
			System.exit(1);
		}
	}

	public Main() {
		// Relative path, so it is resolved against the working directory.
		File certProps = new File("trusted.properties");
		this.cfg = getProperties(certProps);
	}

	/**
	 * Each step reports its own progress; the truststore, JRE and launcher steps catch Throwable
	 * themselves, so a failure there does not stop the steps after it.
	 */
	private void start(String[] args) {
		report.report(UpdateProccess.Started);
		checkTruststoreUpdate(args);
		
		// Boolean.valueOf ignores case, and a missing key falls back to "FALSE", so the full
		// update is the default.
		if (Boolean.valueOf(cfg.getProperty("UPD_KJONLY", "FALSE"))) {
			report.report(UpdateProccess.KJOnlyUpdate);
			doKJupdate();
		} else {
			report.report(UpdateProccess.DefaultUpdate);
			// check for the main jar update
			checkUpdate(args);
			// check for the jre update
			checkJREUpdate(args);
			// check for the launcher update
			checkLauncherUpdate(args);

		}
		report.report(UpdateProccess.Finished);
	}

	/**
	 * update only the KJUpdater
	 */
	private void doKJupdate() {
		KJUpdate kju = new KJUpdate();

		report.report(UpdateProccess.KJOnlyUpdate_DownloadKJ);
		// Downloads to a side file and only moves it over kjupdate.jar after the check, so a
		// failed or bad download leaves the current jar in place.
		File kjupdfile = new File("kjupdate.jar.upd");
		try {
			// A failed download returns quietly, without reporting a failure step.
			if (!kju.getFileSecure(cfg.getProperty("URL_KJUPD"), kjupdfile)) {
				return;
			}
			// With no KJU_MD5 configured the hash check is skipped and the download is accepted as
			// is.
			if ((cfg.getProperty("KJU_MD5", null) == null) || matchesHash("MD5", cfg.getProperty("KJU_MD5"), kjupdfile)) {
				// If the file system cannot move atomically, Files.move throws, and the catch
				// below logs the error without replacing the jar.
				Files.move(kjupdfile.toPath(), new File("kjupdate.jar").toPath(), StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
				report.report(UpdateProccess.KJOnlyUpdate_Success);
			} else {
				report.report(UpdateProccess.KJOnlyUpdate_MD5Err);
			}
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	/**
	 * Reads the installed version for the stream from inst.version; if that yields null, it
	 * derives the version from the newest b<digits> directory in the working directory.
	 */
	private String getInstVersion(File instvf, String streamKey) {
		String instVersion = getVersion(instvf, streamKey);
		if (instVersion == null) {
			// fallback method
			// check if a directory exists from old versions
			File[] files = new File(".").getAbsoluteFile().listFiles(file -> {
				if (file.isDirectory() && (file.getName().equals("bin") || file.getName().matches("b[0-9]+"))) {
					return true;
				}
				return false;
			});
			// sort the items to use the latest version as fall-back; bin, the oldest layout, goes first
			Arrays.sort(files, Comparator.comparing((File file) -> !file.getName().equals("bin")).thenComparing(File::getName));
			if (files.length > 0) {
				instVersion = files[files.length - 1].getName();
			}
			// A lone bin directory means there is no usable version number, so null is returned.
			if ("bin".equals(instVersion)) {
				instVersion = null;
			} else if (instVersion != null) {
				// Drops the leading "b", so b200101 becomes "200101".
				instVersion = instVersion.substring(1);
			}
		}
		return instVersion;
	}

	/**
	 * performs an update action check
	 * 
	 * @param args
	 *            arguments from command line
	 */
	private void checkUpdate(String[] args) {
		KJUpdate kju;
		// get the properties file
		Map<String, String> cli = new HashMap<String, String>();
		{
			// Values from stapp.properties go in first, so command-line arguments added afterwards
			// with putAll override keys of the same name.
			File propsFile = new File("stapp.properties").getAbsoluteFile();
			if (propsFile.isFile()) {
				Properties props = new Properties();
				try (FileInputStream in = new FileInputStream(propsFile)) {
					props.load(in);
					props.forEach((key, value) -> {
						cli.put((String) key, (String) value);
						LOG.info("Argument from stapp.properties [" + key + "][" + value + "]");
					});
				} catch (Exception e) {
					// A load error is printed and ignored; the update continues with command-line
					// arguments only.
					e.printStackTrace();
				}
			}
			// wrap the command line args
			Map<String, String> parsedArguments = parseKeyValue(args, "=", true);
			cli.putAll(parsedArguments);
			parsedArguments.entrySet().forEach((entry) -> {
				LOG.info("Parsed argument [" + entry.getKey() + "][" + entry.getValue() + "]");
			});
			cli.entrySet().forEach((entry) -> {
				LOG.info("Merged arguments [" + entry.getKey() + "][" + entry.getValue() + "]");
			});
		}

		// initialize the check and update instance
		kju = new KJUpdate();
		// define version file names
		File packVersionFile = new File("stapp.version");
		File instVersionFile = new File("inst.version");

		// get the current used stream by launcher arguments
		String streamKey = getStreamKey(cli);

		// get the version of the installed binary
		String instVersion = getInstVersion(instVersionFile, streamKey);
		// Stays null unless IncrementalUpdater reports success; null leads to the failure dialog
		// instead of the application start.
		String startVersion = null;
		
		// Collects the installed version, every stream version in the downloaded file and the
		// target, and passes them to IncrementalUpdater. getVersion falls back to the main key
		// when a stream key is absent, and the HashSet collapses such duplicates.
		Set<String> versionsToKeep = new HashSet<>();
		if (instVersion != null) {
			versionsToKeep.add(instVersion);
		}

		try {
			report.report(UpdateProccess.DefaultUpdate_CheckVersion);

			// remove old version file if exists and download a newer
			if (packVersionFile.exists()) {
				// Deleted first so that, if the download fails, a stale copy cannot be read as the
				// current remote version.
				packVersionFile.delete();
			}
			boolean versionFileDownloaded = kju.getFileSecure(cfg.getProperty("URL_VERSIONFILE"), packVersionFile);
			if (versionFileDownloaded) {
				versionsToKeep.add(getVersion(packVersionFile, STREAM_MAIN));
				versionsToKeep.add(getVersion(packVersionFile, STREAM_BETA));
				versionsToKeep.add(getVersion(packVersionFile, STREAM_ALPHA));
			}

			String targetVersion = null;

			String osName = System.getProperty("os.name");

			// Precedence is forcev first, then the old-Windows pin, then the version listed for
			// the stream.
			if (cli.containsKey(CLI_FORCEV)) {
				// force a version update by desktop start
				targetVersion = cli.get(CLI_FORCEV);
			} else if ("Windows XP".equals(osName) || "Windows Vista".equals(osName)) {
				// Windows XP and Vista are pinned to the fixed version in lastVersionSupportingXP,
				// whatever the stream says.
				String lastVersionSupportingXP = "190516";
				targetVersion = lastVersionSupportingXP; // last version that is supported on XP
				// The warning appears after 1000 ms on a timer thread and is non-modal, so the
				// update continues meanwhile.
				executeLater(() -> {
					showMessageDialog("Dein Betriebssystem (" + osName + ") wird von der neusten Plauder-Desktop-App nicht länger unterstützt."
							+ "\n\nDu kannst die letzte unterstützte Version (" + lastVersionSupportingXP + ") vorläufig noch weiter verwenden,"
							+ "\ndu bekommst jedoch ab jetzt keine Updates mehr, wodurch dir neue Funktionen" + "\nund Korrekturen zukünftig nicht zur Verfügung stehen werden."
							+ "\n\nWir empfehlen dir (falls möglich) dein Betriebsystem zu aktualisieren" + "\noder dir einen neuen Rechner mit einem modernen Betriebssystem zuzulegen.\n ", osName + " nicht länger unterstützt");					
				}, 1000);
			} else {
				// check the stapp.version file for the target version
				if (versionFileDownloaded) {
					targetVersion = getVersion(packVersionFile, streamKey);
				}
			}

			// compare the versions (latest check) and check for updates if not
			// the latest version
			if (targetVersion != null) {
				versionsToKeep.add(targetVersion);
				IncrementalUpdater updater = new IncrementalUpdater(this);
				if (updater.checkAndUpdate(targetVersion, versionsToKeep, instVersionFile)) {
					startVersion = targetVersion;
				}
			} else {
				report.report(UpdateProccess.DefaultUpdate_ErrRemote);
			}
		} catch (Exception e) {
			// Any exception is recorded with a user-facing message; startVersion stays null, so
			// the failure dialog follows.
			report.report(UpdateProccess.DefaultUpdate_Exception, e.toString(),
					"Leider gab es einen Fehler: " + e.getClass().getSimpleName() + ", " + e.getMessage());
		}

		// start the application
		if (startVersion != null) {
			startApp(startVersion, args);
		} else {
			handleFailedUpdate(args, instVersion, instVersionFile, versionsToKeep);
		}
	}

	/**
	 * Dialog codes: 0 runs the whole checkUpdate again, 1 opens the download page, 2 repairs and
	 * starts the installed version, and -1 (cancel or closing the window) does nothing. If
	 * repairing the installed version fails, the dialog is shown again with a null version, so the
	 * third button becomes a cancel button.
	 */
	private void handleFailedUpdate(String[] args, String instVersion, File instVersionFile, Set<String> versionsToKeep) {
		int result = showOptionDialog(instVersion);
		if (result == 0) {
			checkUpdate(args);
		} else if (result == 1) {
			String url = "https://www.plauder.example/stapp";
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e) {
				e.printStackTrace();
				// Fallback when no browser can be opened: an input dialog shows the address
				// preselected so the user can copy it.
				JOptionPane.showInputDialog(null, "Lade die Plauder-App neu herunter von:", "Plauder Download", JOptionPane.INFORMATION_MESSAGE, null, null,
						url);
			}
		} else if (result == 2) {
			try {
				if (new IncrementalUpdater(this).checkAndUpdate(instVersion, versionsToKeep, instVersionFile)) {
					startApp(instVersion, args);
				} else {
					handleFailedUpdate(args, null, instVersionFile, versionsToKeep);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocks the calling thread until a button is pressed or the window is closed, so it must be
	 * called off the Swing event thread; there, the wait would stop the button events from being
	 * handled.
	 */
	public int showOptionDialog(String instVersion) throws HeadlessException {
		JFrame frame = new JFrame();
		IconManager.setFrameIcon(frame);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.setTitle("Plauder-App Update fehlgeschlagen");
		frame.getContentPane().setBackground(Color.white);
		frame.setSize(450, 230);
		frame.setResizable(false);
		frame.setLocationRelativeTo(null);
		frame.setLayout(new BorderLayout());
		
		try {
			BufferedImage myPicture = IconManager.getIcon("appicon_failed.png");
			JLabel picLabel = new JLabel(null,new ImageIcon(myPicture), SwingConstants.LEFT);
			picLabel.setBorder(new EmptyBorder(20, 20, 20, 20));
			frame.add(picLabel, BorderLayout.WEST);
		} catch (IOException e) {
			e.printStackTrace();
		}

		JPanel center = new JPanel(new BorderLayout());
		center.setBackground(Color.WHITE);
		frame.add(center, BorderLayout.CENTER);
		
		JLabel messageLabel = new JLabel("<html><b>Das Plauder-App Update ist fehlgeschlagen!</b><br><br>Prüfe deine Internet-Verbindung<br>oder versuche es später noch einmal.<br><br>Falls das Update mehrfach fehlschlägt,<br>kannst du versuchen die App neu zu installieren.</html>");
		center.add(messageLabel, BorderLayout.CENTER);

		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
		bottom.setBackground(Color.WHITE);
		bottom.setBorder(new EmptyBorder(0, 0, 20, 0));
		frame.add(bottom, BorderLayout.SOUTH);

		// Holds the chosen code and also serves as the monitor the caller waits on; -1 stays if
		// the window is closed without choosing.
		AtomicReference<Integer> result = new AtomicReference<>(-1);

		// Stores the code, wakes the waiting caller and disposes the frame. Disposing fires
		// windowClosed, which calls this handler again with the value already stored, so the
		// result does not change.
		Consumer<Integer> handlerResult = (value) -> {
			result.set(value);
			synchronized (result) {
				result.notify();
			}
			frame.dispose();
		};

		BiFunction<String, Integer, JButton> createButton = (label, value) -> {
			JButton button = new JButton(label);
			button.addActionListener(event -> {
				handlerResult.accept(value);
			});
			return button;
		};

		// DISPOSE_ON_CLOSE makes the close box end in windowClosed, which releases the waiting
		// caller with the current value, normally -1.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				handlerResult.accept(result.get());
			}
		});

		bottom.add(createButton.apply("Erneut versuchen", 0));
		bottom.add(createButton.apply("Neu installieren", 1));
		// The third button starts the old version only when an installed version is known.
		if (instVersion != null) {
			bottom.add(createButton.apply("Alte Version starten", 2));
		} else {
			bottom.add(createButton.apply("Abbrechen", -1));
		}

		frame.setVisible(true);

		try {
			synchronized (result) {
				result.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return result.get();
	}

	/**
	 * Runs the task once after delay milliseconds on a new Timer; cancelling inside run lets that
	 * timer's thread end after the single run.
	 */
	private void executeLater(Runnable runnable, int delay) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
		    public void run() {
		    	timer.cancel();
		    	runnable.run();
		    }
		  }, delay);
	}
	
	/**
	 * Non-modal, so it returns at once and the caller is not blocked.
	 */
	public static void showMessageDialog(String message, String title) throws HeadlessException {
	      JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE);
	      JDialog dialog = pane.createDialog(null, title);
	      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	      dialog.setModal(false);
	      dialog.setVisible(true);
	  }
	
	private void checkJREUpdate(String[] args) {
		report.report(UpdateProccess.JREUpdate_Started);
		try {
			// JRE download
			new JREUpdate().start(args);
		} catch (Throwable e) {
			report.report(UpdateProccess.JREUpdate_Error, e.toString(),
					"Leider gab es einen Fehler: " + e.getClass().getSimpleName() + ", " + e.getMessage());
			LOG.error("Error in jre update", e);
		}// finish JRE
	}
	
	private void checkTruststoreUpdate(String[] args) {
		try {
			new TruststoreUpdater().innerUpdateTrust(args);
		} catch (Throwable e) {
			LOG.error("Error in truststore update", e);
		}// finish truststore
	}
	
	private void checkLauncherUpdate(String[] args) {
		report.report(UpdateProccess.LauncherUpdate_Started);
		try {
			// launcher download
			new LauncherUpdate().start(args);
		} catch (Throwable e) {
			report.report(UpdateProccess.LauncherUpdate_Error, e.toString(),
					"Leider gab es einen Fehler: " + e.getClass().getSimpleName() + ", " + e.getMessage());
			LOG.error("Error in launcher update", e);
		}// finish launcher
	}
	
	/**
	 * "beta" maps to version.beta and "alpha" to version.alpha; any other value, including a
	 * missing updstream or different case, maps to version.
	 */
	private String getStreamKey(Map<String, String> cli) {
		String streamKey = STREAM_MAIN;
		String stream = getStream(cli);
		if ("beta".equals(stream)) {
			streamKey = STREAM_BETA;
		} else if ("alpha".equals(stream)) {
			streamKey = STREAM_ALPHA;
		}
		return streamKey;
	}
	
	private String getStream(Map<String, String> cli) {
		return cli.get(CLI_STREAM);
	}

	/**
	 * start the application in a new Thread
	 * 
	 * @param args
	 *            arguments from CLI
	 */
	public void startApp(String version, String[] args) {
		// Only the first call starts a thread; later calls are ignored, even with a different
		// version.
		if (!started) {
			new Thread(() -> {
				startAppDetached(version, args);
			}, "Applet Main").start();
			started = true;
		}
	}

	/**
	 * Builds a classpath from the .jar, .zip and .xml files directly inside b<version>, not
	 * subdirectories. It loads the class Start with the parent of the updater's own class loader
	 * as parent, so the updater's classpath is not visible to the application. It then calls
	 * Start's static main with the same arguments, and any failure is only logged.
	 */
	private void startAppDetached(String version, String[] args) {
		File appDir = new File("b" + version).getAbsoluteFile();

		if (!appDir.isDirectory()) {
			LOG.error("AppDir is not a directory: " + appDir);
			return;
		}

		try {
			LOG.info("Trying to start STAPP with appDir: " + appDir);

			ArrayList<URL> classpath = new ArrayList<>();
			for (File file : appDir.listFiles()) {
				String name = file.getName();
				if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".xml")) {
					classpath.add(file.toURI().toURL());
				}
			}

			URL[] classpathArray = classpath.toArray(new URL[0]);
			URLClassLoader classLoader = new URLClassLoader(classpathArray, getClass().getClassLoader().getParent());
			// The context class loader is set so that code in the application that looks up
			// classes through the thread sees the new classpath.
			Thread.currentThread().setContextClassLoader(classLoader);
			Class<?> clazz = classLoader.loadClass("Start");
			if (clazz != null) {
				Method method = clazz.getMethod("main", String[].class);
				LOG.info("Invoking STAPP main method: " + clazz.getName());
				// The array is wrapped so that it is passed as the single String[] parameter
				// instead of being spread as varargs.
				method.invoke(null, new Object[] { args });
			} else {
				LOG.error("Failed loading STAPP main class from update module");
			}
		} catch (Exception e) {
			LOG.error("Error starting STAPP", e);
		}
	}

	/**
	 * 
	 * @param algo
	 *            hashing algorithm
	 * @param hash
	 *            hash
	 * @param file
	 *            to test
	 * @return true if file matches hash
	 */
	private boolean matchesHash(String algo, String hash, File file) {
		if (hash == null) {
			return false;
		}
		MessageDigest md = null;
		InputStream fis = null;
		try {
			md = MessageDigest.getInstance(algo);
			fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int numRead;
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					md.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		} catch (Exception e) {
			LOG.error("Error hashing an file", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LOG.error("Error closing stream", e);
				}
			}
		}
		String format = KJUpdate.format(md.digest());
		LOG.info("test for file integrity [" + algo + "][" + hash + "][" + format + "]");
		return format.equals(hash);
	}

	/**
	 * gets the version of an file
	 * 
	 * @param versionFile
	 *            version file
	 * @return version or default
	 */
	private String getVersion(File versionFile, String streamKey) {
		if (versionFile.exists()) {
			Properties prop = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(versionFile);
				prop.load(fis);
				return prop.getProperty(streamKey, prop.getProperty(STREAM_MAIN, "yoe90bqz"));
			} catch (Exception e) {
				LOG.error(e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						LOG.error(e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * get an hash to an file
	 * 
	 * @param file
	 *            file to create the hash
	 * @return hash as long value
	 * @throws FileNotFoundException
	 *             the file was not found
	 * @throws IOException
	 *             unable to access the file
	 */
	private long getFileHash(File file) throws FileNotFoundException, IOException {
		final CRC32 chk = new CRC32();
		try (InputStream in = new FileInputStream(file)) {
			byte[] b = new byte[1024];
			int read;
			while ((read = in.read(b)) >= 0) {
				chk.update(b, 0, read);
			}
		}
		return chk.getValue();
	}

	/**
	 * initialize the default config
	 * 
	 * @param certProps
	 *            file with configuration supplements
	 * @return properties with default values
	 */
	private Properties getProperties(File certProps) {
		LOG.info("Load configuration");
		Properties cfg = new Properties();
		cfg.setProperty("URL_VERSIONFILE", URL_VERSIONFILE);
		cfg.setProperty("URL_UPDBASE", URL_UPDBASE);
		// load configuration supplements if present
		if (certProps.exists()) {
			try (FileInputStream in = new FileInputStream(certProps)) {
				cfg.load(in);
				LOG.info("import configuration suplements");
			} catch (Exception e) {
				LOG.error("Error on loading property file");
			}
		}
		return cfg;
	}

	/**
	 * parse values from an string array
	 * 
	 * @param in
	 *            array
	 * @param separator
	 *            separator
	 * @param trim
	 *            should trimmed
	 * @return Mapping of array to two value keys
	 */
	public static Map<String, String> parseKeyValue(String[] in, String separator, boolean trim) {
		Map<String, String> res = new HashMap<>();
		if (in != null) {
			for (String tok : in) {
				String[] pair = tok.split(separator, 2);
				if (pair.length == 1 && tok.length() > 0) {
					res.put(tok, null);
				} else if (pair[0].length() > 0) {
					res.put(trim ? pair[0].trim() : pair[0], pair[1]);
				}
			}
		}
		return res;
	}
}
