/*
 * Parses raw IPMI packets received for a session and hands the payload to the handler that
 * IPMIDataParseSelect picks for it. The auth-type byte at offset 4 decides whether the packet is
 * read as IPMI v1.5 or v2.0 (RMCP+). Each path reads the session header fields at fixed offsets.
 * It compares them with the session's stored values and prints warnings on mismatch without
 * rejecting the packet. It then copies out the payload by its length field. On the v2.0 path, an
 * encrypted payload is first decrypted with AES-CBC-128 and its padding is stripped.
 */
package com.fennolio.jsol.IPMI;

import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

import java.util.Arrays;

public class PacketParse {
    private IPMISession m_IPMISession;
	
	public PacketParse( IPMISession session ) {
		this.m_IPMISession = session;
	}
	
	public boolean parseReceivePacket( byte[] receivePacket ) {
		// Offset 4 holds the session auth type; unknown types fall to the default branch and are
		// parsed as v1.5.
		switch( receivePacket[4] ) {
			case IPMIConfStatus.AuthType.RMCPP:
				// IPMI v20
				return IPMIv2DataParse( receivePacket );
			case IPMIConfStatus.AuthType.NONE:  
			case IPMIConfStatus.AuthType.MD5:  
			case IPMIConfStatus.AuthType.STRAIGHT_PASSWORD:
			default:
				// IPMI v15
				return IPMIv15DataParse( receivePacket );			
		}
	}
	
	/**
	 * The v1.5 header is the sequence number at 5..8 and the session ID at 9..12. A 16-byte auth
	 * code at 13..28 is present only when the auth type is not NONE. The one-byte length and the
	 * payload follow it.
	 */
	public boolean IPMIv15DataParse( byte[] receivePacket ) {
		byte[] requestDataBytes = new byte[0];
					
		// Mismatches here and below only print a warning; parsing continues regardless.
		if (! Arrays.equals( this.m_IPMISession.getIPMIConfStatus().getSessSeqNumOnly(), new byte[]{ receivePacket[5], receivePacket[6], receivePacket[7], receivePacket[8] } ) ) {
			System.out.println( "Session Sequence Number Warning!" );
		}
			 
		if (! Arrays.equals( this.m_IPMISession.getIPMIConfStatus().getIPMIV15Conf().getSessID(), new byte[]{ receivePacket[9], receivePacket[10], receivePacket[11], receivePacket[12] } ) ) {
			System.out.println( "v15 Session ID Warning!" );
		}
			
		if ( receivePacket[4] != IPMIConfStatus.AuthType.NONE) {
			if (!Arrays.equals( this.m_IPMISession.getIPMIConfStatus().getIPMIV15Conf().getMsgAuthCode(),  new byte[]{ receivePacket[13], receivePacket[14], receivePacket[15], receivePacket[16], receivePacket[17], receivePacket[18], receivePacket[19], receivePacket[20], receivePacket[21], receivePacket[22], receivePacket[23], receivePacket[24], receivePacket[25], receivePacket[26] ,receivePacket[27], receivePacket[28] })) {
				System.out.println( "v15 Msg Auth Code Warning!" );
			}
			
			// The hex text of byte 29 parsed in base 16 gives the payload length, and the payload
			// starts at 30. The copy throws if the packet is shorter than 30 + leng.
			int leng = Integer.parseInt(Util.util.byteToHexString(receivePacket[29]), 16);
			requestDataBytes = new byte[ leng ];
			System.arraycopy(receivePacket, 30, requestDataBytes, 0, leng);
		}
		else {
			// With no auth code the length sits at 13 and the payload starts at 14.
			int leng = Integer.parseInt(Util.util.byteToHexString(receivePacket[13]), 16);
			requestDataBytes = new byte[ leng ];
			System.arraycopy(receivePacket, 14, requestDataBytes, 0, leng);
		}

		if( Debug.out.getMode() == Debug.DEBUG ) {
			StringBuffer strInfo = new StringBuffer();
			strInfo.append("IPMI Response Session Header:\n");
			strInfo.append("\tAuthtype\t\t: " + IPMIConfStatus.AuthType.getAuthTypeString( receivePacket[4] ) + "\n" );
			strInfo.append("\tPayload type\t\t: " + IPMIConfStatus.PayloadType.getPayloadTypeString( receivePacket[5] ) + "\n" );
			strInfo.append("\tSequence\t\t: 0x" + Util.util.bytesToHexString( new byte[]{ receivePacket[5], receivePacket[6], receivePacket[7], receivePacket[8] } ) + "\n" );
			strInfo.append("\tSession ID\t\t: 0x" + Util.util.bytesToHexString( new byte[]{ receivePacket[9], receivePacket[10], receivePacket[11], receivePacket[12] } ) + "\n" );
			
			// Recomputes the same length as above, only for the debug dump.
			int leng = 0;
			if ( receivePacket[4] != IPMIConfStatus.AuthType.NONE) {
				leng = Integer.parseInt(Util.util.byteToHexString(receivePacket[29]), 16);			
			}
			else {
				leng = Integer.parseInt(Util.util.byteToHexString(receivePacket[13]), 16);
			}
			strInfo.append("\tIPMI Msg/Payload Length\t: " + leng + "\n" );
			Util.util.showData( strInfo );
		}
		
		// The selected v1.5 handler parses the payload, and its result is this method's result.
		return IPMIDataParseSelect.getInstance().v15DataParseSel( m_IPMISession ).IPMIDataParse( requestDataBytes );				
	}
	
