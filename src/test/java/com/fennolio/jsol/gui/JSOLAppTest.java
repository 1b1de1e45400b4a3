/*
 * Drives the JSOL window from the JUnit thread, doing every read or write of Swing state on the
 * event dispatch thread through edt. Tests start the app, or build an instance themselves, then
 * read menus, tabs and view text by walking the component tree, and type or click by dispatching
 * events. Session opening and alerts happen asynchronously, so waitUntil and takeAlert poll every
 * 100 ms until a deadline instead of assuming they are done. Bmc 1 is started before each test;
 * afterwards all tabs are quit and every window disposed, so the next test's getInstance() finds a
 * fresh frame. One test runs CmmStart in a child JVM and checks what it prints.
 */
package com.fennolio.jsol.gui;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.fennolio.jsol.Bmc;
import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.JSOL;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The window under a display (xvfb-run), against the stand-in BMCs, restarted before each test.
 */
public class JSOLAppTest {
	
	@Before
	public void startBmc() {
		Bmc.start(1);
	}
	
	@After
	public void closeWindows() throws Exception {
		// Runs on the EDT because quit and dispose touch Swing. The loop keeps calling quit on the
		// same frame while any tab remains, so teardown ends only once quit has removed them all.
		edt(new Callable<Void>() {
			public Void call() {
				JSOLApp frame = JSOLApp.getInstance();
				while (frame != null && tabs().getTabCount() > 0)
					frame.quit();
				// Disposing every window, alerts and dialogs included, means dialog() and
				// takeAlert in the next test only find windows that test opened.
				for (Window window : Window.getWindows())
					window.dispose();
				return null;
			}
		});
	}
	
	@AfterClass
	public static void stopBmc() {
		Bmc.stop(1);
		Bmc.stop(2);
	}
	
	@Test
	public void startsWithTheMenusAndTheDialog() throws Exception {
		start();
		// menu() returns a List of item texts, whose toString gives a bracketed, comma-separated
		// list, so this checks both the exact texts and their order.
		assertEquals("[Open SOL Session..., Close SOL Session]", menu(0).toString());
		assertEquals("[About...]", menu(1).toString());
		assertNotNull(dialog());
		// with no tab open there is nothing to close
		click("Close SOL Session");
	}
	
	@Test
	public void dialogOpensATabOnTheHostConsole() throws Exception {
		start();
		// submit clicks OK with invokeLater, so the session opens after it returns; the tab is
		// then waited for by polling.
		submit(dialog(), "127.0.0.1", "admin", "secret");
		waitUntil("a tab", 10000, () -> tabs().getTabCount() == 1);
		assertEquals("127.0.0.1", edt(() -> tabs().getTitleAt(0)));
		JSOLView view = view(0);
		type(view, "\n");
		// The (?s) flag lets . match newlines, so this only requires the trimmed screen to end in
		// # or $, meaning a shell prompt is the last thing shown.
		waitUntil("the prompt", 10000, () -> screen(view).trim().matches("(?s).*[#$]"));
		// The remote shell expands $((6*7)) to 42, so hi-42 shows up only in the command's output
		// and never in the echoed command line.
		type(view, "echo hi-$((6*7))\n");
		waitUntil("hi-42", 10000, () -> screen(view).contains("hi-42"));
	}
	
	@Test
	public void wrongPasswordAlertsAndOpensNoTab() throws Exception {
		start();
		submit(dialog(), "127.0.0.1", "admin", "wrong");
		// takeAlert has already dismissed the alert by the time the tab count is read.
		assertThat(takeAlert(10000), containsString("Invalid Password."));
		assertEquals(0, (int) edt(() -> tabs().getTabCount()));
	}
	
