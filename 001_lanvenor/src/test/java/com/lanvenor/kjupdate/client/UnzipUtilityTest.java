/*
 * Checks that UnzipUtility recreates a directory entry, a file inside it and a top-level file,
 * each with its bytes unchanged.
 */
package com.lanvenor.kjupdate.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipUtilityTest {

	@Test
	void extractsNestedFoldersWithTheSameBytes(@TempDir Path dir) throws Exception {
		File zip = dir.resolve("pack.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An explicit directory entry with no data, which unzip turns into a folder; the next
			// putNextEntry closes it.
			out.putNextEntry(new ZipEntry("bin/"));
			out.putNextEntry(new ZipEntry("bin/java.exe"));
			out.write(new byte[] { 1, 2, 3 });
			// putNextEntry closes bin/java.exe, so each entry holds only its own bytes.
			out.putNextEntry(new ZipEntry("packfiles.lst"));
			out.write("bin/java.exe,3".getBytes());
		}
		File dest = dir.resolve("extracted").toFile();

		new UnzipUtility().unzip(zip, dest);

		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(dest.toPath().resolve("bin/java.exe")));
		assertArrayEquals("bin/java.exe,3".getBytes(), Files.readAllBytes(dest.toPath().resolve("packfiles.lst")));
	}
}
