/*
 * Checks that loading Main sends System.out and System.err into Log4j at INFO and ERROR, by
 * collecting every event of the root logger in a list.
 */
package com.lanvenor.kjupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

/** Job 4: after Main's static block, lines on System.out and System.err become log lines. */
class MainLoggingTest {

	@Test
	void stdoutLogsAtInfoAndStderrAtError() throws Exception {
		List<String> events = new ArrayList<>();
		AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				events.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		context.getConfiguration().getRootLogger().addAppender(appender, null, null);
		context.updateLoggers();
		PrintStream out = System.out;
		PrintStream err = System.err;
		try {
			// Initializes Main so its static block runs; events logged during that step are
			// cleared on the next line.
			Class.forName(Main.class.getName());
			events.clear();
			System.out.println("progress note");
			// The \r is dropped and the \n ends "first"; "second" is logged by the first flush,
			// and the second flush logs nothing because no bytes are left.
			System.err.print("first\r\nsecond");
			System.err.flush();
			System.err.flush();
		} finally {
			// Puts back the original streams, which Main replaced.
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals(List.of("INFO progress note", "ERROR first", "ERROR second"), events);
	}
}
