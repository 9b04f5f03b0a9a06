/*
 * Checks whether the launcher jar in the working directory should be replaced, and replaces it
 * when needed. The constructor builds the configuration from defaults, then lets
 * trusted.properties override them. start() reports Started, runs the check and reports Finished.
 * The check reads the release channel from key=value arguments and uses the SHA-1 of the local jar
 * as the installed version. It downloads a version properties file, reads the value for that
 * channel, and if the two differ, runs LauncherUpdater with the probability set by UPD_CHANCE.
 * Exceptions are logged and also shown to the user.
 */
package com.lanvenor.kjupdate.client.launcher;

import com.lanvenor.kjupdate.KJUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LauncherUpdate
{

    /**
     * Base of the default version file URL. It is also copied into the configuration as
     * URL_UPDBASE.
     */
    public static String URL_UPDBASE = "https://update1.example/stapp/";

    /**
     * Property keys in the downloaded version file, one per release channel.
     */
    private static String STREAM_MAIN  = "launcher.version";
    private static String STREAM_BETA  = "launcher.version.beta";
    private static String STREAM_ALPHA = "launcher.version.alpha";

    /**
     * Path relative to the working directory. Its SHA-1 digest serves as the installed version.
     */
    private static final String LAUNCHER_FILE = "kjupdate.jar";

    /**
     * Default only; a URL_VERSIONFILE entry in trusted.properties replaces it.
     */
    private static String URL_VERSIONFILE = URL_UPDBASE + "stapp.version";

    private final static Logger LOG = LogManager.getLogger(LauncherUpdate.class);

    private final Properties cfg;

    /**
     * Argument key that selects the channel, as in updstream=beta.
     */
    private static final String CLI_STREAM = "updstream";

    private UpdateReportLauncher report = new UpdateReportLauncher();

    public LauncherUpdate()
    {
        // If the file is missing, only the built-in defaults are used.
        File certProps = new File("trusted.properties");
        cfg = getProperties(certProps);
    }

    public void start(String[] args)
    {
        LOG.info("Starting Launcher update module");
        report.report(UpdateProccessLauncher.Started);
        checkUpdate(args);
        report.report(UpdateProccessLauncher.Finished);
        LOG.info("update Launcher module finished");
    }

    /**
     * Checks whether the remote launcher version differs from the installed one and updates it
     */
    private void checkUpdate(String[] args)
    {
        // Only keys are trimmed, not values. For example, "updstream=beta" gives {updstream:
        // beta}.
        Map<String, String> cli = parseKeyValue(args, "=", true);
        for (Map.Entry<String, String> entry : cli.entrySet())
        {
            LOG.info("Parsed argument [" + entry.getKey() + "][" + entry.getValue() + "]");
        }
        KJUpdate kju = new KJUpdate();
        File packvf = new File("stapp.version");
        String stream = getChannel(cli);
        String instv = getLauncherVersion();
        try
        {
            report.report(UpdateProccessLauncher.LauncherUpdate_CheckVersion);
            // Deleting first means a file read below can only come from this download.
            if (packvf.exists()) packvf.delete();
            String targetVersion = null;
            if (kju.getFileSecure(cfg.getProperty("URL_VERSIONFILE"), packvf))
            {
                targetVersion = getLauncherVersion(packvf, stream);
            }
            // Compares the remote value with the local SHA-1 string as produced by
            // KJUpdate.format, so the version file must list the jar's digest in that format.
            if (targetVersion != null && !targetVersion.equals(instv))
            {
                LOG.info("Required versus used Launcher [" + targetVersion + "][" + instv + "]");
                // Math.random() returns a value in [0,1), so the default of 1 always updates, 0.25
                // updates on about one run in four, and 0 updates only when no jar is installed. A
                // value that is not a number throws NumberFormatException, which is handled by the
                // catch below.
                float prob = Float.valueOf(cfg.getProperty("UPD_CHANCE", "1f"));
                // A null installed version, meaning a missing or unreadable jar, always forces the
                // update.
                boolean doUpdate = Math.random() < prob || instv == null;
                if (doUpdate)
                {
                    new LauncherUpdater(report).innerUpdate(args);
                }
                else
                {
                    report.report(UpdateProccessLauncher.LauncherUpdate_ThrottledSkip);
                }
            }
            else
            {
                // no version found or no new version available
                report.report(UpdateProccessLauncher.LauncherUpdate_ErrRemote);
            }
            // Runs after an update or a skip, but not when an exception was thrown above.
            LauncherUpdater.cleanup();
        }
        catch (Exception e)
        {
            LOG.error("Error in Launcher update", e);
            // The user-facing message is German and includes the exception's class name and
            // message.
            report.report(
                    UpdateProccessLauncher.LauncherUpdate_Exception,
                    e.toString(),
                    "Leider gab es einen Fehler: " + e.getClass().getSimpleName() + ", " + e.getMessage()
            );
        }
    }

    private String getChannel(Map<String, String> cli)
    {
        // Any value other than exactly "beta" or "alpha" (case-sensitive), or no value at all,
        // keeps the main channel.
        String stream = STREAM_MAIN;

        if (cli.containsKey(CLI_STREAM))
        {
            if ("beta".equals(cli.get(CLI_STREAM)))
            {
                stream = STREAM_BETA;
            }
            else if ("alpha".equals(cli.get(CLI_STREAM)))
            {
                stream = STREAM_ALPHA;
            }
        }

        return stream;
    }

    private String getLauncherVersion()
    {
        File lfile = new File(LAUNCHER_FILE);
        if (lfile.isFile())
        {
            // Returns null if the digest cannot be computed, so an unreadable jar is handled like
            // a missing one.
            return calcCheckSum(lfile);
        }
        return null;
    }

    private String calcCheckSum(File file)
    {
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            // Hashes the whole file in 1 KB chunks. Any failure is printed and the method falls
            // through to return null.
            MessageDigest complete = MessageDigest.getInstance("SHA1");
            int numRead;
            do
            {
                numRead = fis.read(buffer);
                // read() can return 0 bytes without reaching the end of the stream, so only
                // positive counts are passed to the digest.
                if (numRead > 0)
                {
                    complete.update(buffer, 0, numRead);
                }
            }
            while (numRead != -1);
            return KJUpdate.format(complete.digest());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (fis != null) fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    private String getLauncherVersion(File vfile, String stream)
    {
        // Returns null if the file is missing or cannot be parsed, or if the channel key is not
        // present.
        if (vfile.exists())
        {
            Properties prop = new Properties();
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(vfile);
                prop.load(fis);
                return prop.getProperty(stream, null);
            }
            catch (Exception e)
            {
                LOG.error(e);
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                        LOG.error(e);
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    private long getFileHash(File file) throws FileNotFoundException, IOException
    {
        CRC32 chk = new CRC32();
        try (InputStream in = new FileInputStream(file);)
        {
            // Read the entire file and calculate the checksum
            // as we go along.
            byte[] b = new byte[1024];
            int read;
            while ((read = in.read(b)) >= 0)
            {
                chk.update(b, 0, read);
            }
        }
        return chk.getValue();
    }

    private Properties getProperties(File certProps)
    {
        LOG.info("Load configuration");
        Properties cfg = new Properties();
        // default
        cfg.setProperty("URL_VERSIONFILE", URL_VERSIONFILE);
        cfg.setProperty("URL_UPDBASE", URL_UPDBASE);
        // try to load runtime settings
        if (certProps.exists())
        {
            try (FileInputStream in = new FileInputStream(certProps))
            {
                cfg.load(in);
                LOG.info("import configuration suplements");
            }
            catch (Exception e)
            {
                // The exception is not logged. Whatever the configuration held at that point is
                // used as it is.
                LOG.error("Error on loading property file");
            }
        }
        return cfg;
    }

    /**
     * parse key-value pairs on arrays like args which are delimited by the separator
     *
     * @param in list of values
     * @param separator separator between key and values
     * @param trim tells if the keys should be trimmed
     * @return map of keys to values, a token without separator maps to null
     */
    public static Map<String, String> parseKeyValue(final String[] in, final String separator, final boolean trim)
    {
        Map<String, String> res = new HashMap<String, String>();
        if (in != null)
        {
            for (String tok : in)
            { // tokenizer style
                // The separator is a regular expression, as String.split requires. A limit of 2
                // keeps later separators in the value, so "a=b=c" gives a -> "b=c".
                String[] pair = tok.split(separator, 2);
                // "debug" gives debug -> null, "debug=" gives debug -> "", and empty tokens are
                // skipped. A trim flag does not apply to tokens that have no separator.
                if (pair.length == 1 && tok.length() > 0)
                {
                    res.put(tok, null);
                }
                else if (pair[0].length() > 0)
                {
                    res.put(trim ? pair[0].trim() : pair[0], pair[1]);
                }
            }
        }
        return res;
    }
}
