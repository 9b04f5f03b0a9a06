package com.lanvenor.kjupdate.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.lanvenor.kjupdate.KJUpdate;

/**
 * Runs the built kjupdate.jar as its users do, a separate java process in a fresh install folder,
 * against the stand-in update server of stubs/.
 */
class StandIn {

	static final Path ROOT = Paths.get("..").toAbsolutePath().normalize();
	static final Path SERVER = Paths.get("target/it-server").toAbsolutePath();
	static final Path KJUPDATE = ROOT.resolve("002_kjupdate/target/kjupdate.jar");
	private static final Path SERVER_LOG = Paths.get("target/it-server.log").toAbsolutePath();
	private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	private static Process server;

	final Path install;
	private final long serverLogStart;
	String log;

	/** Lays out a fresh server folder with stubs/layout.sh, starts the stand-in once, and makes a fresh install folder. */
	StandIn() throws Exception {
		delete(SERVER);
		Process layout = new ProcessBuilder("bash", "stubs/layout.sh", SERVER.toString()).directory(ROOT.toFile()).inheritIO().start();
		assertTrue(layout.waitFor() == 0, "stubs/layout.sh failed");
		if (server == null) {
			server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", SERVER.toString()).directory(ROOT.toFile())
					.redirectErrorStream(true).redirectOutput(SERVER_LOG.toFile()).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; i < 300 && !read(SERVER_LOG, 0).contains("serving"); i++) {
				Thread.sleep(100);
			}
			assertTrue(read(SERVER_LOG, 0).contains("serving"), "stand-in server did not start: " + read(SERVER_LOG, 0));
		}
		serverLogStart = Files.size(SERVER_LOG);
		install = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "install");
		Files.copy(KJUPDATE, install.resolve("kjupdate.jar"));
	}

	/** java -jar kjupdate.jar with the given arguments. */
	String launch(String... args) throws Exception {
		return java(Arrays.asList("-jar", "kjupdate.jar"), args);
	}

	/**
	 * Through the test main TestLauncher: os.name set to osName when not null, and the button of
	 * press ("window title|button") clicked when not null.
	 */
	String launchAs(String osName, String press, String... args) throws Exception {
		List<String> options = new ArrayList<>();
		if (osName != null) options.add("-Dtest.os.name=" + osName);
		if (press != null) options.add("-Dtest.press=" + press);
		options.addAll(Arrays.asList("-cp", "kjupdate.jar" + File.pathSeparator + Paths.get("target/test-classes").toAbsolutePath(), TestLauncher.class.getName()));
		return java(options, args);
	}

	String java(List<String> options, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-Djdk.net.hosts.file=" + ROOT.resolve("stubs/hosts"),
				"-Djavax.net.ssl.trustStore=" + ROOT.resolve("002_kjupdate/src/main/resources/trustedCA.jks"),
				"-Djavax.net.ssl.trustStorePassword=changeme"));
		cmd.addAll(options);
		cmd.addAll(Arrays.asList(args));
		Path out = install.resolve("run.log");
		Process p = new ProcessBuilder(cmd).directory(install.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// a time limit, and an end 5 s after the launcher is done: an open window keeps the JVM alive
		long start = System.nanoTime();
		long done = 0;
		while (!p.waitFor(200, TimeUnit.MILLISECONDS) && System.nanoTime() - start < TimeUnit.SECONDS.toNanos(120)
				&& (done == 0 || System.nanoTime() - done < TimeUnit.SECONDS.toNanos(5))) {
			if (done == 0 && read(out, 0).contains("jkupdate done")) {
				done = System.nanoTime();
			}
		}
		p.destroyForcibly().waitFor();
		log = read(out, 0);
		return log;
	}

	/** What the stand-in server logged since this install was made. */
	String server() throws IOException {
		return read(SERVER_LOG, serverLogStart);
	}

	static String read(Path file, long from) throws IOException {
		byte[] bytes = Files.readAllBytes(file);
		return new String(bytes, (int) from, bytes.length - (int) from, StandardCharsets.UTF_8);
	}

	static String sha1(Path file) throws Exception {
		return new String(IncrementalUpdater.encodeHex(MessageDigest.getInstance("SHA1").digest(Files.readAllBytes(file))));
	}

	static String hash(String algo, byte[] bytes) throws Exception {
		return KJUpdate.format(MessageDigest.getInstance(algo).digest(bytes));
	}

	static void delete(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