	/**
	 * The v2.0 header layout depends on the payload type. OEM-explicit packets carry a 4-byte IANA
	 * and a 2-byte payload ID before the session ID, which shifts every later field by 6 bytes.
	 */
	public boolean IPMIv2DataParse( byte[] receivePacket ) {
		byte packetPayloadType = receivePacket[5];
		byte[] sessionID = new byte[0];
		byte[] sessionSeqNum = new byte[0];
		byte[] oemIANA = new byte[0];
		byte[] oemPayloadID = new byte[0];
		byte[] requestDataBytes = new byte[0];
		
		if( packetPayloadType ==  IPMIConfStatus.PayloadType.OEM_EXPLICIT  ) {			
			oemIANA = new byte[] {receivePacket[6], receivePacket[7], receivePacket[8], receivePacket[9]};
			oemPayloadID = new byte[] {receivePacket[10], receivePacket[11]};
			sessionID = new byte[] {receivePacket[12], receivePacket[13], receivePacket[14], receivePacket[15]};
			sessionSeqNum = new byte[] {receivePacket[16], receivePacket[17], receivePacket[18], receivePacket[19]};
			// The two-byte length is little-endian: byte 21's hex text is placed first. For
			// example, byte 20 = 0x20 and byte 21 = 0x01 give "0120", which is 288.
			int leng = Integer.parseInt( Util.util.byteToHexString(receivePacket[21]) + Util.util.byteToHexString( receivePacket[20] ), 16);		
			requestDataBytes = new byte[ leng ];
			System.arraycopy(receivePacket, 22, requestDataBytes, 0, leng);
		}
		else {
			sessionID = new byte[] {receivePacket[6], receivePacket[7], receivePacket[8], receivePacket[9]};
			sessionSeqNum = new byte[] {receivePacket[10], receivePacket[11], receivePacket[12], receivePacket[13]};
			int leng = Integer.parseInt(Util.util.byteToHexString(receivePacket[15]) + Util.util.byteToHexString(receivePacket[14]), 16);	
			requestDataBytes = new byte[ leng ];
			System.arraycopy(receivePacket, 16, requestDataBytes, 0, leng);
		}
		
		// Masking with 0x3f drops the encrypted (0x80) and authenticated (0x40) flag bits. This
		// lets an encrypted IPMI or SOL packet still match its plain type.
		if(( (packetPayloadType & 0x3f) == IPMIConfStatus.PayloadType.IPMI)  | ((packetPayloadType & 0x3f) == IPMIConfStatus.PayloadType.SOL )) {		
			if( Debug.out.getMode() == Debug.DEBUG ) {
				StringBuffer strInfo = new StringBuffer();
				strInfo.append("Received IPMI v2.0 RMCPP Console Session ID : ");
				for(int i=0 ; i<sessionID.length ; i++)
					strInfo.append(Util.util.byteToHexString(sessionID[i]) + " ");
				strInfo.append("\n");
				strInfo.append("Client IPMI v2.0 RMCPP Console Session ID : ");
				byte[] session = this.m_IPMISession.getRMCPPOpenSess().getRemoteConsSessID();
				for(int i=0 ; i<session.length ; i++)
					strInfo.append(Util.util.byteToHexString(session[i]) + " ");				
				strInfo.append("\n");
				Util.util.showData( strInfo );					
			}
			
			// A session ID mismatch is reported only in debug mode and does not stop parsing.
			if( !Arrays.equals( m_IPMISession.getRMCPPOpenSess().getRemoteConsSessID(), sessionID ) ) {
				if( Debug.out.getMode() == Debug.DEBUG ) {
					System.out.println( "IPMIV2 RMCPP Session ID Warning!" );
				}
			}
				
			if( Debug.out.getMode() == Debug.DEBUG ) {				
				StringBuffer strInfo = new StringBuffer();
				strInfo.append("\n");
				strInfo.append("Received IPMI v2.0 RMCPP Session Sequence Number : ");
				for(int i=0 ; i<sessionSeqNum.length ; i++)
					strInfo.append( Util.util.byteToHexString(sessionSeqNum[i]) + " ");
				strInfo.append("\n");
				strInfo.append("Client IPMI v2.0 RMCPP Session Sequence Number : ");
				byte[] seq = Util.util.reverseByteArray( m_IPMISession.getIPMIConfStatus().getSessSeqNumOnly() );
				for(int i=0 ; i<seq.length ; i++)
					strInfo.append( Util.util.byteToHexString(seq[i]) + " ");
				strInfo.append("\n");
				Util.util.showData( strInfo );
			}			
			
			// The locally stored sequence number is kept in the reverse byte order of the wire
			// field, so it is reversed before comparing.
			if( !Arrays.equals( Util.util.reverseByteArray( m_IPMISession.getIPMIConfStatus().getSessSeqNumOnly() ), sessionSeqNum ) ) {
				if( Debug.out.getMode() == Debug.DEBUG ) {
					System.out.println( "Session Sequence Number Warning!" );
				}
			}			
		}
		
		// The payload is decrypted only when bit 7 is set and the session uses AES-CBC-128. Other
		// algorithms leave the bytes as received.
		if ((packetPayloadType & 0x80) == 0x80 ) {//Payload is encrypted
			switch ( this.m_IPMISession.getCipherSuite().getConfidentialityAlgorithm() ) {
				case CipherSuite.CONFIDENTIALITY_ALGORITHM_AES_CBC_128 :
					byte[] IV = new byte[16];
					// The first 16 payload bytes are the IV and the rest is ciphertext. The key is
					// the first 16 bytes of K2 from RAKP message 2.
					System.arraycopy( requestDataBytes, 0, IV, 0, IV.length );					
					byte[] encryptedPayOfIPMIv2MsgData = new byte[requestDataBytes.length - IV.length];
					System.arraycopy( requestDataBytes, 16, encryptedPayOfIPMIv2MsgData, 0, requestDataBytes.length - IV.length );
					byte[] K2 = new byte[16];
					System.arraycopy(this.m_IPMISession.getRAKPMessage2().getK2(), 0, K2, 0, 16);
										
					byte[] aesPacket = CipherSuite.AES_CBC_128_Decryption( IV, K2, encryptedPayOfIPMIv2MsgData );
					// An empty decryption result is treated as failure, and the packet is dropped.
					if( aesPacket.length == 0 )
						return false;
					// The last decrypted byte is the pad length, so the pad and that byte are cut
					// off. For example, 32 bytes ending in 3 keep 32 - 3 - 1 = 28 bytes.
					int aesPacketLen = aesPacket[ aesPacket.length - 1 ];
					requestDataBytes = new byte[ aesPacket.length - aesPacketLen - 1];
					System.arraycopy(aesPacket, 0, requestDataBytes, 0, requestDataBytes.length);											
					break;
				default:
					break;
			}
		}

		// The full payload-type byte, flags included, is passed to select the handler.
		return IPMIDataParseSelect.getInstance().v2DataParseSel( packetPayloadType, this.m_IPMISession ).IPMIDataParse(requestDataBytes);
	}	
}
