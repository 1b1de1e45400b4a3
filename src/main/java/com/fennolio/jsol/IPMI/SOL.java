/*
 * Handles Serial-over-LAN payloads for one IPMI session. Incoming SOL packets that carry a nonzero
 * sequence number are acknowledged at once. Their character data is appended to a 1024-byte buffer
 * shared with the SOLInputStream. Outgoing data gets a 4-byte SOL header with a sequence number
 * that cycles 1..15. It is then built into a packet by the session's generator, encrypted, and
 * sent over UDP. The SOLOutputStream is built on its own 1024-byte buffer and the same session.
 */
package com.fennolio.jsol.IPMI;

import com.fennolio.jsol.IPMI.IPMIConfStatus.PayloadType;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;
import com.fennolio.jsol.communication.SOLInputStream;
import com.fennolio.jsol.communication.SOLOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SOL implements IIPMIDataParse {
	private ByteBuffer SOLOutBuf;
	private OutputStream m_SOLOS;
	
	private ByteBuffer m_SOLInBuf;
	private InputStream m_SOLIS;
	
	private IPMISession m_IPMISession;
	/**
	 * The next outgoing sequence number; it stays in 1..15 because 0 marks an ack-only packet.
	 */
	private byte SOLPacketSeq = 0x01;
	/**
	 * The sequence number of the last data packet sent, checked against the ack field of incoming
	 * ack-only packets.
	 */
	private byte SOLPacketAck = 0x00;
	private byte[] SOLPacketInfo;
	
	private byte SOLRecvPacketSeq;
	private int SOLRecvPacketLeng;
	
	
	public SOL( IPMISession session ) {
		this.m_IPMISession = session;
		//initialize SOL OutputStream
		SOLOutBuf = ByteBuffer.allocate(1024);		
		this.m_SOLOS = new SOLOutputStream( SOLOutBuf, session );
		
		m_SOLInBuf = ByteBuffer.allocate(1024);
		this.m_SOLIS = new SOLInputStream( m_SOLInBuf, session );
	}


	/**
	 * Parse SOL Data 
	 */	
	@Override
	public boolean IPMIDataParse( byte[] SOLData ) {		
		if( Debug.out.getMode() == Debug.DEBUG ) {
			StringBuffer solPacket	= new StringBuffer();
			solPacket.append("Received SOL Data (Decrypted) : \n");
			Util.util.showData( solPacket );
			Util.util.showPacketData(SOLData);
		}
		
		// The 4-byte SOL header is sequence, acked sequence, accepted count and status. A nonzero
		// first byte means the packet carries data.
		if( SOLData[0] != 0  ) { // sequence packet, which may also carry an ack
			SOLRecvPacketSeq = SOLData[0];
			// Every character after the header is reported as accepted. For example, a 10-byte
			// payload gives an ack of {0, seq, 6, 0}.
			SOLRecvPacketLeng = SOLData.length - 4;	
			sendSOLAck( new byte[]{0x00, this.SOLRecvPacketSeq, (byte)this.SOLRecvPacketLeng, 0x00} );
			// put throws BufferOverflowException if fewer bytes remain in the shared input buffer
			// than this packet carries.
			m_SOLInBuf.put(SOLData, 4, SOLRecvPacketLeng);
			
			if( Debug.out.getMode() == Debug.DEBUG ) {
				// The debug dump reads from 0 up to the write position, then restores that
				// position so later puts still append.
				byte[] bf_Str = new byte[this.m_SOLInBuf.position()];
				this.m_SOLInBuf.position(0);
				this.m_SOLInBuf.get( bf_Str );
				
				StringBuffer strOrgData = new StringBuffer();
				strOrgData.append("(STRING_DATA)Received SOL Data (Decrypted) : \n");
				strOrgData.append("*****************************************************************************\n");
				strOrgData.append(new String(bf_Str));
				strOrgData.append("\n***************************************************************************** \n");
				Util.util.showData( strOrgData );
				
				this.m_SOLInBuf.position( bf_Str.length );
			}
		}
		else if	( SOLData[1] == this.SOLPacketAck ) { // ack packet
			
		}
	

		return true;
	}	

	
	/**
	 * Wraps the given 4-byte ack header in a SOL payload, encrypts it and sends it. It always
	 * returns true.
	 */
	public boolean sendSOLAck( byte[] packetInfo ) {
		
		//generate packet
		byte[] completedPayload = this.m_IPMISession.getIPMIPacketGenerator().getPacket( PayloadType.SOL, (byte)0x00, (byte)0x00, packetInfo );

		if( Debug.out.getMode() == Debug.DEBUG ) {
			StringBuffer sbSOLAckData	= new StringBuffer();
			sbSOLAckData.append("\n");
			sbSOLAckData.append("SOL ACK Data :");
			Util.util.showData( sbSOLAckData );
			Util.util.showPacketData(packetInfo);
		}	
				
		//Encryption process
		byte[] sendPacket = this.m_IPMISession.processEncryption( completedPayload ); 

		//send packet
		this.m_IPMISession.getUDPCommunication().sendUDPPacket( sendPacket );	

		return true;
	}
	
	public boolean sendSOLData( byte[] packetInfo ) {
		// A data header has this packet's sequence number and zeros for the ack, count and status
		// fields.
		this.SOLPacketInfo = new byte[]{ this.SOLPacketSeq, (byte)0x00,  (byte)0x00, (byte)0x00 };
		this.SOLPacketAck = this.SOLPacketSeq;
		this.SOLPacketSeq ++;
		// After 15 the sequence wraps back to 1, never to 0.
		if( this.SOLPacketSeq >= 0x10 )
			this.SOLPacketSeq = 0x01;

		//combine SOL packet info & SOL payload
		byte[] SOLPacket = Util.util.combineByteArray( SOLPacketInfo, packetInfo );

		if( Debug.out.getMode() == Debug.DEBUG ) {
			StringBuffer sbSOLData	= new StringBuffer();
			sbSOLData.append("\n");
			sbSOLData.append("SOL Data :");
			Util.util.showData( sbSOLData );
			Util.util.showPacketData(SOLPacket);
		}
		
		//generate packet
		byte[] completedPayload = this.m_IPMISession.getIPMIPacketGenerator().getPacket( PayloadType.SOL, (byte)0x00, (byte)0x00, SOLPacket );

		//Encryption process
		byte[] sendPacket = this.m_IPMISession.processEncryption( completedPayload ); 

		//send packet
		this.m_IPMISession.getUDPCommunication().sendUDPPacket( sendPacket );	

		return true;
	}

	/**
	 * Maps a baud rate index to its IPMI baud rate code.
	 */	
	public static byte getBaudRate( int baudRate ) {
		// Indexes 0..4 map to distinct codes, and any other index gets the same code as 4.
		switch(  baudRate ) {
			case 0:
				return 0x06; 
			case 1:
				return 0x07; 
			case 2:
				return 0x08; 
			case 3:
				return 0x09; 
			case 4:
				return 0x0A; 
			default:
				return 0x0A; 
		}
	}
	
	/**
	 * Get the instance of an OutputStream.
	 * An OutputStream of the SOL .
	 */
	public OutputStream getSOLOutputStream() {
		return this.m_SOLOS;
	}
	
	/**
	 * Get the instance of an InputStream.
	 * An InputStream of the SOL .
	 */
	public InputStream getSOLInputStream() {
		return this.m_SOLIS;
	}
}
