package com.lanvenor.kjupdate;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Collects the bytes written to it and logs each finished line to the given logger at the given
 * level.
 */
public class LoggingOutputStream extends OutputStream {
	
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	
	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}
	
	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			logLine();
		} else if (b != '\r') {
			line.write(b);
		}
	}
	
	/**
	 * Logs what was collected since the last line, a bare flush logs nothing.
	 */
	@Override
	public synchronized void flush() {
		if (line.size() > 0) {
			logLine();
		}
	}
	
	private void logLine() {
		logger.log(level, line.toString());
		line.reset();
	}
}
