/*
 * Keeps a local keystore file matching a fixed MD5 digest, and downloads a replacement when the
 * file is missing or differs. innerUpdateTrust decides whether a download is needed and has
 * KJUpdate fetch the file to a temporary path. Only after matchesHash accepts that temporary copy
 * is it moved over the live file. matchesHash streams a file through a MessageDigest and compares
 * the formatted result with the expected string.
 */
package com.lanvenor.kjupdate.client;

import com.lanvenor.kjupdate.KJUpdate;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TruststoreUpdater {

	private static final Logger LOG = LogManager.getLogger(TruststoreUpdater.class);

	/**
	 * Both paths are relative, so they resolve against the process working directory; keeping the
	 * temporary file beside the target keeps the final move within one directory.
	 */
	private static final File TRUSTSTORE_FILE = new File("trustedCA.jks");
	private static final File TRUSTSTORE_FILE_TMP = new File("trustedCA.jks.tmp");
	/**
	 * Expected digest, compared by exact, case-sensitive string equality with whatever
	 * KJUpdate.format returns.
	 */
	private static String TS_MD51 = "A8:38:F5:2B:A2:13:AE:BC:D6:E8:8F:77:C6:27:95:01";
	public static String URL_TRUSTSTORE = "https://update1.chatwerk.example/stapp/trustedCA.jks";

	private KJUpdate kju = new KJUpdate();
	
	public void innerUpdateTrust(String[] args) throws CertificateEncodingException,
			FileNotFoundException, NoSuchAlgorithmException, IOException {
		
		boolean updateStore = false;
		if (!TRUSTSTORE_FILE.isFile()) {
			updateStore = true;
			LOG.info("External truststore overwrite missing, try to download");
		} else if (!matchesHash("MD5", TS_MD51, TRUSTSTORE_FILE)) {
			updateStore = true;
			LOG.info("External truststore overwrite MD5 missmatch, try to download");
		}

		if (updateStore) {
			LOG.info("Download external truststore from Server [" + URL_TRUSTSTORE + "]");
			// The download goes to the temporary file first, so an incomplete or unverified copy
			// never replaces the working truststore. If the download fails or the hash mismatches,
			// the existing file is left untouched.
			if (kju.getFileSecure(URL_TRUSTSTORE, TRUSTSTORE_FILE_TMP)) {
				if (matchesHash("MD5", TS_MD51, TRUSTSTORE_FILE_TMP)) {
					// ATOMIC_MOVE makes the swap all-or-nothing; if the file system cannot do it,
					// Files.move throws and the IOException propagates to the caller.
					Files.move(TRUSTSTORE_FILE_TMP.toPath(), TRUSTSTORE_FILE.toPath(),
							StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
					LOG.info("Installed Truststore successful");
				} else {
					LOG.error("Error downloaded Truststore hash missmatch [" + TS_MD51 + "]");
				}
			} else {
				LOG.error("Failed to downlaod external Truststore");
			}
		}
		
	}

	private boolean matchesHash(String algo, String hash, File file) {
		if (hash == null) return false;
		MessageDigest md = null;
		InputStream fis = null;
		try {
			md = MessageDigest.getInstance(algo);
			fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int numRead;
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					md.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		} catch (Exception e) {
			LOG.error("Error hashing an file", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LOG.error("Error closing stream", e);
				}
			}
		}
		String format = KJUpdate.format(md.digest());
		LOG.info("test for file integrity ["+algo+"]["+hash+"]["+format+"]");
		return format.equals(hash);
	}

}
