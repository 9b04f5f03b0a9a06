/*
 * Shows launcher update progress in a small window and reports each reached step to a status
 * server. Building an instance fills a step-to-text map and opens the window, so the frame and
 * label exist before any report. report(stat) sends the step name from a background thread, logs
 * that step's text and shows its label. reportDisplay writes free text, such as download progress,
 * straight into the label, and reporting Finished closes the window after a short pause.
 */
package com.lanvenor.kjupdate.client.launcher;

import com.lanvenor.icons.IconManager;
import com.lanvenor.kjupdate.client.jre.JREUpdate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumMap;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateReportLauncher {
	
	private static final Logger LOG = LogManager.getLogger(UpdateReportLauncher.class);
	
	/**
	 * Base Url of the update stat server
	 */
	private static String URL_STAT = JREUpdate.URL_UPDBASE + "kjupdate/status/";

	/**
	 * Updater module version, sent as user agent
	 */
	private static String UPDMOD_VER = "updmodstalauncher-180718";

	public static class Text {
		/**
		 * $P and $F are replaced with a percentage and a file name; the <br> works because setText
		 * wraps all text in HTML.
		 */
		public static final String DWN_PROG = "Fortschritt beim herunterladen ... $P %<br>      $F";
	}
	
	/**
	 * Log and label texts for each step, entries may be null
	 */
	private EnumMap<UpdateProccessLauncher, Translation> trans = new EnumMap<>(UpdateProccessLauncher.class);
	{
		// Loading
		trans.put(UpdateProccessLauncher.Started, new Translation("Starting Launcher updater", null, null));
		
		// Updater Checking for updates in 
		trans.put(UpdateProccessLauncher.LauncherUpdate_CheckVersion, new Translation("Checking for new pack version", "Ich prüfe auf Updates für wichtige Komponenten.", null));
		    trans.put(UpdateProccessLauncher.LauncherUpdate_Exception, null);
		    trans.put(UpdateProccessLauncher.LauncherUpdate_ErrRemote, new Translation("Error getting remote pack version", null, null));
		    trans.put(UpdateProccessLauncher.LauncherUpdate_Exception, new Translation(null, null, null));
		// / Updater Checking for updates in 
		    
		trans.put(UpdateProccessLauncher.LauncherUpdate_ChkAll, new Translation("Checking JRE & Switcher", "Wichtige Komponenten werden auf Aktualität geprüft.", null));
			trans.put(UpdateProccessLauncher.LauncherUpdate_InstSwitch, new Translation("download the switcher", "Aktuelle Komponenten werden heruntergeladen.", null));
			trans.put(UpdateProccessLauncher.LauncherUpdate_TestSwitch, new Translation("test switcher function", "Die heruntergeladenen Komponenten werden geprüft.", null));
		    trans.put(UpdateProccessLauncher.LauncherUpdate_SuccSwitch, new Translation("switcher install successfully", "Neue Komponenten können jetzt installiert werden.", null));
		
		    trans.put(UpdateProccessLauncher.LauncherUpdate_InstLauncher, new Translation("downloading java update", "Eine neue Launcher-Version steht für deine App zur Verfügung.", null));
		    trans.put(UpdateProccessLauncher.LauncherUpdate_TestLauncher, new Translation("testing java", "Die neue Launcher-Version wird geprüft.", null));
		    trans.put(UpdateProccessLauncher.LauncherUpdate_SuccLauncher, new Translation("java update successful", "Das Launcher-Update war erfolgreich!", null));
		    trans.put(UpdateProccessLauncher.LauncherUpdate_StartSwitch, new Translation("update completed! everything will be up to date on next start.", null, null));
		trans.put(UpdateProccessLauncher.Finished, new Translation("Launcher Updater finished", null, null));

		
		// The window is created and shown while the instance is being built, so every new
		// UpdateReportLauncher opens its own frame.
		JFrame frame = new JFrame();
		IconManager.setFrameIcon(frame);
	    JLabel label = buildUpdateFrame(frame);
	    // label and frame are declared further down without initializers, so the values set here
	    // are not reset when those declarations are reached.
	    setLabel(label);
	    setFrame(frame);

	}
	
	private JLabel buildUpdateFrame(JFrame f) {
	    f.setTitle("Lanvenor Launcher Update Check");
	    f.setPreferredSize(new Dimension(600, 150));
	    f.getContentPane().setBackground(Color.white);
	    // setSize fixes the actual size at 400 by 150; the larger preferred size only matters to
	    // layout code that asks for it.
	    f.setSize(new Dimension(400, 150));
	    f.setLocation(100,100);
	    f.setLayout(new BorderLayout());
       
        try {
			// If the icon cannot be loaded, the error is printed and the window is shown without
			// the picture.
			BufferedImage myPicture = IconManager.getIcon("appicon.png");
			JLabel picLabel = new JLabel(null,new ImageIcon(myPicture), SwingConstants.LEFT);
	        picLabel.setBorder(new EmptyBorder(20, 20, 20, 20));
	        f.add(picLabel, BorderLayout.WEST);
	        
		} catch (IOException e2) {
			e2.printStackTrace();
		}
        
	

		
	    JLabel txt  = new JLabel();
	    txt.setHorizontalAlignment(SwingConstants.CENTER);
	    // Keeps the label's default font family and size and only makes it bold italic.
	    txt.setFont(new Font(txt.getFont().getName(), Font.BOLD | Font.ITALIC, txt.getFont().getSize()));
	    
	    f.add(txt, BorderLayout.CENTER);

	    
	    
	    
	    f.setVisible(true);
		
	    return txt;
	}

	/**
	 * @param stat
	 */
	public void report(UpdateProccessLauncher stat) {
		sendStat(stat);
		doOutput(stat);
		// Finished pauses 1.5 s so the last text stays visible, then closes the window; an
		// interrupt during the pause skips the dispose.
		if (UpdateProccessLauncher.Finished.equals(stat)) {
			try {
				Thread.sleep(1500);
				frame.dispose();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public void reportDisplay(String message) {
		// Bypasses both the step map and the status server, so frequent progress updates cause no
		// requests.
		setText(label, message);
	}
	
	/**
	 * Report a step with the given log and label texts
	 * @param stat - step that were processed
	 * @param log - log message
	 * @param label - label text
	 */
	public void report(UpdateProccessLauncher stat, String log, String label) {
		// Unlike report(stat), this variant ignores the step map and pauses one second before
		// logging and showing the given texts.
		sendStat(stat);
		
	try {
		Thread.sleep(1000);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
		
		if (log != null) {
			LOG.info(log);
		}
		
	    // A null label field or null text leaves the window unchanged.
	    if (this.label != null) {
	    	if (label != null) {
	    		setText(this.label, label);
	    	}
	    }
	}
	
	/**
	 * Send reached stat to update server
	 * @param stat
	 */
	private void sendStat(UpdateProccessLauncher stat) {
		// Each call starts its own thread, so the caller never waits on the network; requests for
		// different steps may reach the server in any order.
		new Thread(() -> {
			try {
				// The step's enum name is appended directly to the status base URL.
				URL url = new URL(URL_STAT + stat.name());
	
				// The cast requires an https base URL; any failure, including this cast, is only
				// logged.
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

				// Every status request carries the updater module version as its User-Agent.
				con.setRequestProperty("User-Agent", UPDMOD_VER);
				
				con.connect();

				// getResponseCode waits for the server's answer, which is what completes the
				// request.
				LOG.info("Send stat to server ["+stat+"]["+con.getResponseCode()+"]");
			} catch (Exception e) { 
				LOG.error("Sending stat to server ["+stat+"]", e);
			}
		}, "SendStatThread:"+stat).start();
	}
	
	/**
	 * Translated out 
	 * @param stat
	 */
	private void doOutput(UpdateProccessLauncher stat) {
	    // A step with no entry, or with a null entry, produces no output.
	    Translation key = trans.get(stat);
	    if (key != null) {
	        if (key.log != null){
	        	LOG.info(key.log);
	        }
	        if (label != null && key.label != null) {
	        	setText(label, key.label);
	        }
	        // toFront is tri-state: true raises the window, false lowers it, and null leaves its
	        // stacking order unchanged.
	        if (frame != null && key.toFront != null) {
	        	if (key.toFront)
	        		frame.toFront();
	        	else
	        		frame.toBack();
	        }
	    }
	}
	
	private void setText(JLabel label, String text) {
		// Wraps the text in HTML so tags like <br> render, and surrounds it with literal quote
		// marks.
		label.setText("<html><body>\""+ text + "\"</body></html>");
	}

	/**
	 * Holds the log text, label text and window-order choice for one step; any field may be null
	 * to skip that output.
	 */
	public static class Translation {
	    public final String log;
	    public final String label;
	    public final Boolean toFront;
	    
	    public Translation(String log, String label, Boolean toFront) {
	        this.log = log;
	        this.label = label;
	        this.toFront = toFront;
	    }
	}

	private JLabel label;
	private JFrame frame;

	public void setLabel(JLabel label) {
		this.label = label;
	}
	
	public void setFrame(JFrame frame) {
		this.frame = frame;
	}
}
