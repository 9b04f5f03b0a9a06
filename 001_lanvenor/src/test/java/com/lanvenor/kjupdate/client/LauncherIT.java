/*
 * Integration tests of the launcher itself, each in a fresh StandIn: fetching trusted.properties
 * and the update module, TLS trust, the update argument, a module missing on the server, the
 * launcher-only update and the launcher update. Served files are changed only after the StandIn is
 * made, since its constructor lays out the server folder again.
 */
package com.lanvenor.kjupdate.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 9 and 11: the launcher's self-update, module start, launcher-only and launcher update. */
class LauncherIT {

	@Test
	void fetchesSupplementAndModuleAndStartsItWithTheArguments() throws Exception {
		StandIn run = new StandIn();
		run.launch("nick=test");

		// The served trusted-stapp.properties and updatemod-stapp.jar are saved byte for byte
		// under their install names.
		assertArrayEquals(Files.readAllBytes(StandIn.SERVER.resolve("trusted-stapp.properties")), Files.readAllBytes(run.install.resolve("trusted.properties")));
		assertArrayEquals(Files.readAllBytes(StandIn.SERVER.resolve("updatemod-stapp.jar")), Files.readAllBytes(run.install.resolve("updatemod.jar")));
		assertTrue(run.log.contains("found trusted certificate"), run.log);
		assertTrue(run.log.contains("invoking update module main method"), run.log);
		assertTrue(run.log.contains("Parsed argument [nick][test]"), run.log);
	}

	@Test
	void downloadsTrustTheLaunchersTruststoreNotTheJvms() throws Exception {
		StandIn run = new StandIn();
		// Points the JVM's trust store at the JDK's cacerts file, with these options placed after
		// the trust-store options that java() adds; the module download must still succeed.
		run.java(List.of("-Djavax.net.ssl.trustStore=" + Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"),
				"-Djavax.net.ssl.trustStorePassword=changeit", "-jar", "kjupdate.jar"));

		assertArrayEquals(Files.readAllBytes(StandIn.SERVER.resolve("updatemod-stapp.jar")), Files.readAllBytes(run.install.resolve("updatemod.jar")));
	}

	@Test
	void updateArgumentSkipsTheSelfUpdateAndMissingModuleIsReported() throws Exception {
		StandIn run = new StandIn();
		// With the update argument, no request reaches the server at all, and a fresh folder has
		// no update module to run.
		run.launch("update");

		assertFalse(run.server().contains("request"), run.server());
		assertTrue(run.log.contains("No update module was found"), run.log);
		assertTrue(run.log.contains("jkupdate done"), run.log);
	}

	@Test
	void serverWithoutModuleLeavesTheExistingOneInUse() throws Exception {
		StandIn run = new StandIn();
		// Moving the module off the server makes its request answer 404 while an update module is
		// already installed.
		Files.move(StandIn.SERVER.resolve("updatemod-stapp.jar"), run.install.resolve("updatemod.jar"));
		run.launch();

		assertTrue(run.log.contains("server not ok [404]"), run.log);
		assertTrue(run.log.contains("using existing update module"), run.log);
		assertTrue(run.log.contains("invoking update module main method"), run.log);
	}

	@Test
	void launcherOnlyUpdateReplacesKjupdateOnlyWhenTheMd5Matches() throws Exception {
		byte[] newLauncher = "new launcher".getBytes();
		for (boolean matches : new boolean[] { true, false }) {
			// The second pass uses a value that cannot be the MD5, so kjupdate.jar must stay as it
			// was.
			String md5 = matches ? StandIn.hash("MD5", newLauncher) : "00:11";
			StandIn run = new StandIn();
			// Written after new StandIn, which rebuilds the server folder; the properties point
			// the launcher at this jar and pin its MD5.
			Files.write(StandIn.SERVER.resolve("stapp/kjupdate-new.jar"), newLauncher);
			Files.write(StandIn.SERVER.resolve("trusted-stapp.properties"), List.of("UPD_KJONLY=TRUE",
					"URL_KJUPD=https://update1.example/stapp/kjupdate-new.jar", "KJU_MD5=" + md5), StandardOpenOption.APPEND);
			byte[] before = Files.readAllBytes(run.install.resolve("kjupdate.jar"));
			run.launch();

			assertArrayEquals(matches ? newLauncher : before, Files.readAllBytes(run.install.resolve("kjupdate.jar")));
			assertTrue(run.server().contains(matches ? "status [KJOnlyUpdate_Success]" : "status [KJOnlyUpdate_MD5Err]"), run.server());
			// A launcher-only update must not go on to fetch stapp.version.
			assertFalse(run.server().contains("stapp.version"), run.server());
		}
	}

	@Test
	void launcherUpdateSwapsCandidateOrRejectsWrongChecksumOrSkipsSameVersion() throws Exception {
		Path launcher = StandIn.KJUPDATE;
		// a candidate in the install folder is swapped in
		StandIn run = launcherVersion("00:11");
		byte[] candidate = "candidate".getBytes();
		// kjupdate-update.jar in the install folder is taken as the candidate without a download.
		Files.write(run.install.resolve("kjupdate-update.jar"), candidate);
		run.launch();
		assertTrue(run.log.contains("Launcher wurde erfolgreich ausgetauscht"), run.log);
		assertArrayEquals(candidate, Files.readAllBytes(run.install.resolve("kjupdate.jar")));

		// the served candidate fails its pinned checksum
		run = launcherVersion("00:11");
		Files.copy(launcher, StandIn.SERVER.resolve("stapp/kjupdate.jar"));
		run.launch();
		assertTrue(run.log.contains("KJUpdate - open connection on url [https://update1.example/stapp//kjupdate.jar]"), run.log);
		assertTrue(run.server().contains("status [LauncherUpdate_Exception]"), run.server());
		assertArrayEquals(Files.readAllBytes(launcher), Files.readAllBytes(run.install.resolve("kjupdate.jar")));

		// the same version downloads nothing
		run = launcherVersion(StandIn.hash("SHA1", Files.readAllBytes(launcher)));
		run.launch();
		assertTrue(run.server().contains("status [LauncherUpdate_ErrRemote]"), run.server());
		assertFalse(run.server().contains("kjupdate.jar"), run.server());
	}

	/**
	 * Makes a fresh StandIn and only then appends the launcher.version line, since the constructor
	 * would undo a change made before it.
	 */
	private static StandIn launcherVersion(String version) throws Exception {
		StandIn run = new StandIn();
		Files.write(StandIn.SERVER.resolve("stapp/stapp.version"), List.of("launcher.version=" + version), StandardOpenOption.APPEND);
		return run;
	}
}
