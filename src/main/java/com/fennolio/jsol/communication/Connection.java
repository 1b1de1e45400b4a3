package com.fennolio.jsol.communication;

import com.fennolio.jsol.Emulator.Term;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * There is one per session tab. JSOLApp's implementation returns the SOL streams and leaves
 * requestResize and close empty.
 */
public interface Connection {
	
	/**
	 * Gets the SOL input stream.
	 * 
	 * @return InputStream SOL input stream.
	 */
	public abstract InputStream getInputStream();

	/**
	 * Gets the SOL output stream.
	 * 
	 * @return OutputStream SOL output stream.
	 */
	public abstract OutputStream getOutputStream();

	/**
	 * Requests size change of the given {@link Term}.
	 * 
	 * @param term
	 *            The term, that requests this change.
	 */
	public abstract void requestResize(final Term term);

	/**
	 * Closes this connection.
	 */
	public abstract void close();

}
