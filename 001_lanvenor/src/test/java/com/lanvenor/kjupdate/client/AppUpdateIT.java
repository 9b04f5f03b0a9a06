/*
 * Integration tests of the app update, run by the built launcher against the local update server.
 * The @BeforeAll run installs into one folder once, and the first three tests only read that
 * folder, its output and the server log; the other tests each make their own StandIn. A StandIn
 * constructor lays out the server folder again, so a test changes served files only after creating
 * its StandIn.
 */
package com.lanvenor.kjupdate.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 5, 6, 12 and 13: app update, app start, status reports, truststore update. */
class AppUpdateIT {

	private static final byte[] OLD_TRUSTSTORE = "old truststore".getBytes();

	private static StandIn run;

	@BeforeAll
	static void updateFreshInstall() throws Exception {
		run = new StandIn();
		// An older truststore is planted before the launch, and the truststore test expects to
		// find it unchanged afterwards.
		Files.write(run.install.resolve("trustedCA.jks"), OLD_TRUSTSTORE);
		run.launch("nick=test", "autologin");
	}

	@Test
	void installsTheVersionAndStartsTheApp() throws Exception {
		for (String line : Files.readAllLines(run.install.resolve("packfiles.lst"))) {
			String[] entry = line.split(",");
			// Each packfiles.lst line is a name, a second field and a SHA-1; the third field must
			// equal the SHA-1 of the file installed under b200101, as StandIn.sha1 prints it.
			assertEquals(entry[2], StandIn.sha1(run.install.resolve("b200101").resolve(entry[0])), entry[0]);
		}
		assertEquals("version = 200101", Files.readAllLines(run.install.resolve("inst.version")).get(0).trim());
		assertTrue(run.log.contains("Stand-in app started with arguments [nick=test, autologin]"), run.log);
	}

	@Test
	void reportsEachStageToTheStatusServer() throws Exception {
		String server = run.server();
		for (String stage : new String[] { "Started", "DefaultUpdate", "DefaultUpdate_CheckVersion", "JREUpdate_Started",
				"LauncherUpdate_Started", "LauncherUpdate_ErrRemote", "Finished" }) {
			assertTrue(server.contains("status [" + stage + "]"), stage + " in " + server);
		}
	}

	@Test
	void keepsTheTruststoreWhenTheDownloadFailsItsMd5() throws Exception {
		assertTrue(run.log.contains("KJUpdate - open connection on url [https://update1.chatwerk.example/stapp/trustedCA.jks]"), run.log);
		assertTrue(run.server().contains("request [update1.chatwerk.example][/stapp/trustedCA.jks]"), run.server());
		assertTrue(run.log.contains("Error downloaded Truststore hash missmatch"), run.log);
		assertArrayEquals(OLD_TRUSTSTORE, Files.readAllBytes(run.install.resolve("trustedCA.jks")));
	}

	@Test
	void betaStreamRepairsCopiesCleansUpAndSkipsOtherPlatforms() throws Exception {
		StandIn beta = new StandIn();
		Path served = StandIn.SERVER.resolve("stapp/200102");
		// Adds a line for a Windows native jar with a dummy checksum, and a later assertion checks
		// that this file is never requested.
		Files.write(served.resolve("packfiles.lst"), List.of("native-win-x64.jar,0,00"), StandardOpenOption.APPEND);
		Path target = Files.createDirectories(beta.install.resolve("b200102"));
		// A corrupt app.jar already in the target folder must be replaced by a download, while
		// res.zip in the older b100 folder is expected to be copied over without a request.
		Files.write(target.resolve("app.jar"), "corrupt".getBytes());
		Files.copy(served.resolve("res.zip"), Files.createDirectories(beta.install.resolve("b100")).resolve("res.zip"));
		// b150 holds a classpath-in-use.txt file and is expected to survive the cleanup that
		// removes b100.
		Files.createFile(Files.createDirectories(beta.install.resolve("b150")).resolve("classpath-in-use.txt"));

		beta.launch("updstream=beta");

		String server = beta.server();
		assertEquals("version = 200102", Files.readAllLines(beta.install.resolve("inst.version")).get(0).trim());
		assertEquals(StandIn.sha1(served.resolve("app.jar")), StandIn.sha1(target.resolve("app.jar")));
		assertTrue(server.contains("[/stapp/200102/app.jar]"), server);
		assertEquals(StandIn.sha1(served.resolve("res.zip")), StandIn.sha1(target.resolve("res.zip")));
		assertFalse(server.contains("[/stapp/200102/res.zip]"), server);
		assertFalse(server.contains("native-win"), server);
		assertFalse(Files.exists(beta.install.resolve("b100")));
		assertTrue(Files.exists(beta.install.resolve("b150")));
		assertTrue(beta.log.contains("Stand-in app started with arguments [updstream=beta]"), beta.log);
	}

	@Test
	void lineWithoutChecksumIsInstalledAndKeptUnchecked() throws Exception {
		StandIn unchecked = new StandIn();
		Path packfiles = StandIn.SERVER.resolve("stapp/200101/packfiles.lst");
		// Drops the trailing checksum from every line, for example app.jar,12,ab34 becomes
		// app.jar,12.
		Files.write(packfiles, Files.readAllLines(packfiles).stream().map(line -> line.replaceAll(",[0-9a-f]+$", "")).collect(Collectors.toList()));

		unchecked.launch();
		unchecked.launch();

		assertEquals("version = 200101", Files.readAllLines(unchecked.install.resolve("inst.version")).get(0).trim());
		// Counts the app.jar requests: a split with limit -1 keeps trailing empty parts, so one
		// match gives two parts, and the second launch must not download the file again.
		assertEquals(1, unchecked.server().split("\\[/stapp/200101/app.jar\\]", -1).length - 1, unchecked.server());
		assertTrue(unchecked.log.contains("Stand-in app started"), unchecked.log);
	}

	@Test
	void downloadWithWrongChecksumFailsTheUpdate() throws Exception {
		StandIn wrong = new StandIn();
		Path packfiles = StandIn.SERVER.resolve("stapp/200101/packfiles.lst");
		// Keeps only the first line, with its checksum replaced by 0000, so the download of that
		// file (app.jar, per the log check) fails its check.
		Files.write(packfiles, List.of(Files.readAllLines(packfiles).get(0).replaceAll(",[0-9a-f]+$", ",0000")));

		// Clicks Abbrechen in the failure window, so the launcher ends without starting the app.
		wrong.launchAs(null, "Plauder-App Update fehlgeschlagen|Abbrechen");

		assertTrue(wrong.log.contains("Downloaded file has wrong checksum [app.jar]"), wrong.log);
		assertTrue(wrong.log.contains("pressing [Abbrechen]"), wrong.log);
		assertFalse(Files.exists(wrong.install.resolve("inst.version")));
		assertFalse(wrong.log.contains("Stand-in app started"), wrong.log);
	}
}
