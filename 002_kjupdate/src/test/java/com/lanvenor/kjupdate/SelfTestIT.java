package com.lanvenor.kjupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Job 3: the launcher's self-test, as the launcher update runs it. */
class SelfTestIT {

	@Test
	void selftestExitsWith42() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process p = new ProcessBuilder(java, "-jar", "target/kjupdate.jar", "--selftest").inheritIO().start();
		assertEquals(42, p.waitFor());
	}
}
