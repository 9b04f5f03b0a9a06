/*
 * Shows update progress in a small Swing window with a note label and a progress bar, and prints
 * every note to standard output with a timestamp and the current progress/total counts. Callers
 * add work to raise the bar's maximum and add progress to advance it; both are running sums kept
 * here. closeDelayed disposes the window on a background thread after 2.5 seconds and clears
 * frame. The next setNote after that builds a new window that carries the sums over.
 */
package com.lanvenor.kjupdate.client;

import com.lanvenor.icons.IconManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class KProgressMonitor {
	
	/**
	 * Only ever increased, never reset, so the bar shows progress over all the work added since
	 * construction.
	 */
	private int totalWork;
	private int progress;
	private JLabel noteLabel;
	private JProgressBar progressBar;
	
	private JFrame frame;

	public KProgressMonitor() {
        initFrame();
    }

    // (re)create frame if someone tries to add work again
	private synchronized void initFrame() {
		frame = new JFrame() ;
		IconManager.setFrameIcon(frame);
		frame.setTitle("Lanvenor Desktop-App Update");
		// No pack() is called, so the later setSize of 400x150 is the size shown.
		frame.setPreferredSize(new Dimension(600, 150)) ;
		frame.getContentPane().setBackground(Color.white);
		frame.setSize(400, 150);
		frame.setLocation(100, 250);
		frame.setLayout(new BorderLayout());
		
		try {
			BufferedImage myPicture = IconManager.getIcon("appicon.png");
			JLabel picLabel = new JLabel(null, new ImageIcon(myPicture), SwingConstants.LEFT);
			picLabel.setBorder(new EmptyBorder(20, 20, 20, 20));
			frame.add(picLabel, BorderLayout.WEST);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		JPanel center = new JPanel(new BorderLayout());
		center.setBackground(Color.WHITE);
		frame.add(center, BorderLayout.CENTER);

		noteLabel = new JLabel();
		noteLabel.setBorder(new EmptyBorder(20, 30, 20, 30));
		noteLabel.setHorizontalAlignment(JLabel.CENTER);
		noteLabel.setFont(new Font(noteLabel.getFont().getName(), Font.BOLD | Font.ITALIC, noteLabel.getFont().getSize()));
		center.add(noteLabel, BorderLayout.CENTER);
		

		progressBar = new JProgressBar();
		progressBar.setBackground(Color.WHITE);
		progressBar.setBorder(new EmptyBorder(0, 20, 30, 20));
		progressBar.setStringPainted(true);
		center.add(progressBar, BorderLayout.SOUTH);

		// The window appears as soon as the monitor is constructed.
		frame.setVisible(true);
	}
	
	public void setNote(String text) {
		setNote(text, null);
	}
	public void setNote(String text, String logDetails) {
	    // Only setNote rebuilds a cleared frame; addWork and addProgress update whichever bar
	    // currently exists.
	    if (frame == null) {
	        synchronized (this) {
	            if (frame == null) {
	                initFrame();
	                // the fresh bar takes up the work and progress summed so far
	                progressBar.setMaximum(totalWork);
	                progressBar.setValue(progress);
	            }
	        }
	    }
		
		noteLabel.setText(text);
		
		// The label shows the text alone; the details only go into the printed line.
		if(logDetails != null)
			text = text + ": " + logDetails;
		
		logProgress(text);
	}

	public static String formatTimestamp(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
	}
	
	private String nowTimestamp() {
		return formatTimestamp(System.currentTimeMillis());
	}
	
	private void logProgress(String text) {
		System.out.println(nowTimestamp() + ": Progress: " + progress + "/" + totalWork + " - " + text);
	}
	
	/**
	 * Adds equal amounts of work and progress, moving the bar without changing what remains:
	 * adding 3 at 5/10 gives 8/13.
	 */
	public void addWorkAndProgress(int work, String note) {
		addWork(work);
		addProgress(work, note);
	}

	public void addProgress(int work) {
		progress += work;
		progressBar.setValue(progress);
	}

	public void addProgress(int work, String note) {
		addProgress(work, note, null);
	}

	public void addProgress(int work, String note, String logDetails) {
		addProgress(work);
		setNote(note, logDetails);
	}
	
	public void addWork(int work, String note) {
		addWork(work, note, null);
	}

	public void addWork(int work, String note, String logDetails) {
		addWork(work);
		setNote(note, logDetails);
	}

	private void addWork(int work) {
		totalWork += work;
		progressBar.setMaximum(totalWork);
	}
	
    public void closeDelayed() {
        logProgress("closeDelayed");
		// Runs on a new thread, so the caller returns at once while the window stays open for 2.5
		// seconds.
		new Thread(() -> {
			try {
				Thread.sleep(2500);
                if (frame != null) {
                    frame.dispose();
                    frame = null;
                }
                logProgress("closed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
}
