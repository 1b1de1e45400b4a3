/*
 * Checks JSOLView in isolation by starting it on an in-memory connection, then reading its text
 * area or the bytes it writes back.
 */
package com.fennolio.jsol.gui;

import static org.junit.Assert.assertEquals;

import com.fennolio.jsol.Emulator.Term;
import com.fennolio.jsol.communication.Connection;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The terminal rules of a tab's view, fed from a connection as JSOLApp hands it one.
 */
public class JSOLViewTest {
	
	/**
	 * A fixed input and output stream; resize requests and close do nothing.
	 */
	private static Connection connection(final InputStream in, final OutputStream out) {
		return new Connection() {
			public InputStream getInputStream() {
				return in;
			}
			public OutputStream getOutputStream() {
				return out;
			}
			public void requestResize(Term term) {
			}
			public void close() {
			}
		};
	}
	
	@Test
	public void honoursCrLfBackspaceAndLeavesEscapesOut() throws Exception {
		JSOLView view = new JSOLView();
		// Worked through: in ab\bc the backspace steps back over b and c overwrites it, giving ac.
		// In hello\rj the CR returns to the start of the line and j overwrites h, giving jello.
		// The CSI and OSC sequences around y are dropped, giving xyz.
		byte[] console = "ab\bc\r\nhello\rj\r\nx\033[?2004hy\033]0;title\007z\r\nend".getBytes("ISO-8859-1");
		view.start(connection(new ByteArrayInputStream(console), new ByteArrayOutputStream()));
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] =
				((JTextArea) ((JScrollPane) view.getComponent(0)).getViewport().getView()).getText());
		assertEquals("ac\njello\nxyz\nend", text[0]);
	}
	
	@Test
	public void typedKeysGoOutWithEnterAsCR() throws Exception {
		JSOLView view = new JSOLView();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		view.start(connection(new ByteArrayInputStream(new byte[0]), out));
		SwingUtilities.invokeAndWait(() -> {
			// the view is not shown here, so its listener takes the keys straight
			for (char c : "ls\n".toCharArray())
				for (KeyListener listener : view.getKeyListeners())
					listener.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		});
		// The newline typed as Enter is written out as a carriage return.
		assertEquals("ls\r", out.toString());
	}
}
