/*
 * Runs the launcher through TestLauncher with a Windows os.name. Windows XP must stay at version
 * 190516 after a warning, and a JRE switcher with the wrong checksum must be rejected.
 */
package com.lanvenor.kjupdate.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 8 and 10, run through TestLauncher with a Windows os.name. */
class WindowsIT {

	@Test
	void windowsXpIsPinnedTo190516WithAWarning() throws Exception {
		StandIn run = new StandIn();
		// The served 200102 folder is renamed to 190516, so the version pinned for Windows XP can
		// be downloaded.
		Files.move(StandIn.SERVER.resolve("stapp/200102"), StandIn.SERVER.resolve("stapp/190516"));
		run.launchAs("Windows XP", "Windows XP nicht länger unterstützt|OK");

		assertTrue(run.log.contains("pressing [OK] in [Windows XP nicht länger unterstützt]"), run.log);
		assertEquals("version = 190516", Files.readAllLines(run.install.resolve("inst.version")).get(0).trim());
		assertTrue(run.log.contains("Stand-in app started"), run.log);
		assertFalse(Files.exists(run.install.resolve("b200101")));
	}

	@Test
	void jreUpdateRejectsASwitcherWithTheWrongChecksum() throws Exception {
		StandIn run = new StandIn();
		// Appends a jre.version line after the StandIn is made, and serves a switcher whose bytes
		// cannot match its checksum.
		Files.write(StandIn.SERVER.resolve("stapp/stapp.version"), List.of("jre.version=0.1"), StandardOpenOption.APPEND);
		Files.write(StandIn.SERVER.resolve("stapp/jre-switcher.zip"), "not the switcher".getBytes());
		// No button press is given; java() ends the run at its time limits if a window stays open.
		run.launchAs("Windows 10", null);

		assertTrue(run.log.contains("KJUpdate - open connection on url [https://update1.example/stapp//jre-switcher.zip]"), run.log);
		assertTrue(run.log.contains("Downloaded file has wrong checksum [jre-switcher.zip]"), run.log);
		assertTrue(run.server().contains("status [JREUpdate_Exception]"), run.server());
	}
}
