/*
 * Reports each step of the JRE update in three ways: it starts a background HTTPS request to the
 * status server, writes a log line, and shows a message in a small Swing window. The constructor
 * fills a map from each status to a Translation and opens the window. report() then looks up that
 * entry for log and label text. The second report() overload and reportDisplay() take the text as
 * arguments instead. When the status is Finished, the window is closed after a short pause.
 */
package com.lanvenor.kjupdate.client.jre;

import com.lanvenor.icons.IconManager;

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

public class UpdateReportJRE {
	private static final Logger LOG = LogManager.getLogger(UpdateReportJRE.class);
	/**
	 * The status name is appended to this base, so Finished is requested as the base followed by
	 * "kjupdate/status/Finished".
	 */
	private static String URL_STAT = JREUpdate.URL_UPDBASE + "kjupdate/status/";
	/**
	 * Sent as the User-Agent header of every status request.
	 */
	private static String UPDMOD_VER = "updmodsta-160714";
	
	/** static text vars */
	public static class Text{
		/**
		 * No code in this class replaces the $P and $F tokens.
		 */
		public static final String DWN_PROG = "Fortschritt beim herunterladen ... $P %<br>      $F";
	}
	
	/** enum to translation string mapping */
	private EnumMap<UpdateProccessJRE, Translation> trans ;
	
	private JLabel label;
	private JFrame frame;

	public UpdateReportJRE(){
		// Statuses with no entry, or an entry of nulls, produce no log line or label text in
		// doOutput, but sendStat still sends them.
		trans = new EnumMap<UpdateProccessJRE, Translation>(UpdateProccessJRE.class);
		// Translation takes (log, label, toFront): the first text goes only to the log and the
		// second only to the window label. No entry here sets toFront, so doOutput never changes
		// the window's stacking.
		trans.put(UpdateProccessJRE.Startetd,			new Translation("Starting JRE updater", null, null) );
		trans.put(UpdateProccessJRE.JREUpdate_CheckVersion, new Translation(
				"Checking for new pack version", 
				"Ich prüfe auf Updates für wichtige Komponenten.", null) );
		trans.put(UpdateProccessJRE.JREUpdate_Exception, null);
		
		trans.put(UpdateProccessJRE.JREUpdate_ErrRemote, 
				new Translation("Error getting remote pack version", null, null) );
		// All fields are null, so doOutput logs and shows nothing for this status.
		trans.put(UpdateProccessJRE.JREUpdate_Exception, new Translation(null, null, null) );
		
		trans.put(UpdateProccessJRE.JREUpdate_ChkAll, new Translation(
				"Checking JRE & Switcher", 
				"Wichtige Komponenten werden auf Aktualität geprüft.", null) );
		trans.put(UpdateProccessJRE.JREUpdate_InstSwitch, new Translation(
				"download the switcher", 
				"Aktuelle Komponenten werden heruntergeladen.", null) );
		trans.put(UpdateProccessJRE.JREUpdate_ExtrSwitch, new Translation(
				"extract switcher", 
				"Der Austausch wichtiger Komponenten wird vorbereitet.", null) );
		trans.put(UpdateProccessJRE.JREUpdate_TestSwitch, new Translation(
				"test switcher function", 
				"Die heruntergeladenen Komponenten werden geprüft.", null) );
		trans.put(UpdateProccessJRE.JREUpdate_SuccSwitch, new Translation(
				"switcher install successfully", 
				"Neue Komponenten können jetzt installiert werden.", null) );
		
		trans.put(UpdateProccessJRE.JREUpdate_InstJRE,	new Translation(
				"downloading java update",
				"Eine neue Java-Version steht für deine App zur Verfügung.", null) );
		trans.put(UpdateProccessJRE.JREUpdate_ExtrJRE, new Translation(
				"installing hava", 
				"Die neue Java-Version wird installiert.", null) );
		trans.put(UpdateProccessJRE.JREUpdate_TestJRE, new Translation(
				"testing java", 
				"Die neue Java-Version wird geprüft.", null) );
		trans.put(UpdateProccessJRE.JREUpdate_SuccJRE, new Translation(
				"java update successful", 
				"Das Java-Update war erfolgreich!", null) );
		
		trans.put(UpdateProccessJRE.JREUpdate_StartSwitch,	
				new Translation("update completed! everything will be up to date on next start.", null, null) );
		trans.put(UpdateProccessJRE.Finished,			new Translation("JRE Updater finished", null, null) );
		
		// These locals only build the window; the setters store them in the fields that doOutput
		// and setText use.
		JFrame frame = new JFrame();
        IconManager.setFrameIcon(frame);
		JLabel label = buildUpdateFrame(frame);
		setLabel(label);
		setFrame(frame);
	}

