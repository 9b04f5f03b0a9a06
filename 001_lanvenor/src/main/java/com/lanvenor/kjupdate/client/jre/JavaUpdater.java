/*
 * Builds a candidate Java runtime in update-jre and then launches a separate switcher program.
 * innerUpdate drives it: if update-jre is absent it first ensures the switcher in
 * CommonFiles/jre-switcher, then the runtime, each by the same path of download to a .part file
 * under a fresh temporary folder, SHA-1 check, rename, unzip, check against packfiles.lst, test
 * run and atomic move into place. The final folders double as markers, so a step whose folder
 * exists is skipped on later runs. Failures surface as IllegalStateException; cleanup removes the
 * temporary roots and CommonFiles/Java.old.
 */
package com.lanvenor.kjupdate.client.jre;

import com.lanvenor.kjupdate.KJUpdate;
import com.lanvenor.kjupdate.client.IncrementalUpdater;
import com.lanvenor.kjupdate.client.UnzipUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Scanner;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaUpdater {

	private static final Logger LOG = LogManager.getLogger(JavaUpdater.class);
	/**
	 * Base for the pack names; downloadFile appends a slash and the name.
	 */
	private static String URL_UPDBASEINC = JREUpdate.URL_UPDBASE;

	private UpdateReportJRE report;

	private KJUpdate kju;

	// handles
	private static final String URL_SWI = "jre-switcher.zip";
	/**
	 * Compared as a string with the output of calcCheckSum for the downloaded pack, so any change
	 * to the published pack needs a matching value here; the same holds for the JRE value below.
	 */
	private static final String URL_SWI_CHECKSUM = "B6:8D:4C:FC:C6:5A:06:8A:9A:0F:D9:5A:07:93:82:1A:DD:36:91:7A";
	private static final String URL_JRE = "jre-pack.zip";
	private static final String URL_JRE_CHECKSUM = "9F:C6:FF:F0:04:3E:06:2C:44:96:86:77:A4:A9:58:E4:7C:7A:E4:2A";

	private static final String UPD_JRE_TMP = "update-jre-tmp";
	private static final String UPD_JRE = "update-jre";
	private static final String TAR_JRE_BAK = "CommonFiles/Java.old";

	private static final String UPD_SWI = "CommonFiles/jre-switcher";
	private static final String UPD_SWI_TMP = "update-swi-tmp";

	private static final String UPD_EXT = "extracted";

	private static final String DOWN_SWI = "jre-switcher.zip";
	private static final String DOWN_SWI_TMP = "jre-switcher.zip.part";

	private static final String DOWN_JRE = "jre-pack.zip";
	private static final String DOWN_JRE_TMP = "jre-pack.zip.part";

	// files
	private static String FILE_PACKFILE = "packfiles.lst";

	public JavaUpdater(UpdateReportJRE report) {
		this.report = report;
		this.kju = new KJUpdate();
	}

	private void checkInstallSwitcher() {

		if (!(new File(UPD_SWI).exists())) {
			report.report(UpdateProccessJRE.JREUpdate_InstSwitch);

			// The nanoTime subfolder keeps each attempt apart, so leftovers of a failed attempt
			// never mix with a new one.
			File tempDir = new File(UPD_SWI_TMP, System.nanoTime() + "");
			tempDir.mkdirs();

			// download
			try {
				// download file
				downloadFile(URL_SWI, new File(tempDir, DOWN_SWI_TMP), URL_SWI_CHECKSUM, new KJUpdate.IDownloadListener() {
					long size;

					@Override
					public void written(long total) {
						// Percent of the announced length, clamped to 0..100; Math.max(1, size)
						// avoids dividing by a zero or unset length. Example: 512 of 2048 bytes
						// gives 25, while with size still 0 any written byte shows 100.
						long per = (long) (Math.min(100, Math.max(0, (float) total / (float) Math.max(1, size) * 100f)));
						report.reportDisplay(UpdateReportJRE.Text.DWN_PROG.replace("$P", per + "").replace("$F", DOWN_SWI));
					}

					@Override
					public void setLength(long contentLengthLong) {
						this.size = contentLengthLong;
					}
				});

			} catch (CertificateEncodingException | NoSuchAlgorithmException | IOException e) {
				LOG.error("Error downloading switcher pack", e);
				throw new IllegalStateException(e);
			}
			try {
				// The pack gets its final name only after the checksum matched, since downloadFile
				// throws before this on a mismatch.
				Files.move(new File(tempDir, DOWN_SWI_TMP).toPath(), new File(tempDir, DOWN_SWI).toPath());
			} catch (IOException e) {
				LOG.error("Error moving switcher pack", e);
				throw new IllegalStateException(e);
			}

			// extracting
			File extract = new File(tempDir, UPD_EXT);
			try {
				report.report(UpdateProccessJRE.JREUpdate_ExtrSwitch);
				new UnzipUtility().unzip(new File(tempDir, DOWN_SWI), extract);
				// packfiles.lst sits at the top of the extracted tree and names the files to
				// verify.
				verifyZipExtract(new File(extract, FILE_PACKFILE));
			} catch (IOException e) {
				LOG.error("Error extracting switcher pack", e);
				throw new IllegalStateException(e);
			}

			// self test
			report.report(UpdateProccessJRE.JREUpdate_TestSwitch);
			String javaName = extract.getAbsolutePath() + "/bin/java.exe";
			// Runs the switcher with the JVM from its own pack; exit code 42, not 0, counts as a
			// passed self test.
			ProcessBuilder st = new ProcessBuilder(javaName, "-m", "com.lanvenor.kjupdate.jre.switcher/com.lanvenor.kjupdate.client.jre.switcher.Main", "--selftest");
			// With an empty environment the test result does not depend on variables inherited
			// from this process.
			st.environment().clear();
			// The output goes to files, so a child that writes much cannot block on a full pipe while
			// this thread waits for it.
			st.redirectError(new File(tempDir, "selftest.err")).redirectOutput(new File(tempDir, "selftest.out"));
			try {
				Process proc = st.start();
				{
					int ret;
					if ((ret = proc.waitFor()) != 42) {
						LOG.error("Unexspected switcher return code [" + ret + "][" + javaName + "]");
						{
							@SuppressWarnings("resource")
							Scanner serr = new Scanner(st.redirectError().file()).useDelimiter("\\A");
							if (serr.hasNext()) {
								String err = serr.next();
								LOG.error("Unexspected switcher return code [err=" + err + "]");
							}
						}
						{
							@SuppressWarnings("resource")
							Scanner sout = new Scanner(st.redirectOutput().file()).useDelimiter("\\A");
							if (sout.hasNext()) {
								String out = sout.next();
								LOG.error("Unexspected switcher return code [out=" + out + "]");
							}
						}
						throw new IllegalStateException("Unexspected switcher return code [" + ret + "]");
					}
				}
			} catch (IOException | InterruptedException e) {
				LOG.error("Error on switcher selftest", e);
				throw new IllegalStateException(e);
			}

			// place major update
			try {
				// The atomic move makes the folder appear whole or not at all, and its existence
				// is what later runs check to skip this step.
				Files.move(extract.toPath(), new File(UPD_SWI).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				LOG.info("JRE switcher was placed");
			} catch (IOException e) {
				LOG.error("Error moving switcher pack", e);
				throw new IllegalStateException(e);
			}
			report.report(UpdateProccessJRE.JREUpdate_SuccSwitch);
		}

	}

	/**
	 * Same sequence as the switcher install, but the test runs java -version; success is reported
	 * and the switcher temporary root removed even when update-jre already existed.
	 */
	private void checkPrepareJRE() {

		// check new java
		if (!(new File(UPD_JRE).exists())) {
			// prepare an updated java
			report.report(UpdateProccessJRE.JREUpdate_InstJRE);

			File tempDir = new File(UPD_JRE_TMP, System.nanoTime() + "");
			tempDir.mkdirs();

			// download and verify pack
			try {
				downloadFile(URL_JRE, new File(tempDir, DOWN_JRE_TMP), URL_JRE_CHECKSUM, new KJUpdate.IDownloadListener() {
					long size;

					@Override
					public void written(long total) {
						long per = (long) (Math.min(100, Math.max(0, (float) total / (float) Math.max(1, size) * 100f)));
						report.reportDisplay(UpdateReportJRE.Text.DWN_PROG.replace("$P", per + "").replace("$F", DOWN_JRE));
					}

					@Override
					public void setLength(long contentLengthLong) {
						this.size = contentLengthLong;
					}
				});

			} catch (CertificateEncodingException | NoSuchAlgorithmException | IOException e) {
				LOG.error("Error downloading JRE pack", e);
				throw new IllegalStateException(e);
			}

			try {
				Files.move(new File(tempDir, DOWN_JRE_TMP).toPath(), new File(tempDir, DOWN_JRE).toPath());
			} catch (IOException e) {
				LOG.error("Error moving JRE pack", e);
				throw new IllegalStateException(e);
			}

			// extracting
			File extract = new File(tempDir, UPD_EXT);
			try {
				report.report(UpdateProccessJRE.JREUpdate_ExtrJRE);
				LOG.info("Start unzipping JRE");
				new UnzipUtility().unzip(new File(tempDir, DOWN_JRE), extract);
				verifyZipExtract(new File(extract, FILE_PACKFILE));
			} catch (IOException e) {
				LOG.error("Error extracting JRE pack", e);
				throw new IllegalStateException(e);
			}

			// chech VM
			try {
				report.report(UpdateProccessJRE.JREUpdate_TestJRE);
				ProcessBuilder st = new ProcessBuilder(extract.toString() + "/bin/java.exe", "-version");
				st.environment().clear();
				Process proc = st.start();
				if (proc.waitFor() != 0) {

					{
						@SuppressWarnings("resource")
						Scanner serr = new Scanner(proc.getErrorStream()).useDelimiter("\\A");
						if (serr.hasNext()) {
							String err = serr.next();
							LOG.error("Unexspected VM return code [err=" + err + "]");
						}
					}
					{
						@SuppressWarnings("resource")
						Scanner sout = new Scanner(proc.getInputStream()).useDelimiter("\\A");
						if (sout.hasNext()) {
							String out = sout.next();
							LOG.error("Unexspected VM return code [out=" + out + "]");
						}
					}

					throw new IllegalStateException("VM exitcode is not 0");
				} else {
					// STDERR!!!!
					Scanner is = null;
					String out = null;
					try {
						is = new Scanner(proc.getErrorStream()).useDelimiter("\\A");
						if (is.hasNext()) {
							out = is.next();
							if (!out.contains("Java(TM) SE Runtime Environment")) {
								LOG.error("VM output don't contains VM name [out=" + out + "]");
								throw new IllegalStateException("VM output don't contains VM name");
							}
						} else {
							LOG.error("VM output don't contains VM name [out=" + out + "]");
							throw new IllegalStateException("VM output don't contains VM name");
						}
					} finally {
						is.close();
					}
				}
			} catch (Exception e) {
				LOG.error("JVM test failed", e);
				throw new IllegalStateException(e);
			}

			// place major update
			try {
				// Once update-jre exists, innerUpdate skips the whole preparation on later runs.
				Files.move(extract.toPath(), new File(UPD_JRE).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				LOG.info("JRE update folder was prepared");
			} catch (IOException e) {
				LOG.error("Error moving JRE pack", e);
				throw new IllegalStateException(e);
			}
		}
		report.report(UpdateProccessJRE.JREUpdate_SuccJRE);
		// Removes every switcher attempt folder, including those left by failed earlier runs.
		delete(new File(UPD_SWI_TMP));
	}

	/**
	 * Each line is "path,size[,checksum]", and a missing checksum becomes "", which leaves the file
	 * unchecked. A non-numeric size throws NumberFormatException. Paths are relative to the folder
	 * of the list. Files not listed are not checked.
	 */
	private void verifyZipExtract(File packfile) throws NumberFormatException, IOException {

		BufferedReader in = new BufferedReader(new FileReader(packfile));
		String line;
		TreeMap<String, IncrementalUpdater.FileEntry> res = new TreeMap<>();
		while ((line = in.readLine()) != null) {
			String[] vars = line.split(",");
			// The key is built from the list's parent folder the same way checkFiles builds the
			// paths it walks, so lookups by file.toString() match. The size is stored, but only
			// the checksum is compared.
			res.put(new File(packfile.getParentFile(), vars[0]).toString(), new IncrementalUpdater.FileEntry(null, Long.valueOf(vars[1]), vars.length > 2 ? vars[2] : ""));
		}
		in.close();

		checkFiles(packfile.getParentFile(), res);
	}

	/**
	 * Walks the tree depth first and throws on the first listed file whose non-empty checksum
	 * differs; a null from calcCheckSum never equals a non-empty sum, so an unreadable file also
	 * fails.
	 */
	private void checkFiles(File dir, TreeMap<String, IncrementalUpdater.FileEntry> checksums) {
		File[] listFiles = dir.listFiles();
		if (listFiles == null) {
			return;
		}
		for (File file : listFiles) {
			if (file.isDirectory()) {
				checkFiles(file, checksums);
			} else {
				IncrementalUpdater.FileEntry entry = checksums.get(file.toString());
				if (entry != null) {
					String checkSum = entry.checkSum;
					if (!checkSum.isEmpty() && !checkSum.equals(calcCheckSum(file))) {
						throw new IllegalStateException("Extracted file has wrong checksum [" + file + "]");
					}
				}
			}
		}
	}

	/**
	 * Preparation runs only when update-jre is missing; the switcher is started in any case, also
	 * when an earlier run left a prepared folder.
	 */
	public void innerUpdate(String[] args) throws CertificateEncodingException, FileNotFoundException, NoSuchAlgorithmException, IOException {

		if (!(new File(UPD_JRE).exists())) {
			LOG.info("JRE candidate folder not found, preparing a new one");
			report.report(UpdateProccessJRE.JREUpdate_ChkAll);
			checkInstallSwitcher();
			checkPrepareJRE();
		}

		report.report(UpdateProccessJRE.JREUpdate_StartSwitch);
		LOG.info("Starting JRE switcher");
		try {
			// cmd start without /WAIT returns once the program is launched, so the exit code
			// tested below is that of cmd, not of the switcher. The relative path requires
			// CommonFiles under the working directory.
			Process proc = Runtime.getRuntime().exec("cmd /c start \"Example Java-Updater\" /MIN CommonFiles/jre-switcher/bin/javaw.exe -m com.lanvenor.kjupdate.jre.switcher/com.lanvenor.kjupdate.client.jre.switcher.Main");
			{
				int ret;
				if ((ret = proc.waitFor()) != 0) {

					{
						@SuppressWarnings("resource")
						Scanner serr = new Scanner(proc.getErrorStream()).useDelimiter("\\A");
						if (serr.hasNext()) {
							String err = serr.next();
							LOG.error("Unexspected switcher return code [err=" + err + "]");
						}
					}
					{
						@SuppressWarnings("resource")
						Scanner sout = new Scanner(proc.getInputStream()).useDelimiter("\\A");
						if (sout.hasNext()) {
							String out = sout.next();
							LOG.error("Unexspected switcher return code [out=" + out + "]");
						}
					}

					LOG.error("Unexspected switcher return code [" + ret + "]");
					throw new IllegalStateException("Unexspected switcher return code [" + ret + "]");
				}
			}
		} catch (IOException | InterruptedException e) {
			LOG.error("Error on switcher start", e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deletes depth first and stops at the first entry that cannot be removed; a path that does
	 * not exist returns false without throwing, which cleanup ignores.
	 */
	private static boolean delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				if (!delete(c)) {
					return false;
				}
			}
		}
		return f.delete();
	}

	/**
	 * Succeeds only if getFileSecure reports success and the SHA-1 of the written file equals
	 * checkSum; otherwise throws IllegalStateException naming the file. A null from calcCheckSum
	 * counts as a mismatch.
	 */
	private void downloadFile(String ufile, File tfile, String checkSum, KJUpdate.IDownloadListener obs) throws CertificateEncodingException, FileNotFoundException, NoSuchAlgorithmException, IOException {

		String source = URL_UPDBASEINC + "/" + ufile;
		if (kju.getFileSecure(source, tfile, obs)) {
			String fileChecksum;
			if (!checkSum.equals(fileChecksum = calcCheckSum(tfile))) {
				throw new IllegalStateException("Downloaded file has wrong checksum [" + ufile + "][" + checkSum + "][" + fileChecksum + "]");
			}
		} else {
			throw new IllegalStateException("Failed to download file from [" + ufile + "]");
		}
	}

	/**
	 * SHA-1 over the file in 1024-byte reads, formatted by KJUpdate.format; returns null instead
	 * of throwing on any failure, and both callers treat null as a mismatch against a non-empty
	 * expected sum.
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

			return KJUpdate.format(complete.digest());

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static so JREUpdate can call it without an instance, whether or not an update ran.
	 */
	static public void cleanup() {
		delete(new File(UPD_SWI_TMP));
		delete(new File(UPD_JRE_TMP));
		delete(new File(TAR_JRE_BAK));
	}
}
