/*
 * Tests the failure window: once in the test JVM for each button, and once through the launcher
 * with stapp.version removed from the server.
 */
package com.lanvenor.kjupdate.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Job 7: the failed-update window. */
class FailedUpdateIT {

	@Test
	@Timeout(60)
	void eachButtonAnswersItsChoice() {
		Main main = new Main();
		String title = "Plauder-App Update fehlgeschlagen";
		// Each case holds the button to press, the version passed to showOptionDialog and the
		// expected answer, which is 0 to 2 for the first three buttons and -1 for Abbrechen.
		String[][] cases = { { "Erneut versuchen", "200101", "0" }, { "Neu installieren", "200101", "1" },
				{ "Alte Version starten", "200101", "2" }, { "Abbrechen", null, "-1" } };
		for (String[] c : cases) {
			// The presser thread is started first because showOptionDialog blocks until a button
			// is clicked.
			new Thread(() -> TestLauncher.press(title, c[0])).start();
			assertEquals(Integer.parseInt(c[2]), main.showOptionDialog(c[1]), c[0]);
		}
	}

	@Test
	void startOldVersionChecksAndStartsTheInstalledOne() throws Exception {
		StandIn run = new StandIn();
		Files.delete(StandIn.SERVER.resolve("stapp/stapp.version"));
		// An installed b200101 folder and an inst.version file give the old version that the
		// button is to start.
		Files.createDirectory(run.install.resolve("b200101"));
		Files.write(run.install.resolve("inst.version"), List.of("version = 200101"));
		run.launchAs(null, "Plauder-App Update fehlgeschlagen|Alte Version starten", "nick=test");

		assertTrue(run.server().contains("status [DefaultUpdate_CheckVersion]"), run.server());
		assertTrue(run.log.contains("pressing [Alte Version starten]"), run.log);
		assertTrue(run.server().contains("[/stapp/200101/app.jar]"), run.server());
		assertTrue(run.log.contains("Stand-in app started with arguments [nick=test]"), run.log);
	}
}
