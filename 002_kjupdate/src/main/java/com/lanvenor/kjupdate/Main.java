/*
 * Launcher that routes standard output and error into log4j, refreshes the update module unless
 * the first argument is "update", then always tries to start the module with the same arguments.
 */
package com.lanvenor.kjupdate;

import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {
    
    private static final Logger LOG = LogManager.getLogger(Main.class);
    
    static {
        LOG.info("Redirecting STDOUT and ERR");
        // Runs when the class initialises, before main, so output printed later by the loaded
        // update module also reaches the root logger.
        System.setErr(new PrintStream( new LoggingOutputStream(LogManager.getRootLogger(), Level.ERROR), true));
		System.setOut(new PrintStream( new LoggingOutputStream(LogManager.getRootLogger(), Level.INFO), true));
    }
    
    public static void main(String[] args) {
    	new Main().startUpdate(args);
    }
    
    
    public void startUpdate(String[] args) {
        
        LOG.info("Starting kjupdate with JRE: "+System.getProperty("java.vendor")+" "+System.getProperty("java.version"));
        
        final KJUpdate kj = new KJUpdate();
        
        // With "update" as the first argument the download is skipped, but the arguments are still
        // passed unchanged to the module.
        if (args == null || args.length == 0 || !args[0].equals("update")) {
        
        	LOG.info("Perform up to date selfcheck");
        
            try {
                kj.getUpdateModule();
            } catch (Exception e) {
                LOG.error("Error on self update",e);
            }
        }
        
        LOG.info("Call update module");
        try {
            // Runs even when the self update failed, using whatever updatemod.jar is already on
            // disk.
            kj.startModule(args);
        } catch (Exception e) {
            LOG.fatal("Error on starting update module",e);
        }
        
        LOG.info("jkupdate done");
    }

}
