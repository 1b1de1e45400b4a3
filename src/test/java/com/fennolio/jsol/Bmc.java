package com.fennolio.jsol;

import static org.junit.Assert.assertEquals;

import java.io.File;

/**
 * Starts and stops the stand-in BMCs through stubs/bmc: number 1 answers on 127.0.0.1, number 2
 * on 127.0.0.2, both on port 623 as admin/secret. Start restarts a running one, which also
 * clears the SOL sequence number ipmi_sim keeps across activations.
 */
public final class Bmc {
	
	public static void start(int n) {
		run("start", n);
	}
	
	public static void stop(int n) {
		run("stop", n);
	}
	
	private static void run(String what, int n) {
		try {
			// The script path is relative to the working directory; a nonzero exit fails the
			// calling test.
			Process p = new ProcessBuilder("stubs/bmc", what, String.valueOf(n))
					.directory(new File(System.getProperty("user.dir"))).inheritIO().start();
			assertEquals("stubs/bmc " + what + " " + n, 0, p.waitFor());
		} catch (Exception e) {
			// Wrapped so callers need not declare checked exceptions.
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Collects what an SOL input stream gives, on a reader thread, as the program's view does.
	 */
	public static final class Reader extends Thread {
		private final java.io.InputStream in;
		/**
		 * A StringBuffer, because the reader thread appends while the test thread searches.
		 */
		private final StringBuffer text = new StringBuffer();
		
		public Reader(java.io.InputStream in) {
			this.in = in;
			// A daemon, so readers left blocked do not keep the JVM running.
			setDaemon(true);
			start();
		}
		
		public void run() {
			byte[] buffer = new byte[4096];
			try {
				int n;
				while ((n = in.read(buffer, 0, buffer.length)) > 0)
					text.append(new String(buffer, 0, n, "ISO-8859-1"));
			} catch (Exception e) {
				// the session was closed under the reader
			}
		}
		
		public boolean waitFor(String wanted, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			// Polls every 100 ms until the deadline, then checks once more.
			while (text.indexOf(wanted) < 0 && System.currentTimeMillis() < end)
				Thread.sleep(100);
			return text.indexOf(wanted) >= 0;
		}
	}
	
	private Bmc() {
	}
}
