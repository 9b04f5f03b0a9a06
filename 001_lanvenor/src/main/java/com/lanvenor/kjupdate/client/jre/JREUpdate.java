/*
 * Decides whether the running Java should be replaced and, if so, hands off to JavaUpdater. start
 * runs the check only when os.name contains Windows. checkUpdate takes the channel from the
 * command line, downloads a version properties file, looks up that channel's version and compares
 * it with java.version of this process. Settings are defaults overlaid by trusted.properties from
 * the working directory. Exceptions raised once the version check begins are logged and reported,
 * not rethrown, and temporary folders are cleaned only when that part did not throw.
 */
package com.lanvenor.kjupdate.client.jre;

import com.lanvenor.kjupdate.KJUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JREUpdate {

	public static String URL_UPDBASE = "https://update1.example/stapp/";
	private static String STREAM_MAIN = "jre.version";
	private static String STREAM_BETA = "jre.version.beta";
	private static String STREAM_ALPHA = "jre.version.alpha";

	private static String URL_VERSIONFILE = URL_UPDBASE + "stapp.version";
	private static final Logger LOG = LogManager.getLogger(JREUpdate.class);
	private final Properties cfg;

	private static final String CLI_STREAM = "updstream";
	private UpdateReportJRE report = new UpdateReportJRE();

	public JREUpdate() {
		File certProps = new File("trusted.properties");
		this.cfg = getProperties(certProps);
	}

	public void start(String[] args) {

		LOG.info("Starting JRE update module");
		report.report(UpdateProccessJRE.Startetd);
		if (System.getProperty("os.name").contains("Windows")) {
			checkUpdate(args);
		}
		report.report(UpdateProccessJRE.Finished);
		LOG.info("update JRE module finished");
	}

	private void checkUpdate(String[] args) {
		Map<String, String> cli = parseKeyValue(args, "=", true);
		for (Map.Entry<String, String> entry : cli.entrySet()) {
			LOG.info("Parsed argument [" + entry.getKey() + "][" + entry.getValue() + "]");
		}

		KJUpdate kju = new KJUpdate();
		File packvf = new File("stapp.version");
		String stream = getChannel(cli);
		final String instv = getJREVersion();
		try {
			report.report(UpdateProccessJRE.JREUpdate_CheckVersion);

			// Removing a stale file first means the version read below can only come from this
			// run's download.
			if (packvf.exists()) {
				packvf.delete();
			}
			String targetVersion = null;
			if (kju.getFileSecure(cfg.getProperty("URL_VERSIONFILE"), packvf)) {

				targetVersion = getJREVersion(packvf, stream);
			}

			// A missing remote version and one equal to the running version both end here, so no
			// update is attempted.
			if (targetVersion == null || targetVersion.equals(instv)) {
				report.report(UpdateProccessJRE.JREUpdate_ErrRemote);
			} else {
				LOG.info("Required versus used JVM [" + targetVersion + "][" + instv + "]");
				// With the default 1 the check below always passes, since Math.random is below 1;
				// with UPD_CHANCE=0.25 about one run in four proceeds. An unknown local version
				// skips the throttle. A value that is not a float throws into the catch below.
				float prob = Float.valueOf(cfg.getProperty("UPD_CHANCE", "1f"));
				if (Math.random() < prob || instv == null) {
					JavaUpdater up = new JavaUpdater(report);
					up.innerUpdate(args);
				} else {
					report.report(UpdateProccessJRE.JREUpdate_ThrottledSkip);
				}
			}

			JavaUpdater.cleanup();

		} catch (Exception e) {
			LOG.error("Error in JRE update", e);
			report.report(UpdateProccessJRE.JREUpdate_Exception, e.toString(), //
					"Leider gab es einen Fehler: " + e.getClass().getSimpleName() + ", " + e.getMessage());

		}
	}

	/**
	 * Only updstream=beta or updstream=alpha change the channel; a missing argument or any other
	 * value keeps the main one.
	 */
	private String getChannel(Map<String, String> cli) {
		String stream = STREAM_MAIN;
		if (cli.containsKey(CLI_STREAM)) {
			if ("beta".equals(cli.get(CLI_STREAM))) {
				stream = STREAM_BETA;
			} else if ("alpha".equals(cli.get(CLI_STREAM))) {
				stream = STREAM_ALPHA;
			}
		}
		return stream;
	}

	private String getJREVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * Yields null when the file is absent, the key is absent or reading fails, which checkUpdate
	 * treats as no remote version.
	 */
	private String getJREVersion(File vfile, String stream) {
		if (vfile.exists()) {
			Properties prop = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(vfile);
				prop.load(fis);
				return prop.getProperty(stream, null);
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

	@SuppressWarnings("unused")
	private long getFileHash(File file) throws FileNotFoundException, IOException {
		final CRC32 chk = new CRC32();
		try (FileInputStream in = new FileInputStream(file)) {
			int read;
			final byte[] b = new byte[1024];
			while ((read = in.read(b)) >= 0) {
				chk.update(b, 0, read);
			}
		}
		return chk.getValue();
	}

	/**
	 * Defaults are set before load, so keys in trusted.properties replace them; a missing or
	 * unreadable file leaves the defaults alone.
	 */
	private Properties getProperties(File certProps) {
		LOG.info("Load configuration");
		final Properties cfg = new Properties();
		cfg.setProperty("URL_VERSIONFILE", URL_VERSIONFILE);
		cfg.setProperty("URL_UPDBASE", URL_UPDBASE);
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
	 * Splits each token at the first match of separator, read as a regular expression; keys that
	 * carry a value are trimmed, values never. Example: a=b=c gives key a with value b=c, a bare
	 * word maps to null, an empty token or one starting with the separator is skipped, and a
	 * repeated key keeps its last value.
	 */
	public static Map<String, String> parseKeyValue(String[] in, String separator, boolean trim) {
		final Map<String, String> res = new HashMap<>();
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
