/*
 * Brings an install directory named "b" plus the version into line with a file list fetched from
 * the update server, reusing local copies where it can. checkAndUpdate is the entry point. It
 * hashes the files already in that directory and deletes those whose SHA-1 differs from the list.
 * On any gap it calls updateIncremental, which scans bin and every b<digits> directory, copies
 * files whose checksum matches a local file and downloads the rest. Afterwards, in a finally
 * block, it removes stale installs and copies log4j2.xml into bin when older installs remain; it
 * records the version only on success. One KProgressMonitor receives work and progress counts from
 * every step.
 */
package com.lanvenor.kjupdate.client;

import com.lanvenor.kjupdate.KJUpdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalUpdater {

	private final static Logger LOG = LogManager.getLogger(IncrementalUpdater.class);

	/**
	 * Base URL that the version and file name are appended to; it is read from Main once, when the
	 * class is initialised.
	 */
	private static String URL_UPDBASEINC = Main.URL_UPDBASE;
	/**
	 * Name of the list file on the server, and also of the local file in the working directory
	 * that it is downloaded into.
	 */
	private static String FILE_PACKFILE = "packfiles.lst";

	/**
	 * Digit tables indexed by a 4-bit value from 0 to 15; encodeHex picks one according to the
	 * requested case.
	 */
	private final static char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
			'd', 'e', 'f' };

	private final static char[] DIGITS_UPPER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
			'D', 'E', 'F' };

	private KJUpdate kju;

	/**
	 * Every step shares this one monitor, so work added by updateIncremental when it runs inside
	 * checkAndUpdate accumulates on the same bar.
	 */
	private KProgressMonitor progressMonitor = new KProgressMonitor();

	public IncrementalUpdater(Main m) {
		kju = new KJUpdate();
	}

	/**
	 * Returns false without touching the progress counts when f is neither a file nor a directory,
	 * for example when it is already gone. Otherwise it adds one unit of work and one of progress
	 * around the delete, so the bar stays balanced whether or not the delete succeeds.
	 */
	private boolean deleteWithProgressReport(File f) {
		String type;
		if (f.isFile()) {
			type = "Datei";
		} else if (f.isDirectory()) {
			type = "Ordner";
		} else {
			return false;
		}
		progressMonitor.addWork(1, "Lösche " + type + ": " + f.getName());
		boolean deleted = delete(f);
		progressMonitor.addProgress(1, type + " gelöscht");
		return deleted;
	}

	/**
	 * Deletes depth-first, children before the directory itself, because File.delete only removes
	 * empty directories. It stops at the first failure, so a partly deleted tree can remain. Any
	 * exception, including one from a null listing, yields false.
	 */
	private boolean delete(File f) {
		try {
			if (f.isDirectory()) {
				for (File c : f.listFiles()) {
					if (!delete(c)) {
						return false;
					}
				}
			}
			if (!f.delete()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true once every listed file is in the target directory. Any exception, such as a
	 * failed download or a checksum mismatch from updateFile, is logged and yields false. The
	 * finally adds the one progress unit that matches the first addWork.
	 */
	public boolean updateIncremental(String version, Set<String> versionsToKeep) throws Exception {
		File targetDir = null;
		try {
			LOG.info("Running updateIncremental: " + version);

			progressMonitor.addWork(1, "Update Installation: b" + version, "updateIncremental()");
			targetDir = new File("b" + version).getAbsoluteFile();
			if (targetDir.mkdirs()) {
				LOG.info("Directory created: " + targetDir);
			} else {
				LOG.info("Directory existed: " + targetDir);
			}

			// Keyed by bare file name, not path, so the same jar found in several install dirs
			// collects into one list of candidates.
			Map<String, List<FileEntry>> local = new TreeMap<>();
			// The whole name must match: b42 is scanned, while build or b42x is not.
			File[] localFiles = new File(".").listFiles(f -> {
				String name = f.getName();
				if (f.isDirectory() && (name.equals("bin") || name.matches("b[0-9]+"))) {
					return true;
				}
				return false;
			});

			progressMonitor.addWork(localFiles.length, "Scanne installierte Dateien...");
			for (File f : localFiles) {
				progressMonitor.addProgress(1, "Scanne installierte Dateien: " + f.getName());
				getLocalFiles(f, local);
			}
			progressMonitor.addWork(1, "Kontaktiere Update-Server...");
			Map<String, FileEntry> remote = getRemoteFiles(version);
			progressMonitor.addProgress(1, "Update-Server kontaktiert");

			progressMonitor.addWork(remote.size(), "Aktualisiere lokale Dateien...");
			int counter = 0;
			for (Entry<String, FileEntry> re : remote.entrySet()) {
				counter++;
				String fileInfo = "Datei (" + counter + "/" + remote.size() + ")";

				// Each listed file has three outcomes. An entry with the same checksum already at
				// the target path counts as done. Failing that, a same-checksum copy elsewhere is
				// copied in. Failing both, the file is downloaded.
				List<FileEntry> list = local.get(re.getKey());
				boolean needDownload = true;
				if (list != null) {
					// Canonical paths on both sides let a file reached through a different
					// relative or linked path still count as the target.
					File targetFile = new File(targetDir, re.getKey()).getCanonicalFile();
					for (FileEntry le : list) {
						if (re.getValue().checkSum.equals(le.checkSum)
								&& le.file.getCanonicalFile().equals(targetFile)) {
							progressMonitor.addProgress(1, "Datei OK: " + fileInfo, re.getKey());
							needDownload = false;
							break;
						} else {
							needDownload = true;
						}
					}
					if (needDownload) {
						boolean successfulCopied = false;
						for (FileEntry le : list) {
							if (re.getValue().checkSum.equals(le.checkSum)) {
								LOG.info("Copying: " + re.getKey() + ", checksum matched: " + re.getValue().checkSum
										+ ": " + le.file + " -> " + targetFile);
								// Files.copy without options throws when the target already
								// exists; the exception leaves the loop and the method returns
								// false.
								Files.copy(le.file.toPath(), targetFile.toPath());
								successfulCopied = true;
								break;
							}
						}
						if (successfulCopied) {
							progressMonitor.addProgress(1, "Kopiere: " + fileInfo, re.getKey());
							continue;
						}
					}
				}
				// Reached with needDownload true either when no local file has this name or when
				// none of the same-named files matched the checksum.
				if (needDownload) {
					LOG.info("Downloading: " + re.getKey() + " => " + re.getValue().checkSum);
					progressMonitor.setNote("Download: " + fileInfo, re.getKey());
					// updateFile throws on failure, so the progress below is only added for
					// completed downloads.
					updateFile(re.getKey(), re.getValue().lastMod, re.getValue().checkSum, version, targetDir);
					progressMonitor.addProgress(1, "Download fertig: " + fileInfo, re.getKey());
				}
			}
			progressMonitor.setNote("Update abgeschlossen.");
			return true;
		} catch (Exception e) {
			LOG.error("Error on autoupdate", e);
		} finally {
			progressMonitor.addProgress(1);
		}
		return false;
	}

	/**
	 * Runs only if the working directory holds a b<digits> directory whose name sorts before
	 * b190812 under String.compareTo. For example, b100 sorts before it, while b2 sorts after
	 * because '2' > '1'. It then copies log4j2.xml from installDir into bin, creating bin first.
	 * Copy errors, including an existing target, are only logged.
	 */
	private void fixLog4jXMLForOldVersions(File installDir) {
		if (installDir == null) {
			return;
		}
		File[] files = new File(".").listFiles(f -> {
			if (f.isDirectory() && f.getName().matches("b[0-9]+")) {
				if (f.getName().compareTo("b190812") < 0) {
					return true;
				}
			}
			return false;
		});
		if (files != null && files.length > 0) {
			try {
				File sourceFile = new File(installDir, "log4j2.xml");
				if (sourceFile.isFile()) {
					File binDir = new File("bin").getAbsoluteFile();
					binDir.mkdirs();
					File targetFile = new File(binDir, "log4j2.xml");
					Files.copy(sourceFile.toPath(), targetFile.toPath());
				}
			} catch (Exception e) {
				LOG.error("Error during copy log4j.xml", e);
			}
		}
	}

	/**
	 * Removes bin, update and update-tmp outright. It then removes every b<digits> directory
	 * except those for versionsToKeep and those whose classpath-in-use.txt was modified in the
	 * last ten minutes. An exception ends the sweep and is only logged.
	 */
	private void deleteOldInstalls(Set<String> versionsToKeep) {
		try {
			progressMonitor.setNote("Suche nach alten Installationen...");
			deleteWithProgressReport(new File("bin"));
			deleteWithProgressReport(new File("update"));
			deleteWithProgressReport(new File("update-tmp"));

			// Versions arrive without the leading b, so "42" keeps directory b42.
			Set<String> dirsToKeep = versionsToKeep.stream().map(s -> "b" + s).collect(Collectors.toSet());

			File[] installDirs = new File(".").getCanonicalFile()
					.listFiles(file -> file.isDirectory() && file.getName().matches("b[0-9]+"));
			if (installDirs != null) {
				// With the clock at 12:00, a marker touched at 11:55 keeps its directory, and one
				// touched at 11:45 does not.
				long timeFrame = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
				for (File dir : installDirs) {
					if (dirsToKeep.contains(dir.getName())) {
						LOG.info("Keeping install dir (it's an active one): " + dir);
						continue;
					}
					File markerFile = new File(dir, "classpath-in-use.txt");
					if (markerFile.isFile() && markerFile.lastModified() > timeFrame) {
						LOG.info("Keeping install dir (it's still in use): " + dir);
						continue;
					}
					LOG.info("Deleting old install dir: " + dir);
					deleteWithProgressReport(dir);
				}
			}
			progressMonitor.setNote("Alles aufgeräumt");
		} catch (Exception e) {
			LOG.error("Error during cleanup", e);
		}
	}

	/**
	 * Returns false at once for a null version, before any progress or cleanup. Otherwise it
	 * verifies the directory and repairs it through updateIncremental when a file is missing or
	 * damaged. It writes "version = <version>" to instVersionFile only when the final result is
	 * true.
	 */
	public boolean checkAndUpdate(String version, Set<String> versionsToKeep, File instVersionFile) throws Exception {

		if (version == null) {
			return false;
		}

		boolean ok = true;
		File targetDir = new File("b" + version).getAbsoluteFile();
		try {
			progressMonitor.addWork(1, "Prüfe Installation: b" + version, "checkAndRepair()");

			targetDir.mkdirs();
			LOG.info("Checking targetDir integrity: " + targetDir);

			progressMonitor.addWork(1, "Scanne installierte Dateien: " + targetDir.getName());
			Map<String, List<FileEntry>> local = new TreeMap<>();
			progressMonitor.addProgress(1, "Installierte Dateien gescannt");
			// Only targetDir is hashed here, whereas updateIncremental also looks at bin and the
			// other install dirs.
			getLocalFiles(targetDir, local);

			progressMonitor.addWork(1, "Kontaktiere Update-Server...");
			Map<String, FileEntry> remote = getRemoteFiles(version);
			progressMonitor.addProgress(1, "Update-Server kontaktiert");

			progressMonitor.addWork(remote.size(), "Prüfe vorhandene Dateien");
			int counter = 0;
			for (Entry<String, FileEntry> re : remote.entrySet()) {
				counter++;
				String fileInfo = "Datei (" + counter + "/" + remote.size() + ")";
				progressMonitor.setNote("Prüfe: " + fileInfo, re.getKey());

				List<FileEntry> list = local.get(re.getKey());
				if (list == null || list.isEmpty()) {
					LOG.warn("Integrity check failed (missing file): " + re.getKey());
					ok = false;
					progressMonitor.setNote("Datei fehlt", re.getKey());
				} else {
					// Every same-named copy under targetDir is checked, so a file with a duplicate
					// name in a subdirectory is deleted on a mismatch even when another copy is
					// correct.
					for (FileEntry le : list) {
						// A line without checksum leaves the file unchecked.
						if (!re.getValue().checkSum.isEmpty() && !re.getValue().checkSum.equals(le.checkSum)) {
							LOG.warn("Integrity check failed (wrong checksum): " + le.file);
							progressMonitor.setNote("Lösche defekte Datei", le.file.toString());
							boolean deleted = deleteWithProgressReport(le.file);
							if (!deleted) {
								progressMonitor.setNote("FEHLER: Konnte defekte Datei nicht löschen",
										le.file.toString());
							}
							ok = false;
						}
					}
				}
				progressMonitor.addProgress(1, "Datei geprüft: " + fileInfo);
			}

			if (!ok) {
				LOG.info("Attempting  repair: " + targetDir);
				progressMonitor.setNote("Repariere Installation...");
				// The repair result replaces ok, so a successful download pass makes the whole
				// check succeed.
				ok = updateIncremental(version, versionsToKeep);
			}

		} catch (Exception e) {
			LOG.error("Error on checkIntegrity", e);
			ok = false;
		} finally {
			// Cleanup and closing the window run even after an exception; the version file is
			// written only after them.
			deleteOldInstalls(versionsToKeep);

			fixLog4jXMLForOldVersions(targetDir);

			progressMonitor.closeDelayed();
		}

		if (ok) {
			// Replaces the file's content with a single line, for example "version = 42".
			Files.write(instVersionFile.toPath(), Arrays.asList("version = " + version));
			progressMonitor.addProgress(1, "Aktualisierung abgeschlossen!");
		} else {
			progressMonitor.addProgress(1, "Aktualisierung fehlgeschlagen!");
		}

		return ok;
	}

	/**
	 * Sets the server's modification time and checks the SHA-1 when the list gives one. Throws on a
	 * failed download or a mismatch, which aborts the caller's loop.
	 */
	private void updateFile(String ufile, long lastMod, String checkSum, String version, File targetDir)
			throws CertificateEncodingException, FileNotFoundException, NoSuchAlgorithmException, IOException {
		// For version 42 and file a.jar, this fetches base + "42/a.jar" into targetDir/a.jar.
		String source = URL_UPDBASEINC + version + "/" + ufile;
		File target = new File(targetDir, ufile);
		if (kju.getFileSecure(source, target)) {
			// The time is applied before hashing and comes from the second field of the list line.
			target.setLastModified(lastMod);
			String calcsum = calcCheckSum(target);
			if (!checkSum.isEmpty() && !checkSum.equals(calcsum)) {
				throw new IllegalStateException(
						"Downloaded file has wrong checksum [" + ufile + "][" + calcsum + "][" + checkSum + "]");
			}
		} else {
			throw new IllegalStateException("Failed to download file from pack [" + ufile + "]");
		}
	}

	/**
	 * Downloads the list for a version and parses each line as name,lastModified[,sha1]; it
	 * returns null if that download fails. A name containing -win-, -win32-, -win64-, -mac-,
	 * -linux32- or -linux64- is dropped unless the OS name and architecture match it.
	 */
	private TreeMap<String, FileEntry> getRemoteFiles(String packv)
			throws CertificateEncodingException, FileNotFoundException, NoSuchAlgorithmException, IOException {
		String packfile = URL_UPDBASEINC + packv + "/" + FILE_PACKFILE;
		if (kju.getFileSecure(packfile, new File(FILE_PACKFILE))) {
			BufferedReader fr = new BufferedReader(new FileReader(new File(FILE_PACKFILE)));

			TreeMap<String, FileEntry> res = new TreeMap<>();

			String osName = "error";
			String osArch = "error";
			try {
				osName = System.getProperty("os.name", "unknown");
			} catch (Throwable t) {
				LOG.error("Can not read system property: os.name", t);
			}
			try {
				osArch = System.getProperty("os.arch", "unknown");
			} catch (Throwable t) {
				LOG.error("Can not read system property: os.name", t);
			}
			// Substring tests on os.arch: "amd64" sets only is64bit, while "i386" or "x86" sets
			// is32bit.
			boolean is32bit = osArch.contains("i386") || osArch.contains("x86");
			boolean is64bit = osArch.contains("amd64");

			LOG.info("getRemoteFiles: osName: " + osName + ", osArch: " + osArch + ", is32bit: " + is32bit
					+ ", is64bit: " + is64bit);

			String line;
			while ((line = fr.readLine()) != null) {
				try {
					// For example, "lib-win64-a.jar,1000,abcd" gives the name, modification time
					// 1000 and checksum abcd. A line without a third field stores an empty
					// checksum, which later skips the checksum checks.
					String[] vars = line.split(",");

					String fileName = vars[0];
					try {
						if (fileName.contains("-win-") && !osName.contains("Windows")) {
							LOG.info("getRemoteFiles: skipping file (this is not Windows): " + fileName);
							continue;
						} else if (fileName.contains("-win32-") && (!osName.contains("Windows") || !is32bit)) {
							LOG.info("getRemoteFiles: skipping file (this is not Windows32): " + fileName);
							continue;
						} else if (fileName.contains("-win64-") && (!osName.contains("Windows") || !is64bit)) {
							LOG.info("getRemoteFiles: skipping file (this is not Windows64): " + fileName);
							continue;
						} else if (fileName.contains("-mac-") && !osName.contains("Mac OS X")) {
							LOG.info("getRemoteFiles: skipping file (this is not Mac): " + fileName);
							continue;
						} else if (fileName.contains("-linux32-") && (!osName.contains("Linux") || !is32bit)) {
							LOG.info("getRemoteFiles: skipping file (this is not Linux32): " + fileName);
							continue;
						} else if (fileName.contains("-linux64-") && (!osName.contains("Linux") || !is64bit)) {
							LOG.info("getRemoteFiles: skipping file (this is not Linux64): " + fileName);
							continue;
						}
					} catch (Throwable t) {
						LOG.info("getRemoteFiles: error checking conditional file: " + fileName, t);
					}

					// A missing or non-numeric time field throws here, and the outer catch logs
					// and skips the line.
					Long lastModified = Long.valueOf(vars[1]);

					String checkSum = vars.length > 2 ? vars[2] : "";
					// A later line with the same name replaces an earlier one in the map.
					res.put(fileName, new FileEntry(null, lastModified, checkSum));
				} catch (Throwable t) {
					LOG.info("getRemoteFiles: error loading packfiles.lst: " + line, t);
				}
			}
			fr.close();

			return res;
		}
		return null;
	}

	/**
	 * Recurses into every subdirectory and records only .jar, .zip and .xml files, keyed by bare
	 * name with their SHA-1 and modification time. A directory whose listing is null is skipped.
	 */
	private void getLocalFiles(File dir, Map<String, List<FileEntry>> res) {
		File[] listFiles = dir.getAbsoluteFile().listFiles();
		if (listFiles == null) {
			return;
		}
		for (File file : listFiles) {
			if (file.isDirectory()) {
				getLocalFiles(file, res);
			} else {
				String name = file.getName();
				if (!name.endsWith(".jar") && !name.endsWith(".zip") && !name.endsWith(".xml")) {
					continue;
				}
				List<FileEntry> list = res.computeIfAbsent(name, k -> new ArrayList<>());
				list.add(new FileEntry(file, file.lastModified(), calcCheckSum(file)));
			}
		}
	}

	/**
	 * Streams the file in 1 KB blocks into SHA-1 and returns the lowercase hex digest, 40
	 * characters long. It returns null if opening or reading the file fails.
	 */
	private String calcCheckSum(File file) {
		InputStream fis = null;
		try {
			fis = new FileInputStream(file);

			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("SHA1");
			int numRead;
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			return new String(encodeHex(complete.digest()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static char[] encodeHex(byte[] data) {
		return encodeHex(data, true);
	}

	public static char[] encodeHex(byte[] data, boolean toLowerCase) {
		return encodeHex(data, toLowerCase ? DIGITS_LOWER : DIGITS_UPPER);
	}

	protected static char[] encodeHex(byte[] data, char[] toDigits) {
		int l = data.length;
		// Each byte becomes two output chars, so l << 1 doubles the length.
		char[] out = new char[l << 1];
		// two characters form the hex value.
		for (int i = 0, j = 0; i < l; i++) {
			// Masking with 0xF0 before the unsigned shift drops the sign bits a negative byte
			// gains on widening. For example, byte 0xA7 (-89) gives index 10 ('a') here and 7 on
			// the next line, so the output is "a7".
			out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
			out[j++] = toDigits[0x0F & data[i]];
		}
		return out;
	}

	/**
	 * Local entries carry the file found on disk. Entries built from the server list have a null
	 * file and a checksum that may be empty.
	 */
	public static class FileEntry {
		public final long lastMod;
		public final String checkSum;
		public final File file;

		public FileEntry(File file, long lastMod, String checkSum) {
			this.file = file;
			this.lastMod = lastMod;
			this.checkSum = checkSum;
		}
	}
}
