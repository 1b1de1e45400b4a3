package com.fennolio.jsol.communication;

import com.fennolio.jsol.IPMI.IPMISession;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class SOLInputStream extends InputStream {
	// SOL packet input stream.

	private byte[] recvPacket;		
	private ByteBuffer buf; 	//Receive packet buffer.
	private IPMISession m_IPMISession;

	/**
	 * SOL input stream constructor.
	 * 
	 * @param buf Receive packet buffer.
	 * @param iPMISession IPMI session object.
	 */
	public SOLInputStream(ByteBuffer buf, IPMISession iPMISession) {
		super();
		this.buf = buf;
		m_IPMISession = iPMISession;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public synchronized int read() {
		// buf's position counts the received bytes, as in read(byte[], int, int).
		if (buf.position() == 0)
			return -1;
		buf.flip();
		int b = buf.get() & 0xff;
		buf.compact();
		return b;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] Buffer, int Offset, int Length){
		// Loops until buf's position moves off zero or SOL is deactivated. Each pass receives one
		// UDP packet and hands it to the parser.
		while( buf.position() == 0 && m_IPMISession.getIPMIConfStatus().isSOLActivated()) {
			// Receive SOL Packet from BMC and parse it.
			m_IPMISession.getPacketParse().parseReceivePacket(m_IPMISession.getUDPCommunication().getRecvPacket()); 
		}
		// SOL was deactivated with nothing received: the end of the stream.
		if (buf.position() == 0)
			return -1;

		// If the length of given buffer is greater than received packet length,
		// then copies all received bytes to given buffer.
			if(Length > buf.position() ) {
				// Here buf's position counts the received bytes. All of them are copied from index
				// 0, then buf is cleared for the next packet.
				Length = buf.position();
				buf.position(0);

				buf.get(Buffer, Offset, Length);
				buf.clear();
			}else { // If the length of given buffer is less than received packet length
				// The first Length received bytes are copied, and the rest move to the front.
				buf.flip();
				buf.get(Buffer, Offset, Length);
				buf.compact();
			}
		
		return Length;
	}
}
