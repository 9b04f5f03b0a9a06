/*
 * Alternative launcher that exits with status 42 on --selftest and otherwise swaps KJUpdate's URLs
 * and version tag before running the inherited update flow.
 */
package com.lanvenor.kjupdate;

public class MainStappKj extends Main {
    
    public static void main(String[] args) {
        
    	if (args != null && args.length > 0) {
    		if ("--selftest".equals(args[0])) {
    			System.exit(42);
    		}
    	}
    	
    	System.setProperty("com.apple.mrj.application.apple.menu.about.name", "ChatApp");
    	
        // These must be assigned before startUpdate, because getProperties copies the static
        // fields each time it builds the settings.
        KJUpdate.URL_UPDMOD = "https://downloads.updater.example/updatemod-stapp.jar";
        KJUpdate.URL_FINGERPRINT = "https://downloads.updater.example/trusted-stapp.properties";
        KJUpdate.KJVERSION = "kjupdatesta-151117";
        
        new MainStappKj().startUpdate(args);
    }

}