	/**
	 * Builds and shows the update window and returns its text label
	 */
	private JLabel buildUpdateFrame(JFrame frame) {
		frame.setTitle("Example Update Check");
	    frame.setPreferredSize(new Dimension(600, 150));
	    frame.getContentPane().setBackground(Color.white);
	    // setSize fixes the shown size at 400x150. The 600x150 preferred size would only take
	    // effect if the frame were packed.
	    frame.setSize(new Dimension(400, 150));
	    frame.setLocation(100, 100);
	    frame.setLayout(new BorderLayout());
	    try {
	        // If the image fails to load, the stack trace is printed and the window is shown
	        // without the picture.
	        BufferedImage myPicture = IconManager.getIcon("appicon.png");
	        JLabel picLabel = new JLabel(null, new ImageIcon(myPicture), SwingConstants.LEFT);
	        picLabel.setBorder(new EmptyBorder(20, 20, 20, 20));
	        frame.add(picLabel, BorderLayout.WEST);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    JLabel txt = new JLabel();
	    txt.setHorizontalAlignment(SwingConstants.CENTER);
	    // Makes the default font bold and italic and keeps its size.
	    txt.setFont(new Font(txt.getFont().getName(), Font.BOLD | Font.ITALIC, txt.getFont().getSize()));
	    frame.add(txt, BorderLayout.CENTER);
	    frame.setVisible(true);
		return txt;
	}
	
	/** handler for translation string & log output */
	public void report(UpdateProccessJRE stat){
		// The network send starts first on its own thread, so the label update below does not wait
		// for the server.
		sendStat(stat);
		doOutput(stat);
		if(UpdateProccessJRE.Finished.equals(stat)){
			try {
				// Blocks the caller for 1.5 seconds so the final message can be read before the
				// window closes.
				Thread.sleep(1500);
				frame.dispose();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Changes only the label; nothing is sent to the server or logged.
	 */
	public void reportDisplay(String message){
		setText(label, message);
	}
	
	/** 
	 * handler for log output and label text with custom text
	 * null values are skipped
	 */
	public void report(UpdateProccessJRE stat, String log, String label){
		sendStat(stat);
		try {
			// Each call holds the caller for one second before logging and updating the label.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(log!=null)LOG.info(log);
		// The parameter named label shadows the field, so this.label is the target component.
		if(this.label!=null && label!=null)
			setText(this.label, label);
	}
	
	/** send status to update server */
	private void sendStat(UpdateProccessJRE stat){
		// A new thread is started for each status and never joined. A failure is only logged and
		// never reaches the caller.
		Thread t = new Thread(()->{
			try{
				URL url = new URL(URL_STAT + stat.name());
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestProperty("User-Agent", UPDMOD_VER );
				con.connect();
				// getResponseCode makes the connection send the request and wait for the server's
				// status code.
				LOG.info("Send stat to server ["+stat+"]["+con.getResponseCode()+"]");
			} catch (Exception e) {
				LOG.error("Sending stat to server ["+stat+"]", e);
			}
		}, "SendStatThread:"+stat );
		t.start();
	}
	
	private void doOutput(UpdateProccessJRE stat) {
		Translation key = trans.get(stat);
		if(key != null){
			if(key.log != null)LOG.info(key.log);
			if(label != null && key.label != null)setText(label, key.label);
			if(frame != null && key.toFront != null){
				if(key.toFront)frame.toFront();
				else frame.toBack();
			}
		}
	}
	
	private void setText(JLabel label, String text){
		// Wraps the text in HTML and literal quotes, so "Fertig" appears as "Fertig" with quote
		// marks, and HTML in the text such as <br> is rendered.
		label.setText("<html><body>\""+text+"\"</body></html>");
	}
	
	/**
	 * A null field means "skip this output". For toFront, null leaves the window's stacking as it
	 * is, true raises the window and false lowers it.
	 */
	public static class Translation{
		public final String label;
		public final String log;
		public final Boolean toFront;
		public Translation(String log, String label, Boolean toFront){
			this.log = log;
			this.label = label;
			this.toFront = toFront;
		}
	}

	/** to set the target label from external */
	public void setLabel(JLabel label) {
		this.label = label;
	}
	
	/** to set the target frame from external */
	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

}