	@Test
	public void tabsUpToTheLimitEachWithItsConsole() throws Exception {
		Bmc.start(2);
		edt(() -> {
			// The assertions below treat 2 as the tab limit: with two tabs open, the open item is
			// disabled.
			JSOLApp.generateInst("JSOL", 2);
			return null;
		});
		edt(() -> {
			// The dialog shown at start is disposed, and sessions are opened by calling newSOL
			// directly.
			dialog().dispose();
			JSOLApp.getInstance().newSOL("127.0.0.1", (short) 623, "admin", "secret", 4, 4);
			return null;
		});
		// ipmi_sim allows one SOL session at a time
		SwingUtilities.invokeLater(() -> JSOLApp.getInstance().newSOL("127.0.0.1", (short) 623, "admin", "secret", 4, 4));
		// The second newSOL to the same address was posted with invokeLater, which keeps this
		// thread free to find and dismiss its alert.
		assertThat(takeAlert(10000), containsString("Payload already active on another session."));
		edt(() -> {
			JSOLApp.getInstance().newSOL("127.0.0.2", (short) 623, "admin", "secret", 4, 4);
			return null;
		});
		assertEquals(2, (int) edt(() -> tabs().getTabCount()));
		assertFalse(edt(() -> openItem().isEnabled()));
		
		JSOLView second = view(1);
		type(second, "echo two-$((1+1))\n");
		waitUntil("two-2", 10000, () -> screen(second).contains("two-2"));
		// The text typed into the second tab never reaches the first, so each view has its own
		// connection.
		assertThat(screen(view(0)), not(containsString("two-2")));
		
		click("Close SOL Session");
		assertEquals("127.0.0.1", edt(() -> tabs().getTitleAt(0)));
		assertEquals(1, (int) edt(() -> tabs().getTabCount()));
		assertTrue(edt(() -> openItem().isEnabled()));
		// the closed tab's payload is free on its BMC again
		IPMISession session = new IPMISession("127.0.0.2", (short) 623, "admin", "secret", 4, 4);
		// activateSOL succeeding shows the payload was released; on failure the session's error
		// string becomes the assertion message.
		assertTrue(session.getIPMIConfStatus().getErrorString(), session.activateSOL());
		session.closeSession();
	}
	
	@Test
	public void aboutShowsTheCopyright() throws Exception {
		start();
		// Posted with invokeLater for the same reason as the second newSOL above: this thread has
		// to stay free to take the alert.
		SwingUtilities.invokeLater(() -> menuItem(1, "About...").doClick());
		assertThat(takeAlert(10000), containsString("Copyright (C) 2012"));
	}
	
	@Test
	public void unansweringBmcLosesItsTab() throws Exception {
		start();
		edt(() -> {
			dialog().dispose();
			JSOLApp.getInstance().newSOL("127.0.0.1", (short) 623, "admin", "secret", 4, 4);
			return null;
		});
		assertEquals(1, (int) edt(() -> tabs().getTabCount()));
		// The BMC is stopped under an open session. The 45 s wait gives the app time to notice it
		// has gone quiet and raise its alert.
		Bmc.stop(1);
		assertThat(takeAlert(45000), containsString("The server at 127.0.0.1 has been unresponsive"));
		waitUntil("the tab to go", 10000, () -> tabs().getTabCount() == 0);
	}
	
