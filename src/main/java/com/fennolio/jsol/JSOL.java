package com.fennolio.jsol;

import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.gui.JSOLApp;

import javax.swing.SwingUtilities;

/**
 * Starts JSOL. With no arguments the frame opens the session dialog; with
 * <code>host port user password</code> (as a chassis management module starts it) the frame has
 * no Open item and that BMC's session opens at start. <code>-Djsol.debug=true</code> turns on the
 * packet dumps.
 */
public class JSOL {
	
	/**
	 * 1 when a chassis management module started JSOL for one BMC.
	 */
	public static int isCMMsupport = 0;
	
	private static final String TITLE = "JSOL";
	private static final int MAX_TAB_NUMBER = 4;
	
	public static void main(final String[] args) {
		if (Boolean.getBoolean("jsol.debug"))
			Debug.out.setMode(Debug.DEBUG);
		// Only exactly four arguments switch to the single-BMC start; any other count opens the
		// dialog.
		if (args.length == 4)
			isCMMsupport = 1;
		
		// The frame is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JSOLApp.generateInst(TITLE, MAX_TAB_NUMBER);
				// The port must parse as a short, up to 32767. Both baud rate indexes are 4, the
				// dialog's default, 115200.
				if (isCMMsupport == 1)
					JSOLApp.getInstance().newSOL(args[0], Short.parseShort(args[1]), args[2], args[3], 4, 4);
			}
		});
	}
}
