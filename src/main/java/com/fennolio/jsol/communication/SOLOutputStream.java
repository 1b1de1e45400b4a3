package com.fennolio.jsol.communication;

import com.fennolio.jsol.IPMI.IPMISession;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SOLOutputStream extends OutputStream {
	// SOL packet output stream.
	
	ByteBuffer buf; //Send packet buffer.
	byte[] SOLSendData = new byte[0];//Byte array data to send through SOL. 
	private IPMISession m_IPMISession;

	/**
	 * SOL output stream constructor.
	 *  
	 * @param buf Send packet buffer.
	 * @param iPMISession IPMI session object.
	 */
	public SOLOutputStream(ByteBuffer buf, IPMISession iPMISession) {
		super();
		this.buf = buf;
		m_IPMISession = iPMISession;
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) {
		// Single bytes only accumulate in buf. They are sent with the next array write.
		buf.put((byte)b); //Put byte in to send buffer.
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public synchronized void write(byte[] b, int Offset, int Length) {
		buf.put(b, Offset, Length); //put bytes into send buffer.
		// Flip, read, then clear: everything buffered, including earlier single-byte writes, goes
		// out as one SOL payload.
		buf.flip();
		SOLSendData = new byte[buf.limit()];
		buf.get(SOLSendData); //get data from send buffer.
		buf.clear(); //clear send buffer.
		
//		Send byte array SOLSendData.
		m_IPMISession.getSOL().sendSOLData(SOLSendData); 
	}
}
