package com.fennolio.jsol.gui;

import com.fennolio.jsol.JSOL;

import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Run in a JVM of its own by JSOLAppTest: starts JSOL as a chassis management module does, prints
 * the Session menu and the tabs, then closes the window, which ends the process.
 */
public class CmmStart {
	/**
	 * Closing the window, not a return from main, is what should end this JVM.
	 */
	public static void main(String[] args) throws Exception {
		JSOL.main(args);
		// Polls up to 200 × 100 ms, so about 20 s, for the frame to show a tab.
		for (int i = 0; i < 200 && tabs() == null; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JSOLApp frame = JSOLApp.getInstance();
				JMenu session = frame.getJMenuBar().getMenu(0);
				for (int i = 0; i < session.getItemCount(); i++)
					System.out.println("menu: " + session.getItem(i).getText());
				for (int i = 0; i < tabs().getTabCount(); i++)
					System.out.println("tab: " + tabs().getTitleAt(i));
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		// If closing the window does not end the process within 30 s, exit code 3 makes the
		// parent's exit-code check fail instead of waiting forever.
		Thread.sleep(30000);
		System.exit(3);
	}
	
	// the frame's tabs once a session's tab is open
	static JTabbedPane tabs() {
		JSOLApp frame = JSOLApp.getInstance();
		if (frame == null)
			return null;
		// Relies on the tabbed pane being the content pane's first component.
		JTabbedPane tabs = (JTabbedPane) frame.getContentPane().getComponent(0);
		return tabs.getTabCount() > 0 ? tabs : null;
	}
}
