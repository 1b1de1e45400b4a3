package com.fennolio.jsol.IPMI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;

import com.fennolio.jsol.Bmc;
import com.fennolio.jsol.common.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The RMCP+ session and SOL against the stand-in BMC (stubs/bmc), restarted before each test.
 */
public class IPMISessionTest {
	
	@Before
	public void startBmc() {
		Bmc.start(1);
	}
	
	@AfterClass
	public static void stopBmc() {
		Bmc.stop(1);
	}
	
	private static IPMISession activated() {
		// Baud-rate indexes 4 and 4 select 115200 in NewSessionDialog's list. The session's error
		// string serves as the assertion message.
		IPMISession session = new IPMISession("127.0.0.1", (short) 623, "admin", "secret", 4, 4);
		assertTrue(session.getIPMIConfStatus().getErrorString(), session.activateSOL());
		assertTrue(session.getIPMIConfStatus().isSOLActivated());
		return session;
	}
	
	private static void write(IPMISession session, String text) throws Exception {
		OutputStream out = session.getSOL().getSOLOutputStream();
		// The length passed is the string's char count, which equals its byte count only for
		// single-byte text such as the ASCII commands sent here.
		out.write(text.getBytes(), 0, text.length());
	}
	
	@Test
	public void solCarriesTheHostConsole() throws Exception {
		IPMISession session = activated();
		Bmc.Reader reader = new Bmc.Reader(session.getSOL().getSOLInputStream());
		// The host shell turns $((6*7)) into 42, so "hi-42" appears only in the command's output,
		// never in the echoed input. CR ends the line, as JSOLView sends for Enter.
		write(session, "echo hi-$((6*7))\r");
		assertTrue(reader.waitFor("hi-42", 10000));
		session.closeSession();
	}
	
	@Test
	public void closeEndsTheSessionUnderABlockedReader() throws Exception {
		IPMISession session = activated();
		Bmc.Reader reader = new Bmc.Reader(session.getSOL().getSOLInputStream());
		// The pause lets the reader block inside read, so the test checks that closeSession wakes
		// a blocked reader, which must then end within 5 s.
		Thread.sleep(500);
		assertTrue(session.closeSession());
		reader.join(5000);
		assertFalse(reader.isAlive());
		// the payload was deactivated on the BMC, so a new session activates it again
		activated().closeSession();
	}
	
	@Test
	public void closeGivesUpOnABmcThatStoppedAnswering() throws Exception {
		IPMISession session = activated();
		Bmc.stop(1);
		// A one-element array lets the lambda store the result. It starts true, so the last
		// assertion passes only if closeSession itself returned false.
		boolean[] closed = { true };
		Thread close = new Thread(() -> closed[0] = session.closeSession());
		close.setDaemon(true);
		close.start();
		close.join(5000);
		assertFalse(close.isAlive());
		assertFalse(closed[0]);
	}
	
	@Test
	public void idleSessionStaysAlive() throws Exception {
		IPMISession session = activated();
		new Bmc.Reader(session.getSOL().getSOLInputStream());
		// KeepSessionAlive gives up after 4 s and five 4 s intervals without a reply
		Thread.sleep(26000);
		// The sleep of 26 s exceeds 4 s plus five 4 s intervals (24 s), so without keepalive
		// replies the session would already count as dead.
		assertTrue(session.getIPMIConfStatus().getSessionAlive());
		assertTrue(session.closeSession());
	}
	
	@Test
	public void rawCommandReturnsTheReplyData() throws Exception {
		String data = new IPMIRawCommand().Java_SendIPMIRawCommand("127.0.0.1", "admin", "secret", 4, 4,
				(byte) 0x06, (byte) 0x01);
		// ipmitool with cipher suite 3 gives the reference reply. Its whitespace is removed so
		// both are compared as one hex string.
		Process ipmitool = new ProcessBuilder("ipmitool", "-I", "lanplus", "-H", "127.0.0.1", "-U", "admin",
				"-P", "secret", "-C", "3", "raw", "0x06", "0x01").redirectErrorStream(true).start();
		String reference = new String(ipmitool.getInputStream().readAllBytes()).replaceAll("\\s", "");
		assertEquals(0, ipmitool.waitFor());
		assertTrue(reference.length() > 0);
		assertEquals(reference, data);
	}
	
	@Test
	public void failedRawCommandClosesItsSocket() {
		// Counting the entries of /proc/self/fd before and after checks that the failed command
		// leaves no extra open descriptor.
		int before = new File("/proc/self/fd").list().length;
		// no such command: the BMC answers with a failing completion code
		assertEquals("", new IPMIRawCommand().Java_SendIPMIRawCommand("127.0.0.1", "admin", "secret", 4, 4,
				(byte) 0x06, (byte) 0xff));
		assertTrue(new File("/proc/self/fd").list().length <= before);
	}
	
	@Test
	public void failedHandshakeTellsWhy() {
		String[][] cases = {
			{ "127.0.0.1", "admin", "wrong", "Invalid Password." },
			{ "127.0.0.1", "nobody", "secret", "Unauthorized Username." },
			// nothing answers on this loopback address
			{ "127.0.0.3", "admin", "secret", "Can't connect to BMC" },
			// nor does a name that no resolver knows
			{ "nosuchbmc.invalid", "admin", "secret", "Can't connect to BMC" },
		};
		// Each case uses its own session. The expected text is both the assertion message and the
		// substring the error string must contain.
		for (String[] c : cases) {
			IPMISession session = new IPMISession(c[0], (short) 623, c[1], c[2], 4, 4);
			assertFalse(c[3], session.activateSOL());
			assertThat(session.getIPMIConfStatus().getErrorString(), containsString(c[3]));
		}
	}
	
	@Test
	public void debugModeDumpsTheSession() throws Exception {
		// The dumps are caught by swapping System.out for a buffer, and finally restores the
		// console and release mode so later tests run quietly.
		PrintStream console = System.out;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		Debug.out.setMode(Debug.DEBUG);
		System.setOut(new PrintStream(dump, true));
		try {
			IPMISession session = activated();
			Bmc.Reader reader = new Bmc.Reader(session.getSOL().getSOLInputStream());
			write(session, "echo hi-$((6*7))\r");
			assertTrue(reader.waitFor("hi-42", 10000));
			assertTrue(session.closeSession());
		} finally {
			System.setOut(console);
			Debug.out.setMode(Debug.RELEASE);
		}
		String text = dump.toString();
		// Each heading must appear at least once, covering the handshake replies, an IPMI reply
		// and received SOL data.
		for (String part : new String[] { "GET CHANNEL AUTHENTICATION CAPABILITIES RESPONSE",
				"OPEN SESSION RESPONSE", "RAKP MESSAGE 2 RESPONSE", "RAKP MESSAGE 4 RESPONSE",
				"IPMI MESSAGE RESPONSE", "Received SOL Data" })
			assertThat(text, containsString(part));
	}
}
