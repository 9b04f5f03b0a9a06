/*
 * Streams a zip archive entry by entry and writes each one under the destination folder at its
 * relative path, creating folders as needed and overwriting files that already exist.
 */
package com.lanvenor.kjupdate.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a directory, keeping each entry's relative path.
 */
public class UnzipUtility {

	public void unzip(File zipFile, File destDir) throws IOException {
		destDir.mkdirs();
		try (InputStream in = new FileInputStream(zipFile); ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// An entry can come without a directory entry of its own before it, so its
					// parent folders are made here.
					target.getParentFile().mkdirs();
					Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				zip.closeEntry();
			}
		}
	}
}