	@Test
	public void cmmStartOpensItsTabAndClosingTheWindowEndsTheSession() throws Exception {
		// The child uses this JVM's java binary and classpath so it can load CmmStart. Its stderr
		// is merged into stdout.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CmmStart.class.getName(),
				"127.0.0.1", "623", "admin", "secret").redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output. CmmStart exits with 3 if
		// still running after 30 s, so an exit code of 0 shows that closing the window ended the
		// process.
		String output = new String(child.getInputStream().readAllBytes());
		assertEquals(output, 0, child.waitFor());
		assertThat(output, containsString("menu: Close SOL Session"));
		assertThat(output, not(containsString("menu: Open SOL Session...")));
		assertThat(output, containsString("tab: 127.0.0.1"));
		assertThat(output, containsString("Close Session Successful."));
		// A fresh session can activate SOL, so the child's session released it when the window
		// closed.
		IPMISession session = new IPMISession("127.0.0.1", (short) 623, "admin", "secret", 4, 4);
		assertTrue(session.getIPMIConfStatus().getErrorString(), session.activateSOL());
		session.closeSession();
	}
	
	// JSOL's start with no arguments, waiting for its frame
	private static void start() throws Exception {
		// The old instance is kept so the wait below holds until a new frame exists, not one left
		// over from an earlier test.
		JSOLApp before = JSOLApp.getInstance();
		JSOL.main(new String[0]);
		waitUntil("the frame", 10000, () -> JSOLApp.getInstance() != before && dialog() != null);
	}
	
	/**
	 * Runs the call directly when already on the EDT, since invokeAndWait cannot be called from
	 * that thread. Otherwise the result and any checked exception are carried out through a list
	 * and an array, because the lambda can only capture effectively final locals.
	 */
	private static <T> T edt(Callable<T> call) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		List<T> result = new ArrayList<T>();
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(call.call());
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		return result.get(0);
	}
	
	private static void waitUntil(String what, long millis, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked on the EDT. Once the deadline has passed, the assertion fails
		// with the "waited for" message.
		while (!edt(done)) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
	
	/**
	 * Assumes a frame exists and that its content pane's first component is the tab pane.
	 */
	private static JTabbedPane tabs() {
		return (JTabbedPane) JSOLApp.getInstance().getContentPane().getComponent(0);
	}
	
	private static JSOLView view(int tab) throws Exception {
		return edt(() -> (JSOLView) tabs().getComponentAt(tab));
	}
	
	private static String screen(JSOLView view) throws Exception {
		return edt(() -> ((JTextArea) ((JScrollPane) view.getComponent(0)).getViewport().getView()).getText());
	}
	
	private static void type(JSOLView view, String text) throws Exception {
		for (char c : text.toCharArray()) {
			edt(() -> {
				// Each character is a single KEY_TYPED event with VK_UNDEFINED, sent 20 ms apart.
				view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
				return null;
			});
			Thread.sleep(20);
		}
	}
	
	private static NewSessionDialog dialog() {
		for (Window window : Window.getWindows())
			if (window instanceof NewSessionDialog && window.isShowing())
				return (NewSessionDialog) window;
		return null;
	}
	
	// fills the dialog's fields (IP, port, user, password) and presses OK
	private static void submit(NewSessionDialog dialog, String ip, String user, String password) throws Exception {
		edt(() -> {
			// The fields come back in depth-first order: 0 is the IP, 1 the port (left at its
			// default), 2 the user and 3 the password.
			List<Component> fields = find(dialog, JTextField.class);
			((JTextField) fields.get(0)).setText(ip);
			((JTextField) fields.get(2)).setText(user);
			((JTextField) fields.get(3)).setText(password);
			return null;
		});
		for (Component button : find(dialog, AbstractButton.class))
			if ("OK".equals(((AbstractButton) button).getText()))
				SwingUtilities.invokeLater(() -> ((AbstractButton) button).doClick());
	}
	
	private static List<Component> find(Container container, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(c);
			// Descends into every container, so nested panels are searched to any depth.
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}
	
	private static List<String> menu(int index) throws Exception {
		return edt(() -> {
			List<String> items = new ArrayList<String>();
			JMenu menu = JSOLApp.getInstance().getJMenuBar().getMenu(index);
			for (int i = 0; i < menu.getItemCount(); i++)
				items.add(menu.getItem(i).getText());
			return items;
		});
	}
	
	private static JMenuItem menuItem(int menu, String text) {
		JMenu m = JSOLApp.getInstance().getJMenuBar().getMenu(menu);
		for (int i = 0; i < m.getItemCount(); i++)
			if (m.getItem(i).getText().equals(text))
				return m.getItem(i);
		// Returns null when no item has that text; click and openItem then fail with a
		// NullPointerException.
		return null;
	}
	
	private static JMenuItem openItem() {
		return menuItem(0, "Open SOL Session...");
	}
	
	private static void click(String sessionItem) throws Exception {
		edt(() -> {
			menuItem(0, sessionItem).doClick();
			return null;
		});
	}
	
	// waits for an alert, reads its message and dismisses it
	private static String takeAlert(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			String message = edt(() -> {
				for (Window window : Window.getWindows()) {
					if (!(window instanceof JDialog) || !window.isShowing())
						continue;
					for (Component c : find(((JDialog) window).getContentPane(), JOptionPane.class)) {
						JOptionPane pane = (JOptionPane) c;
						// A JOptionPane's own dialog listens for its value to be set and closes
						// itself, so this both answers the alert and dismisses it.
						pane.setValue(JOptionPane.OK_OPTION);
						return String.valueOf(pane.getMessage());
					}
				}
				return null;
			});
			if (message != null)
				return message;
			Thread.sleep(100);
		}
		// No showing dialog held an option pane before the deadline.
		throw new AssertionError("no alert");
	}
}
