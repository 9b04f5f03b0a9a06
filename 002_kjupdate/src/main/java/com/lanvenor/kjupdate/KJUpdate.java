/*
 * Downloads a configuration file and a jar over HTTPS, writes them when the server's leaf
 * certificate matches a pinned SHA-1 and SHA-256 fingerprint pair, and falls back to writing them
 * anyway once the builtin expiry date has passed. It then loads the jar in a child class loader
 * and calls its main method. getProperties builds the settings from builtin static values and
 * overlays a local trusted.properties, so a downloaded copy of that file can change the URLs,
 * fingerprints and version tag. getUpdateModule first refreshes that file, reloads it, and only
 * then fetches updatemod.jar with the reloaded settings. The four-argument getFileSecure builds
 * the socket factory once per instance through initSSL and streams the body through
 * writeFileContent.
 */
package com.lanvenor.kjupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KJUpdate {
	
	//##############################################################################################################################################
	//#                                                                                                                                            #
	//#                                                              Inner Classes                                                                 #
	//#                                                                                                                                            #
	//##############################################################################################################################################
	
	public interface IDownloadListener {
		
		/**
		 * Receives the HTTP content length once, before the trust check, so it may be called even
		 * when nothing is written afterwards; it is -1 when the server sends no length.
		 */
		void setLength(long length);
		
		/**
		 * Receives the running total of bytes written so far, not the size of the last chunk, and
		 * is called once per read.
		 */
		void written(long written);
	}
	
	
	//##############################################################################################################################################
	//#                                                                                                                                            #
	//#                                                             Statics & Constants                                                            #
	//#                                                                                                                                            #
	//##############################################################################################################################################
	
	private final static Logger LOG = LogManager.getLogger(KJUpdate.class);
	
	/**
	 * Password used by initSSL to open the bundled trust store trustedCA.jks.
	 */
	private final static char[] JKS_PASSWORD = new char[] { 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' };
	
	/**
	 * Public and mutable so a launcher can replace it before the update starts; it becomes the
	 * first part of the User-Agent header. The static block copies it into a system property
	 * during class initialisation, so a later assignment changes the header but not that property.
	 */
	public static String KJVERSION                    = "kjupdate-160429";
	/**
	 * Only a default: getProperties copies it into the settings on each call, and a URL_UPDMOD
	 * entry in a local trusted.properties replaces it.
	 */
	public static String URL_UPDMOD                   = "https://downloads.updater.example/updatemod.jar";
	/**
	 * Also the source of the file that overwrites the local trusted.properties, so the downloaded
	 * file can redirect both downloads on the next reload.
	 */
	public static String URL_FINGERPRINT              = "https://downloads.updater.example/trusted.properties";
	
	/**
	 * Second part of the User-Agent; getFileSecure also uses it as the default when the settings
	 * lack PROP_VER.
	 */
	private static       String PROP_VER                     = "builtin";
	/**
	 * Fingerprints are uppercase hex bytes joined by colons, the form produced by format. Slot n
	 * pairs FPn_SHA1 with FPn_SHA256, and a certificate is trusted only when both digests of the
	 * same slot match it.
	 */
	private static       String FP_SHA1                      = "83:97:C8:34:17:7D:10:6B:E8:AE:83:D7:20:60:6F:44:9D:7E:EF:9F";
	private static       String FP2_SHA1                     = "5E:0B:4F:22:E4:52:07:39:82:5F:AE:5B:92:E4:20:4D:7E:21:0F:8A";
	private static       String FP3_SHA1                     = "D1:90:D3:50:80:50:D7:09:C0:6D:18:73:5E:11:70:45:AE:2C:C4:67";
	private static       String FP4_SHA1                     = "08:A2:6C:69:7A:78:C6:71:DF:30:BF:36:70:E8:51:0E:32:39:2D:F7";
	private static       String FP5_SHA1                     = "A2:53:A8:E8:BB:EB:26:2B:2B:D4:E5:30:CD:95:71:49:AA:32:5D:A2";
	private static       String FP6_SHA1                     = "FE:AF:33:58:BA:10:08:78:3C:C9:0C:87:BF:43:31:63:B1:39:0B:0C";
	private static       String FP7_SHA1                     = "20:A4:DB:73:BB:D6:97:00:0B:C5:49:1B:73:89:B0:14:D6:6E:D3:65";
	private static       String FP8_SHA1                     = "51:9E:FD:A3:E0:E7:E0:9C:C6:CC:54:D0:9F:D6:03:72:D3:D5:99:17";
	private static       String FP9_SHA1                     = "6B:C0:5B:87:4A:76:D7:1B:C4:A9:11:41:1F:2F:ED:00:B8:19:1B:91";
	private static       String FP_SHA256                    = "B0:49:5A:EB:D2:EE:BB:55:0F:A1:7F:06:29:CE:3B:46:BA:3A:A1:6C:3C:BD:16:BD:44:A0:A9:9A:4F:D9:03:48";
	private static       String FP2_SHA256                   = "5F:81:1C:A3:08:27:17:A0:28:08:97:A9:52:13:9B:48:8F:ED:D0:AD:42:F4:63:5D:25:6C:6C:E8:AD:40:BF:BF";
	private static       String FP3_SHA256                   = "31:68:19:BD:96:C7:68:98:C8:AE:6B:AE:D9:FD:99:21:75:BE:D9:4F:C5:61:87:1D:32:FF:23:67:4B:94:04:DC";
	private static       String FP4_SHA256                   = "C4:7B:A6:ED:9B:B7:2A:72:43:1E:A3:EF:77:96:81:FC:D9:03:37:A6:BF:E1:99:9D:65:9B:69:1E:29:58:EE:E3";
	private static       String FP5_SHA256                   = "96:40:6D:4B:1E:1C:56:DB:2B:D7:A6:A1:98:A2:38:25:2A:B2:43:66:CF:25:E7:08:90:84:3F:F4:56:D0:38:07";
	private static       String FP6_SHA256                   = "75:97:D6:E8:CB:84:D9:52:64:EE:17:04:5C:8D:57:49:CF:8D:3C:D6:1A:2A:89:0A:AE:80:32:8B:3B:8A:BB:2F";
	private static       String FP7_SHA256                   = "C5:C8:3F:8C:34:EE:BD:6D:BD:47:A3:54:3D:E9:41:4A:75:23:4B:67:24:8A:4E:16:D6:F1:94:8A:1D:C7:F2:BE";
	private static       String FP8_SHA256                   = "53:33:79:A7:14:4B:09:6D:75:67:F3:E9:DF:01:81:73:4D:AF:38:E6:48:4A:39:76:9C:57:C2:3F:0B:1E:84:09";
	private static       String FP9_SHA256                   = "95:F1:85:32:89:8C:9B:20:EA:5E:F6:8F:B3:8F:F0:1F:24:2A:75:9D:9B:71:23:28:00:DD:75:41:5C:F1:BB:DB";
	
	/**
	 * Starts as the current time; the static block changes only year, month and day, so the time
	 * of day stays that of class loading. Until this moment an untrusted certificate makes
	 * getFileSecure return false; after it the download proceeds.
	 */
	private static Calendar   expires                     = Calendar.getInstance();
	
	static {
	    expires.set(Calendar.YEAR, 2000);
        expires.set(Calendar.MONTH, Calendar.DECEMBER);
        expires.set(Calendar.DAY_OF_MONTH, 20);
		
		// Set once with the value KJVERSION has while the class initialises.
		System.setProperty("KJUpdate.KJVERSIONy", KJVERSION);
	}
	
	/**
	 * Uses the default locale, so the text of the expires setting depends on the machine.
	 */
	private final static DateFormat DF    = DateFormat.getDateInstance();
	
	//##############################################################################################################################################
	//#                                                                                                                                            #
	//#                                                                 Members                                                                    #
	//#                                                                                                                                            #
	//##############################################################################################################################################
	
	private SSLSocketFactory sf;
    
    //##############################################################################################################################################
    //#                                                                                                                                            #
    //#                                                                Methods                                                                     #
    //#                                                                                                                                            #
    //##############################################################################################################################################
    
    /**
     * get new version of updatemod.jar if possible
     * 
     * 
     * @throws IOException
     * @throws NoSuchAlgorithmException 
     * @throws KeyManagementException 
     * @throws KeyStoreException 
     * @throws CertificateException 
     */
    public void getUpdateModule() throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException {
    	
    	// The same file is both the local overlay read by getProperties and the download target of
    	// the first getFileSecure call below, so a successful refresh replaces it before the
    	// reload.
    	final File certProps = new File("trusted.properties");
    	Properties cfg = getProperties(certProps);
    	
    	try {
    		// Any failure here is logged and swallowed, so the jar step still runs with the
    		// earlier settings; getFileSecure already returns false for most errors, but
    		// exceptions from initSSL itself still reach this catch.
    		final boolean updated = getFileSecure(cfg.getProperty("URL_FINGERPRINT"), certProps, cfg, null);
        	if (updated) {
        		LOG.info("updated configuration suplement, reload configuration");
        		cfg = getProperties(certProps);
        	}
    	} catch (Exception ex) {
    		LOG.info("Error on trying to update configuration",ex);
    	}
    	
    	final File updMod = new File("updatemod.jar");
    	
    	// The check comes after the configuration refresh, so in test mode trusted.properties is
    	// still downloaded but the jar never is.
    	if ("on".equals(System.getProperty("test-mode"))) {
    		LOG.info("test-mode: skipping update");
			return;
    	}
    	
    	// Unlike the refresh above, exceptions from this call propagate to the caller.
    	final boolean updmod = getFileSecure(cfg.getProperty("URL_UPDMOD"), updMod, cfg, null);
    	if (updmod) 
    		LOG.info("found new update module");
    	else
    		LOG.info("using existing update module");
    }
    
    /**
     * Both short overloads rebuild the settings on every call, so a trusted.properties changed in
     * between is seen immediately.
     */
    public boolean getFileSecure(final String url, final File outFile) throws FileNotFoundException, IOException, CertificateEncodingException, NoSuchAlgorithmException {
		final File certProps = new File("trusted.properties");
    	final Properties cfg = getProperties(certProps);
    	return getFileSecure(url, outFile, cfg, null);
    }
    
    public boolean getFileSecure(final String url, final File outFile, IDownloadListener obs) throws FileNotFoundException, IOException, CertificateEncodingException, NoSuchAlgorithmException {
		final File certProps = new File("trusted.properties");
    	final Properties cfg = getProperties(certProps);
    	return getFileSecure(url, outFile, cfg, obs);
    }
    
    /**
     * Needs updatemod.jar in the working directory, either downloaded by getUpdateModule or left
     * from an earlier run.
     */
    public void startModule(final String[] args) throws MalformedURLException, ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    	final File updMod = new File("updatemod.jar");

		if (updMod.exists()) {

			LOG.info("try to start update module");

			final URL[] cp = new URL[] { updMod.toURI().toURL() };
			// The parent is this class's loader, so with the default parent-first delegation any
			// class present on the launcher's own classpath is taken from there rather than from
			// the jar.
			final URLClassLoader cl = new URLClassLoader(cp, getClass().getClassLoader());
			final Class<?> clazz = cl.loadClass("com.lanvenor.kjupdate.client.Main");
			if (clazz != null) {
				final Method meth = clazz.getMethod("main", String[].class);
				LOG.info("invoking update module main method [" + clazz.getName() + "]");
				// The arguments are wrapped in an Object array so invoke passes the String array
				// as the single main parameter instead of spreading it as varargs; the null
				// receiver works because main is static.
				meth.invoke(null, new Object[] { args });
			} else {
				LOG.error("failed on loading main class from update module");
			}
		} else {
			LOG.error("No update module was found");
		}
    }
    
    /**
     * Builtin values are set first and the file is loaded over them, so a key in the file replaces
     * the builtin one and a missing key keeps it.
     */
    private Properties getProperties(final File certProps) throws IOException, FileNotFoundException {
    	LOG.info("Load configuration");
    	
    	final Properties cfg = new Properties();
    	
    	//TRUSTED BUILTIN
    	cfg.setProperty("FP_SHA1_1", FP_SHA1);
    	cfg.setProperty("FP_SHA256_1", FP_SHA256);
    	
    	cfg.setProperty("FP_SHA1_2", FP2_SHA1);
    	cfg.setProperty("FP_SHA256_2", FP2_SHA256);
    	
    	cfg.setProperty("FP_SHA1_3", FP3_SHA1);
    	cfg.setProperty("FP_SHA256_3", FP3_SHA256);
    	
    	cfg.setProperty("FP_SHA1_4", FP4_SHA1);
    	cfg.setProperty("FP_SHA256_4", FP4_SHA256);
    	
    	cfg.setProperty("FP_SHA1_5", FP5_SHA1);
    	cfg.setProperty("FP_SHA256_5", FP5_SHA256);
    	
    	cfg.setProperty("FP_SHA1_6", FP6_SHA1);
    	cfg.setProperty("FP_SHA256_6", FP6_SHA256);
    	
    	cfg.setProperty("FP_SHA1_7", FP7_SHA1);
    	cfg.setProperty("FP_SHA256_7", FP7_SHA256);
    	
    	cfg.setProperty("FP_SHA1_8", FP8_SHA1);
    	cfg.setProperty("FP_SHA256_8", FP8_SHA256);
    	
    	cfg.setProperty("FP_SHA1_9", FP9_SHA1);
    	cfg.setProperty("FP_SHA256_9", FP9_SHA256);
    	
    	// Written with the default locale formatter DF.
    	cfg.setProperty("expires", DF.format(expires.getTime()));
    	
    	cfg.setProperty("URL_FINGERPRINT", URL_FINGERPRINT);
    	cfg.setProperty("URL_UPDMOD", URL_UPDMOD);
    	cfg.setProperty("PROP_VER", PROP_VER);
    	
    	// Without a local file the settings hold only the builtin values.
    	if (certProps.exists()) {
			try (FileInputStream in = new FileInputStream(certProps)) {
				cfg.load(in);
			}
			LOG.info("import configuration suplements");
    	}
    	return cfg;
	}
    
    /**
     * Returns true only after the body was written to outFile; it returns false on a non-200
     * response, on an untrusted certificate before the expiry date, or after logging any
     * exception. If initSSL fails, the error is logged, sf stays null and the connection uses the
     * JVM's default socket factory.
     */
    public boolean getFileSecure(final String urlStr, final File outFile, Properties cfg, IDownloadListener obs) throws IOException, CertificateEncodingException, NoSuchAlgorithmException {

		try {
			initSSL();
		} catch (KeyManagementException | KeyStoreException | CertificateException e) {
			LOG.error(e);
		}

		try {
			final URL url = new URL(urlStr);
			// An http URL yields a connection that is not HttpsURLConnection, so the cast throws
			// and the method logs and returns false.
			final HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setRequestProperty("User-Agent", KJVERSION + "-" + cfg.getProperty("PROP_VER",PROP_VER)); //Set user agent
			if (sf != null) {
				con.setSSLSocketFactory(sf);
				LOG.info("open connection on url [" + urlStr + "][Secured]");
			} else {
				LOG.info("open connection on url [" + urlStr + "]");
			}

			con.connect();

			// Certificates are only available after connect; the first entry is the server's own
			// certificate, the one whose fingerprints are compared.
			final Certificate[] certs = con.getServerCertificates();
			final Certificate cert = certs[0];

			// The response code is checked before the fingerprint, so a non-200 reply returns
			// false without any trust check.
			if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				LOG.info("Server response ok, content length ["+con.getContentLengthLong()+"]");
				if (obs != null) obs.setLength(con.getContentLengthLong());
			} else {
				LOG.info("server not ok [" + con.getResponseCode() + "]");
				return false;
			}

			if (isTrustedCert(cfg, cert)) {
				LOG.info("found trusted certificate");
				writeFileContent(outFile, con, obs);
			} else {
				// unknown fingerprints are only rejected until the builtin expiry date
				if (System.currentTimeMillis() <= expires.getTimeInMillis()) {
					return false;
				}
				// After the expiry date the body is written whatever the certificate, and the
				// method returns true exactly as for a trusted one.
				LOG.info("certificate expired try unsecure fallback");
				writeFileContent(outFile, con, obs);
			}

			return true;

		} catch (Exception e) {
			LOG.error("Error loading file from url: " + urlStr, e);
		}

		return false;
	}
    
	/**
	 * The output file is opened truncating, so a failure mid-transfer leaves partial content; the
	 * exception propagates to getFileSecure, which logs it and returns false.
	 */
	private void writeFileContent(final File outFile, final HttpsURLConnection con, IDownloadListener obs) throws IOException, FileNotFoundException {
		
		// the content comes over the connection whose certificate was checked
		final ReadableByteChannel rbc = Channels.newChannel(con.getInputStream());
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);
			FileChannel channel = fos.getChannel();
			
			if (obs == null) {
				// For a blocking stream channel this keeps reading until end of stream;
				// Long.MAX_VALUE only removes a size limit.
				channel.transferFrom(rbc, 0, Long.MAX_VALUE);
			} else {
				long total = 0;
				// The buffer holds 512 * 1024 = 524288 bytes, but a read may return fewer, so
				// total is the sum of actual reads: reads of 524288 and 1000 bytes report 524288
				// and then 525288.
				final ByteBuffer bb = ByteBuffer.allocate(512*1024);
				int read;
				while ((read = rbc.read(bb)) != -1) {
				    total += read;
				    // flip limits the buffer to the bytes just read so write sends exactly those;
				    // clear below resets it for the next read.
				    bb.flip();
				    channel.write(bb);
				    obs.written(total);
				    bb.clear();
				}	
			}
			
		} finally {
			// Closing the stream also closes the channel taken from it.
			if (fos != null) fos.close();
		}
	}
    
	/**
	 * Checks the fixed slots 1 to 9; a slot missing from the settings gives null, which never
	 * matches. Because of the short-circuit and, the SHA-256 digest is computed only when the
	 * slot's SHA-1 matches.
	 */
	private boolean isTrustedCert(final Properties cfg, final Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
		
		for (int i = 1; i <= 9; i++) {
			if (matches("SHA-1", cfg.getProperty("FP_SHA1_"+i) , cert) && matches("SHA-256", cfg.getProperty("FP_SHA256_"+i), cert) ) {
				LOG.info("found valid certificate");
				return true;
			}
		}
		
		LOG.error("no valid certificate was found");
		return false;
	}
	
	private boolean matches(final String algo, final String fingerPrint, final Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		if (fingerPrint == null) {
			return false;
		}
		// The digest covers the certificate's encoded form; the comparison is exact and
		// case-sensitive, so fingerprints in trusted.properties must be uppercase hex with colons.
		final MessageDigest md = MessageDigest.getInstance(algo);
		md.update(cert.getEncoded());
		final String format = format(md.digest());
		LOG.info("test for fingerprint ["+algo+"]["+fingerPrint+"]["+format+"]");
		return format.equals(fingerPrint);
	}
	
	/**
	 * Runs its work once per instance: after a socket factory is stored it returns at once. If
	 * loading the trust store fails it returns with sf still null, so the next download tries
	 * again.
	 */
	private void initSSL() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, KeyManagementException {
		
		if (sf != null) {
			return;
		}
		
		LOG.info("Start of SSL initialisation");
		
		//INIT SSL
		final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

		InputStream fis = null;

		try {
			LOG.info("Loading Truststore");
			// When the resource is absent this stream is null, and KeyStore.load with a null
			// stream creates an empty store.
			fis = KJUpdate.class.getClassLoader().getResourceAsStream("trustedCA.jks");
			ks.load(fis, JKS_PASSWORD);
		} catch (Exception ex) {
			LOG.error("Error loading keystore for verification");
			return;
		} finally {
			if (fis != null)
				fis.close();
		}

		Enumeration<String> e = ks.aliases();
		while (e.hasMoreElements())
			LOG.info("Found alias in TrustStore [" + e.nextElement() + "]");

		final TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		trustMgrFactory.init(ks);

		LOG.info("TrustManager init ok");

		final SSLContext sc = SSLContext.getInstance("TLS");
		// No key managers are given, so no client certificate is sent; the trust managers come
		// only from the bundled store, not from the JVM defaults.
		sc.init(null, trustMgrFactory.getTrustManagers(), new SecureRandom());

		sf = sc.getSocketFactory();
		
		LOG.info("SSL context injection ok");
		
	}
    
    /**
     * Turns each byte into two uppercase hex digits followed by a colon, then drops the last
     * colon: bytes 0x0A and 0xFF give "0A:FF". Masking before the shift keeps negative bytes in
     * range, for example -1 gives 240 >> 4 = 15, which is F. An empty array makes setLength(-1)
     * throw, but digests from matches are never empty.
     */
    public static String format(byte[] bytes) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            buf.append(hexDigits[(b & 0xf0) >> 4]);
            buf.append(hexDigits[b & 0x0f]);
            buf.append(":");
        }
        buf.setLength(buf.length() - 1);
        return buf.toString();
    }

}
