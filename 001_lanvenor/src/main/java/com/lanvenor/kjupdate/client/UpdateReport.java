/*
 * Reports updater progress in two ways for each stage: the stage is sent to a status endpoint on a
 * background thread, and its mapped log line and window text are shown. The constructor fills the
 * stage-to-Translation map, then builds and immediately shows a small Swing window and keeps its
 * label and frame in fields. Callers invoke report for each UpdateProccess stage. report(Finished)
 * holds the last message briefly and then disposes the window, so it belongs last.
 */
package com.lanvenor.kjupdate.client;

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
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateReport {

	private static final Logger LOG = LogManager.getLogger(UpdateReport.class);

	private static String URL_STAT = Main.URL_UPDBASE + "kjupdate/status/";
	private static String UPDMOD_VER = "updmodsta-160714";

	/**
	 * Stages with a null entry or no entry, such as DefaultUpdate_Outdated and the JRE and
	 * launcher stages, give no log or window output in doOutput but are still sent to the server.
	 */
	private EnumMap<UpdateProccess, Translation> trans = new EnumMap<>(UpdateProccess.class);
	private JLabel label;
	private JFrame frame;

	public UpdateReport() {
		trans.put(UpdateProccess.Started, new Translation("Starting updater", null, null));
		trans.put(UpdateProccess.KJOnlyUpdate, new Translation("Do kj only update", null, null));
		trans.put(UpdateProccess.KJOnlyUpdate_DownloadKJ, new Translation("download KJUpdate", null, null));
		trans.put(UpdateProccess.KJOnlyUpdate_MD5Err, new Translation("kjupdate MD5 doesn't match", null, null));
		trans.put(UpdateProccess.KJOnlyUpdate_Success, new Translation("Placed kjupdate Successfully", null, null));
		trans.put(UpdateProccess.DefaultUpdate, new Translation("Do standard update", null, null));
		trans.put(UpdateProccess.DefaultUpdate_CheckVersion, new Translation("Checking for new pack version", "Ich prüfe auf Updates für deinen Chat.<br>Es geht gleich weiter.", null));
		trans.put(UpdateProccess.DefaultUpdate_SuccUpdPack, new Translation("found update pack", null, null));
		trans.put(UpdateProccess.DefaultUpdate_SuccExtracted, new Translation("Extraction successfull", null, null));
		trans.put(UpdateProccess.DefaultUpdate_Exception, null);
		trans.put(UpdateProccess.DefaultUpdate_CleanReady, new Translation("Cleaning updatefiles ready", null, null));
		trans.put(UpdateProccess.DefaultUpdate_UpdBlock, new Translation("Start blocking update", "Bitte habe etwas Geduld. Die neueste<br>Chatwerk Version wird heruntergeladen...", true));
		trans.put(UpdateProccess.DefaultUpdate_UpdBackground, new Translation("Background update", "Danke! Ich werde das Chatwerk Update vorbereiten, während du chattest...", false));
		trans.put(UpdateProccess.DefaultUpdate_Outdated, null);
		trans.put(UpdateProccess.DefaultUpdate_UpdBlockSucc, new Translation("Blocking update successfull", "Danke! Die Aktualisierung war erfolgreich.", true));
		trans.put(UpdateProccess.DefaultUpdate_UpdBackgroundSucc, new Translation("Background update successfull", "Danke! Die Aktualisierung war erfolgreich und wird<br>beim nächsten Start automatisch verwendet.", true));
		trans.put(UpdateProccess.DefaultUpdate_OutdatedFailed, new Translation("Update failed", "Das Update ist fehlgeschlagen.", true));
		trans.put(UpdateProccess.DefaultUpdate_ThrottledSkip, new Translation("throttled update skiped", "Danke! Ich denke nicht,<br>dass ein Update nötig ist.", null));
		trans.put(UpdateProccess.DefaultUpdate_Up2Date, new Translation("anything is up to date", "Danke! Alles ist auf dem neuesten Stand.", null));
		trans.put(UpdateProccess.DefaultUpdate_ErrRemote, new Translation("Error getting remote pack version", "Danke! Ich konnte keine<br>neuere Version finden.", null));
		// This replaces the null put earlier for the same key; an all-null Translation also yields
		// no output, so the net effect is the same.
		trans.put(UpdateProccess.DefaultUpdate_Exception, new Translation(null, null, null));
		trans.put(UpdateProccess.Finished, new Translation("Updater finished", null, null));

		JFrame frame = new JFrame();
		IconManager.setFrameIcon(frame);
		JLabel label = buildUpdateFrame(frame);
		setLabel(label);
		setFrame(frame);
	}
	
	private JLabel buildUpdateFrame (JFrame f) {
		f.setTitle("Chatwerk Update Check");
		// The frame is never packed here, so this preferred size has no effect and the 400x150
		// size set next is what appears.
		f.setPreferredSize(new Dimension(600, 150));
		f.getContentPane().setBackground(Color.white);
		f.setSize(new Dimension(400, 150));
		f.setLocation(100,100);
		f.setLayout(new BorderLayout());
		// If the icon cannot be loaded, the stack trace is printed and the window shows without
		// the picture on the left.
		try {
			BufferedImage myPicture = IconManager.getIcon("appicon.png");
			JLabel picLabel = new JLabel(null,  new ImageIcon(myPicture), JLabel.LEFT);
			picLabel.setBorder(new EmptyBorder(20, 20, 20, 20));
			f.add(picLabel, BorderLayout.WEST);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		
		JLabel txt = new JLabel();
		
		txt.setHorizontalAlignment(JLabel.CENTER);
		txt.setFont(new Font(txt.getFont().getName(), Font.BOLD | Font.ITALIC, txt.getFont().getSize()));
		f.add(txt, BorderLayout.CENTER);
		
		f.setVisible(true);
		return txt;
	}

	/**
	 * Sends the stage and shows its mapped output. For Finished it then sleeps 1.5 seconds on the
	 * calling thread so the last text stays readable before the window is disposed.
	 */
	public void report(UpdateProccess stat) {
		sendStat(stat);
		doOutput(stat);
		if (UpdateProccess.Finished.equals(stat)) {
			try {
				Thread.sleep(1500);
				frame.dispose();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Free-text variant: the stage is still sent, but the translation map, the stacking change and
	 * the Finished handling are skipped, so this overload never disposes the window.
	 */
	public void report(UpdateProccess stat, String log, String label) {
		sendStat(stat);
		if (log != null) {
			LOG.info(log);
		}
		if (this.label != null && label != null) {
			setText(this.label, label);
		}
	}

	private void sendStat(UpdateProccess stat) {

		// Each call starts its own thread, so the updater never waits on the network and reports
		// may reach the server out of order. Failures are only logged; this includes a
		// ClassCastException if the URL is not HTTPS.
		new Thread(() -> {
			try {
				URL url = new URL(URL_STAT + stat.name());
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestProperty("User-Agent", UPDMOD_VER);
				con.connect();
				LOG.info("Send stat to server ["+stat+"]["+con.getResponseCode()+"]");
			} catch (Exception e) {
				LOG.error("Sending stat to server ["+stat+"]", e);
			}
		}, "SendStatThread:" + stat).start();

	}

	private void doOutput(UpdateProccess stat) {
		Translation key = trans.get(stat);
		if (key != null) {
			if (key.log != null) {
				LOG.info(key.log);
			}
			if (label != null && key.label != null) {
				setText(label, key.label);
			}
			// toFront is tri-state: true raises the window, false lowers it behind others, and
			// null leaves its stacking unchanged.
			if (frame != null && key.toFront != null) {
				if (key.toFront) {
					frame.toFront();
				} else {
					frame.toBack();
				}
			}
		}
	}

	/**
	 * Wrapping the text in HTML lets the <br> tags in the German texts break lines; the text also
	 * appears inside literal double quotes.
	 */
	private void setText(JLabel label, String text) {
		label.setText("<html><body>\"" +
				text +
				"\"</body></html>");
	}

	/**
	 * Text for one stage: log goes to the logger, label goes to the window, and toFront sets the
	 * window stacking. Any field may be null to skip that effect.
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

	public void setLabel(JLabel label) {
		this.label = label;
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

}
