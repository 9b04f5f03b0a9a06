/*
 * Keeps the launcher jar up to date. innerUpdate first detects the OS. If no candidate jar is in
 * the working directory, it downloads one (and on Windows a switcher jar too) into a temp
 * directory for that attempt. Each download has its SHA-1 checked against a fixed value, is run
 * with --selftest expecting exit code 42, and is then moved into place. Windows then hands the
 * swap to the switcher in a separate minimized process; other systems rename the candidate over
 * kjupdate.jar in this process. Each step is announced through the shared UpdateReportLauncher,
 * and any failure becomes an IllegalStateException.
 */
package com.lanvenor.kjupdate.client.launcher;

import com.lanvenor.kjupdate.KJUpdate;
import com.lanvenor.kjupdate.client.jre.JREUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LauncherUpdater {
	
	private static final Logger LOG = LogManager.getLogger(LauncherUpdater.class);
	
	/**
	 * Base URL for downloads; downloadFile joins it to a relative file name with a slash.
	 */
	private static String URL_UPDBASEINC = JREUpdate.URL_UPDBASE;
	
	/**
	 * Receives every step and progress text; it is given at construction and used by all steps.
	 */
	private UpdateReportLauncher report;

	private KJUpdate kju;
	
	/**
	 * Set at the start of innerUpdate and read by the install and switch helpers, so those helpers
	 * must run after it; both are false until then.
	 */
	private boolean isWindowsOs;
	private boolean isMacOs;

	// ---------- Params ----------
	
	/** Launcher Switcher */	
	private static final String URL_SWI = "launcher-switcher.jar";
	/**
	 * Expected SHA-1 of the downloaded switcher, compared as a plain string with the result of
	 * calcCheckSum, so it must be in the form KJUpdate.format produces.
	 */
	private static final String URL_SWI_CHECKSUM = "06:E2:3A:5C:76:C9:4E:B7:A8:B1:CB:3C:03:E4:00:08:A2:14:24:22";	
	
	/** Launcher */
	private static final String URL_LAUNCHER = "kjupdate.jar";
	/**
	 * Expected SHA-1 of the downloaded launcher, compared the same way as the switcher value.
	 */
	private static final String URL_LAUNCHER_CHECKSUM = "EB:F3:D5:BF:0F:D7:CD:D5:7A:6F:88:9F:2D:50:6B:0D:36:70:94:70";
	
	// ---------- /Params ----------
	
	// names for the temporary dirs and target files
	private static final String UPD_LAUNCHER_TMP = "update-launcher-tmp";	
	/**
	 * Candidate launcher in the working directory; if it exists, a prepared update is present and
	 * the download steps are skipped.
	 */
	private static final String UPD_LAUNCHER = "kjupdate-update.jar";
	/**
	 * Switcher jar in the working directory; checkInstallSwitcher only acts when it is missing,
	 * and startSwitcherAsync runs it from here.
	 */
	private static final String UPD_SWI = "launcher-switcher.jar";
	private static final String UPD_SWI_TMP = "update-launchswi-tmp";
	
	private static final String DOWN_SWI = "launcher-switcher.jar";
	/**
	 * A download keeps its .part name until the checksum has passed, and is then renamed to its
	 * final name inside the temp directory.
	 */
	private static final String DOWN_SWI_TMP = "launcher-switcher.jar.part";
	private static final String DOWN_LAUNCHER = "kjupdate-update.jar";
	private static final String DOWN_LAUNCHER_TMP = "kjupdate.jar.part";
	
	
	/**
	 * Creates its own KJUpdate, which performs the secure downloads.
	 */
	public LauncherUpdater(UpdateReportLauncher report) {
		this.report = report;
    	this.kju = new KJUpdate();
	}
	
	
	
	/**
	 * Ensure the switcher is present and looks OK, it won't start the
	 * switcher
	 */
	private void checkInstallSwitcher() {
		// An existing switcher is left as it is; only a missing one is downloaded and tested.
		if (!new File(UPD_SWI).exists()) {
			report.report(UpdateProccessLauncher.LauncherUpdate_InstSwitch);
			
			// Download Switcher
	    	File tempDir = new File(UPD_SWI_TMP, System.nanoTime()+"");
	    	// Each attempt uses a fresh subdirectory named by System.nanoTime, so files left by an
	    	// earlier failed attempt do not collide with the new ones.
	    	tempDir.mkdirs();
	    	
			try {
				downloadFile(URL_SWI, new File(tempDir, DOWN_SWI_TMP), URL_SWI_CHECKSUM,
						new KJUpdate.IDownloadListener() {
							long size;
							@Override
							public void written(long total) {
								// Percentage clamped to 0..100, e.g. size 2,000,000 and total
								// 500,000 gives 25; if setLength has not been called, size is 0,
								// the divisor becomes 1, and total 500 gives 50,000, clamped to
								// 100.
								long per = (long) Math.min(100, Math.max(0, (total / (float) Math.max(1, size)) * 100));
								report.reportDisplay(UpdateReportLauncher.Text.DWN_PROG
										.replace("$P", per+"")
										.replace("$F", UPD_SWI));
							}

							@Override
							public void setLength(long contentLengthLong) {
								// Called by the downloader with the content length; until then
								// size stays 0 and the percentage is computed against 1.
								size = contentLengthLong;
								
							}
						});
			} catch (CertificateEncodingException | NoSuchAlgorithmException | IOException e2) {
				LOG.error("Error downloading launcher switcher pack", e2);
				// Any failure aborts the whole update; the temp directory stays behind until
				// cleanup removes it.
				throw new IllegalStateException(e2);
			}
			
			// move temp to file
			File targetFile = new File(tempDir, UPD_SWI);
			try {
				// Renames the verified .part file to the jar name inside the temp directory, so
				// the self-test runs the same file that is later moved into place.
				Files.move(new File(tempDir, DOWN_SWI_TMP).toPath(), targetFile.toPath());
			} catch (IOException e1) {
				LOG.error("Error moving launcher switcher pack", e1);
				throw new IllegalStateException(e1);
			}
			
			String javaName = "java";
			// Only Windows reaches this method, so the test always runs with the bundled java.exe,
			// resolved against the working directory.
			if (isWindowsOs)
				javaName = "CommonFiles\\Java\\bin\\java.exe";
			
			// Test new Switcher Pack
			report.report(UpdateProccessLauncher.LauncherUpdate_TestSwitch);
			ProcessBuilder st = new ProcessBuilder(javaName, "-jar", targetFile.toString(), "--selftest");
			// The child starts with an empty environment, so it depends only on its arguments and
			// working directory.
			st.environment().clear();
			// The output goes to files, so a child that writes much cannot block on a full pipe while
			// this thread waits for it.
			st.redirectError(new File(tempDir, "selftest.err")).redirectOutput(new File(tempDir, "selftest.out"));
			
			try {
				Process proc = st.start();
				int ret;
				// Exit code 42 is the only result accepted as a passed self-test; 0 or any other
				// code counts as failure.
				if ((ret = proc.waitFor()) != 42) {
					LOG.error("Unexspected launcher switcher return code ["+ret+"]["+javaName+"]");
					
					@SuppressWarnings("resource")
					Scanner serr = new Scanner(st.redirectError().file()).useDelimiter("\\A");
			        if (serr.hasNext()){
			        	String err = serr.next();
			        	LOG.error("Unexspected launcher switcher return code [err="+err+"]");
			        }
			        
			        @SuppressWarnings("resource")
					Scanner sout = new Scanner(st.redirectOutput().file()).useDelimiter("\\A");
			        if (sout.hasNext()){
			        	String out = sout.next();
			        	LOG.error("Unexspected launcher switcher return code [out="+out+"]");
			        }
					
					throw new IllegalStateException("Unexspected launcher switcher return code ["+ret+"]");
				}
			} catch (IOException | InterruptedException e) {
				LOG.error("Error on launcher switcher selftest", e);
				throw new IllegalStateException(e);
			}
			
			// Test was ok, move the switcher into place
			try {
				// ATOMIC_MOVE with REPLACE_EXISTING makes the switcher appear in one step, so the
				// final path never holds a partly written jar.
				Files.move(targetFile.toPath(), new File(UPD_SWI).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				LOG.info("Launcher switcher was placed");
			} catch (IOException e) {
				LOG.error("Error moving Launcher switcher pack", e);
				throw new IllegalStateException(e);
			}
			
			report.report(UpdateProccessLauncher.LauncherUpdate_SuccSwitch);
		}
	}
	

	/**
	 * prepare switch (download &amp; test of the new launcher)
	 */
	private void checkPrepareLauncher() {
		// innerUpdate checks the same condition first, so here this mostly matters when a
		// candidate already exists: the method then goes straight to the success report.
		if (!new File(UPD_LAUNCHER).exists()) {
			report.report(UpdateProccessLauncher.LauncherUpdate_InstLauncher);
			
			// Download launcher
	    	File tempDir = new File(UPD_LAUNCHER_TMP, System.nanoTime()+"");
	    	tempDir.mkdirs();
	    	
			try {
				downloadFile(URL_LAUNCHER, new File(tempDir, DOWN_LAUNCHER_TMP), URL_LAUNCHER_CHECKSUM,
						new KJUpdate.IDownloadListener() {
							long size;
							@Override
							public void written(long total) {
								long per = (long) Math.min(100, Math.max(0, (total / (float) Math.max(1, size)) * 100));
								report.reportDisplay(UpdateReportLauncher.Text.DWN_PROG
										.replace("$P", per+"")
										.replace("$F", URL_LAUNCHER));
							}

							@Override
							public void setLength(long contentLengthLong) {
								size = contentLengthLong;
							}
						});
			} catch (CertificateEncodingException | NoSuchAlgorithmException | IOException e2) {
				LOG.error("Error downloading launcher update", e2);
				throw new IllegalStateException(e2);
			}
			
			// move temp to file
			File targetFile = new File(tempDir, UPD_LAUNCHER);
			try {
				Files.move(new File(tempDir, DOWN_LAUNCHER_TMP).toPath(), targetFile.toPath());
			} catch (IOException e1) {
				LOG.error("Error moving launcher update", e1);
				throw new IllegalStateException(e1);
			}
			
			String javaName = "java";
			if (isWindowsOs)
				javaName = "CommonFiles\\Java\\bin\\java.exe";
			
			// don't run the selftest on mac os
			if (!isMacOs) {
				
				// Test new Launcher
				ProcessBuilder st = new ProcessBuilder(javaName, "-jar", targetFile.toString(), "--selftest");
				st.environment().clear();
				// The output goes to files, so a child that writes much cannot block on a full pipe while
				// this thread waits for it.
				st.redirectError(new File(tempDir, "selftest.err")).redirectOutput(new File(tempDir, "selftest.out"));
				
				try {
					report.report(UpdateProccessLauncher.LauncherUpdate_TestLauncher);
					Process proc = st.start();
					int ret;
					if ((ret = proc.waitFor()) != 42) {
						LOG.error("Unexspected launcher return code ["+ret+"]["+javaName+"]");
						
						@SuppressWarnings("resource")
						Scanner serr = new Scanner(st.redirectError().file()).useDelimiter("\\A");
				        if (serr.hasNext()){
				        	String err = serr.next();
				        	LOG.error("Unexspected launcher return code [err="+err+"]");
				        }
				        
				        @SuppressWarnings("resource")
						Scanner sout = new Scanner(st.redirectOutput().file()).useDelimiter("\\A");
				        if (sout.hasNext()){
				        	String out = sout.next();
				        	LOG.error("Unexspected launcher return code [out="+out+"]");
				        }
						
						throw new IllegalStateException("Unexspected launcher return code ["+ret+"]");
					}
				} catch (IOException | InterruptedException e) {
					LOG.error("Error on launcher selftest", e);
					throw new IllegalStateException(e);
				}
			}
			
			// Test was ok, move the update file into place
			try {
				// Once this move succeeds the candidate exists, so later runs of innerUpdate skip
				// the download and go straight to the swap.
				Files.move(targetFile.toPath(), new File(UPD_LAUNCHER).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				LOG.info("Launcher update file was prepared");
			} catch (IOException e) {
				LOG.error("Error moving launcher update", e);
				throw new IllegalStateException(e);
			}
		}
		
		// Reported whether or not this call prepared a new candidate; afterwards the switcher temp
		// tree is removed, and if that tree is missing, delete just returns false.
		report.report(UpdateProccessLauncher.LauncherUpdate_SuccLauncher);
		
		// Remove switcher install dir
		delete(new File(UPD_SWI_TMP));
	}

	/**
	 * Prepares the launcher update and swaps it in
	 * @param args - command line arguments
	 * @throws java.io.FileNotFoundException 
	 * @throws IOException 
	 * @throws CertificateEncodingException 
	 * @throws NoSuchAlgorithmException 
	 */
	public void innerUpdate(String[] args) throws CertificateEncodingException, FileNotFoundException, NoSuchAlgorithmException, IOException {
		// os.name is matched case-sensitively for Windows and lowercased for mac; both flags must
		// be set before the helpers below run.
		isWindowsOs = System.getProperty("os.name").contains("Windows");
		isMacOs = System.getProperty("os.name").toLowerCase().contains("mac");
		
		// Handle downloads stuff
		if (!new File(UPD_LAUNCHER).exists()) {
			// A candidate left by an earlier run is reused without downloading or testing it
			// again.
			LOG.info("Launcher candidate file not found, preparing a new one");
			
			report.report(UpdateProccessLauncher.LauncherUpdate_ChkAll);
			if (isWindowsOs) {
				checkInstallSwitcher(); // only windows is using the switcher
			}
			checkPrepareLauncher();
		}
		
		// On Windows the swap is left to the switcher process, and this method returns once that
		// process has been launched.
		if (isWindowsOs) {
			// windows
			// start switcher async
			startSwitcherAsync();
		} else {
			// other systems
			// run the switch in current process
			long startTime = System.currentTimeMillis();
			// Retries every 100 ms until the candidate is gone (one rename succeeded) or an hour
			// has passed; after a failed rename the candidate stays for the next round or the next
			// run.
			while (new File(UPD_LAUNCHER).isFile() && !timeIsUp(startTime)) {
				try {
					// Replaces kjupdate.jar in the working directory in one step; the candidate
					// name then no longer exists, so the loop ends after its sleep.
					Files.move(new File(UPD_LAUNCHER).toPath(), new File("kjupdate.jar").toPath(), 
							StandardCopyOption.ATOMIC_MOVE,
							StandardCopyOption.REPLACE_EXISTING);
					System.out.println("Launcher wurde erfolgreich ausgetauscht");
				} catch (IOException e) {
					// ignore, just swap next time
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt is only printed, and the loop keeps going.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True once more than one hour (3,600,000 ms) has passed since startTime; a start 3,600,001 ms
	 * ago gives true, exactly 3,600,000 ms gives false.
	 */
	private static boolean timeIsUp(long startTime) {
		if (System.currentTimeMillis()-startTime > TimeUnit.HOURS.toMillis(1)) 
			return true;
		return false;
	}



	/**
	 * Start switcher jar with window minimized
	 */
	private void startSwitcherAsync() {
		report.report(UpdateProccessLauncher.LauncherUpdate_StartSwitch);
		
		LOG.info("Starting Launcher switcher");
		
		try {
			// cmd's start launches javaw minimized under the given window title and returns
			// without waiting, so waitFor below sees only cmd's own exit code, not the switcher's;
			// the jar path is relative to the working directory.
			String command = "cmd /c start \"Lanvenor Java-Updater\" /MIN CommonFiles/Java/bin/javaw.exe -jar "+UPD_SWI;

			LOG.info("Executing command: "+command);
			
			Process proc = Runtime.getRuntime().exec(command);
			
			int ret;
			// Only a non-zero cmd exit code is treated as an error; both streams are then read in
			// full and logged before throwing.
			if ((ret = proc.waitFor()) != 0) {
				@SuppressWarnings("resource")
				Scanner serr = new Scanner(proc.getErrorStream()).useDelimiter("\\A");
		        if (serr.hasNext()){
		        	String err = serr.next();
		        	LOG.error("Unexspected switcher return code [err="+err+"]");
		        }
		        
		        @SuppressWarnings("resource")
				Scanner sout = new Scanner(proc.getInputStream()).useDelimiter("\\A");
		        if (sout.hasNext()){
		        	String out = sout.next();
		        	LOG.error("Unexspected switcher return code [out="+out+"]");
		        }
		        LOG.error("Unexspected switcher return code ["+ret+"]");
				throw new IllegalStateException("Unexspected switcher return code ["+ret+"]");
			}
			
		} catch (IOException | InterruptedException e) {
			LOG.error("Error on switcher start", e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Framework Agnostic File delete
	 * @param f - file to delete
	 * @return true if file can be deleted successfully
	 */
	private static boolean delete(File f) {
		// Deletes depth-first, so each directory is empty before its own delete; the first child
		// that cannot be deleted stops the walk with false, and a path that does not exist also
		// gives false.
		if (f.isDirectory())
			for (File c : f.listFiles())
				if (!delete(c))
					return false;
		return f.delete();
	}
	
	/**
	 * @param ufile - file name relative to the update base url
	 * @param tfile - target file on disk
	 * @param checkSum - SHA1 check sum
	 * @param obs - download progress listener
	 * @throws CertificateEncodingException
	 * @throws FileNotFoundException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private void downloadFile(String ufile, File tfile, String checkSum, KJUpdate.IDownloadListener obs) throws CertificateEncodingException, FileNotFoundException, NoSuchAlgorithmException, IOException {
        // The base URL and the relative file name are joined with a single slash.
        String source = URL_UPDBASEINC+"/"+ufile;
        
        // The checksum is checked only when getFileSecure reports success; a false result throws
        // at once.
        if (kju.getFileSecure(source, tfile, obs)) {
        	// check sum
        	String fileChecksum;
        	// If calcCheckSum failed it returns null, which never equals the expected string, so
        	// the download is rejected and the message shows null.
        	if (!checkSum.equals(fileChecksum = calcCheckSum(tfile))) {
        		throw new IllegalStateException("Downloaded file has wrong checksum ["+ufile+"]["+checkSum+"]["+fileChecksum+"]");
        	}
        } else {
        	throw new IllegalStateException("Failed to download file from ["+ufile+"]");
        }

	}
	
	/**
	 * Calc SHA1 of file
	 * @param file
	 * @return formatted checksum, or null on error
	 */
	private String calcCheckSum(File file) {
		{
			InputStream fis =  null;
			try {
	 
				fis = new FileInputStream(file);
	 
				// Reads 1024 bytes at a time into the digest; a read of 0 bytes adds nothing, and
				// the loop stops only at end of file (-1).
				byte[] buffer = new byte[1024];
				MessageDigest complete = MessageDigest.getInstance("SHA1");
				int numRead;
	 
				do {
					numRead = fis.read(buffer);
					if (numRead > 0) {
						complete.update(buffer, 0, numRead);
					}
				} while (numRead != -1);
	 
				// KJUpdate.format turns the digest bytes into the string that downloadFile
				// compares.
				return KJUpdate.format(complete.digest());
			} catch (Exception e) {
				// Any error, such as an unknown algorithm or an unreadable file, is printed and
				// reported as null.
				e.printStackTrace();
				return null;
			} finally {
				// The stream is closed on every path, including after an error.
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Removes leftover temp files
	 */
	public static void cleanup() {
		// Static, so it can run without an updater instance; each temp tree is removed together
		// with its contents.
		delete(new File(UPD_SWI_TMP));
		delete(new File(UPD_LAUNCHER_TMP));
	}

}
