package com.fennolio.jsol.gui;

import com.fennolio.jsol.Emulator.Term;
import com.fennolio.jsol.communication.Connection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The component of a session tab: a plain text terminal of 80 by 24 characters. It honours CR, LF
 * and backspace and leaves escape sequences out; the keys typed go to the SOL output stream.
 */
@SuppressWarnings("serial")
public class JSOLView extends JPanel implements Term {
	
	private static final int COLUMNS = 80;
	private static final int ROWS = 24;
	
	private JTextArea screen = new JTextArea(ROWS, COLUMNS);
	private volatile boolean emulatorRunning = false;
	private volatile Connection connection;
	
	// Touched on the event thread only: the line the cursor is on, from lineStart of the screen's
	// text, the cursor column, and where an escape sequence stands (0 none, 1 after ESC, 2 in
	// ESC [ ..., 3 in ESC ] ... BEL).
	private StringBuilder line = new StringBuilder();
	private int lineStart = 0;
	private int column = 0;
	private int escape = 0;
	
	public JSOLView() {
		super(new BorderLayout());
		screen.setEditable(false);
		// The text area takes no focus, so key events reach the panel's listener instead.
		screen.setFocusable(false);
		screen.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		screen.setBackground(Color.BLACK);
		screen.setForeground(Color.LIGHT_GRAY);
		add(new JScrollPane(screen), BorderLayout.CENTER);
		
		setFocusable(true);
		// Without this, Tab would move focus and never reach keyTyped.
		setFocusTraversalKeysEnabled(false);
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if (connection == null || c == KeyEvent.CHAR_UNDEFINED)
					return;
				// write(int) only buffers, so each key goes out as an array; Enter sends CR.
				byte[] key = new byte[] { (byte) (c == '\n' ? '\r' : c) };
				try {
					connection.getOutputStream().write(key, 0, key.length);
				} catch (IOException ex) {
					System.out.println("IOException happened in class JSOLView : " + ex);
				}
			}
		});
	}
	
	/**
	 * Reads the connection's input stream into the view, in the calling thread, until
	 * setEmuloatorRunning(false) or the stream ends or fails.
	 */
	public void start(Connection connection) {
		this.connection = connection;
		emulatorRunning = true;
		byte[] buffer = new byte[4096];
		try {
			while (emulatorRunning) {
				int length = connection.getInputStream().read(buffer, 0, buffer.length);
				// A read of 0 or -1 ends the loop as well as the running flag does; the flag is
				// only checked between reads.
				if (length <= 0)
					break;
				// Copied because the next read reuses the buffer before the event thread runs put.
				final byte[] data = Arrays.copyOf(buffer, length);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						put(data);
					}
				});
			}
		} catch (Exception ex) {
			System.out.println("Exception happened in class JSOLView : " + ex);
		}
		emulatorRunning = false;
	}
	
	public void setEmuloatorRunning(boolean running) {
		emulatorRunning = running;
	}
	
	private void put(byte[] data) {
		for (byte b : data) {
			char c = (char) (b & 0xff);
			if (escape == 1) {
				// ESC [ starts a control sequence and ESC ] an operating system command; any other
				// byte ends a two-byte escape and is not shown.
				escape = c == '[' ? 2 : c == ']' ? 3 : 0;
			} else if (escape == 2) {
				// A final byte from 0x40 to 0x7E ends a control sequence, for example the 'm' of
				// ESC [ 0 m.
				if (c >= 0x40 && c <= 0x7e)
					escape = 0;
			} else if (escape == 3) {
				// BEL ends the command; an ESC inside it is treated as a new escape, so ESC \ ends
				// it too.
				if (c == 0x07 || c == 0x1b)
					escape = c == 0x1b ? 1 : 0;
			} else if (c == 0x1b) {
				escape = 1;
			} else if (c == '\r') {
				// CR only moves the column back; the characters that follow overwrite the line.
				column = 0;
			} else if (c == '\n') {
				// The finished line replaces everything from lineStart, then lineStart moves past
				// the newline.
				screen.replaceRange(line + "\n", lineStart, screen.getDocument().getLength());
				lineStart = screen.getDocument().getLength();
				line.setLength(0);
				column = 0;
			} else if (c == '\b') {
				// Backspace moves the column without erasing; the next character overwrites.
				if (column > 0)
					column--;
			} else if (c >= 0x20 && c != 0x7f) {
				// Writing at a column inside the line overwrites; at the end it extends the line.
				if (column < line.length())
					line.setCharAt(column, c);
				else
					line.append(c);
				column++;
			}
		}
		// After each batch the current unfinished line is drawn again, so partial lines appear at
		// once.
		screen.replaceRange(line.toString(), lineStart, screen.getDocument().getLength());
		screen.setCaretPosition(screen.getDocument().getLength());
	}
}
