package com.fennolio.jsol.IPMI.command;

import com.fennolio.jsol.IPMI.IIPMIDataParse;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

/**
 * <p>Get Channel Authentication Capabilities (netFn 0x06, command 0x38), sent outside a session
 * as an IPMI v1.5 packet to learn whether the BMC speaks IPMI v2.0.
 * </p>
 */
public class ChanAuthCap implements IIPMIDataParse {
	
	private byte completionCode = 0;
	private byte[] capabilities = new byte[0];
	
	/**
	 * Builds the whole packet: RMCP header, a v1.5 session header with no authentication, sequence
	 * number and session ID 0, then the IPMI message. The data asks channel 0x0E (this one) with
	 * bit 7 set for the IPMI v2.0 data, at Administrator privilege.
	 */
	public byte[] getSendPacket() {
		// RMCP header: version 6, a reserved byte, sequence 0xFF so no RMCP acknowledgement is
		// asked for, and class 7 for IPMI.
		byte[] rmcpHeader = new byte[] { (byte) 0x06, (byte) 0x00, (byte) 0xFF, (byte) 0x07 };
		// Authentication type 0, a sequence number and session ID of four zero bytes each, then
		// the message length: 3 header bytes, 5 body bytes and 1 checksum make 9.
		byte[] sessionHeader = new byte[] {
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x09
		};
		// The netFn sits in the upper six bits with LUN 0 below, so 0x06 becomes 0x18; the first
		// checksum covers only these two bytes.
		byte[] header = new byte[] { (byte) 0x20, (byte) (0x06 << 2), 0 };
		header[2] = Util.getCheckSum(new byte[] { header[0], header[1] });
		// The channel byte 0x8E is channel 0x0E with bit 7 set, and 0x04 asks for Administrator;
		// changing either changes what the reply describes.
		byte[] body = new byte[] { (byte) 0x81, (byte) 0x00, (byte) 0x38, (byte) 0x8E, (byte) 0x04 };
		
		if (Debug.out.getMode() == Debug.DEBUG) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SENDING A GET CHANNEL AUTHENTICATION CAPABILITIES REQUEST" + "\n");
			buffer.append("\tChannel\t\t\t: 0x0e (IPMI v2.0 data)" + "\n");
			buffer.append("\tPrivilege Level\t\t: Administrator" + "\n");
			buffer.append("\n");
			Util.showData(buffer);
		}
		
		// The second checksum covers the body only, from rqAddr through the data.
		return Util.combineByteArray(rmcpHeader, sessionHeader, header, body,
				new byte[] { Util.getCheckSum(body) });
	}
	
	/**
	 * Takes the IPMI message of the reply: rqAddr, netFn, checksum, rsAddr, rqSeq, command, then
	 * the completion code at byte 6 and the capabilities from byte 7 to the checksum.
	 */
	public boolean IPMIDataParse(byte[] data) {
		// The shortest reply is 6 header bytes, the completion code and the checksum; a shorter
		// one returns false and keeps the earlier fields.
		if (data.length < 8) {
			return false;
		}
		completionCode = data[6];
		// Length minus 8 drops the 7 leading bytes and the trailing checksum, so a 16-byte reply
		// gives 8 capability bytes.
		capabilities = new byte[data.length - 8];
		System.arraycopy(data, 7, capabilities, 0, capabilities.length);
		
		if (Debug.out.getMode() == Debug.DEBUG) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("GET CHANNEL AUTHENTICATION CAPABILITIES RESPONSE:" + "\n");
			buffer.append("\tCompletion Code\t\t: " + Util.byteToHexString(completionCode) + "\n");
			buffer.append("\tIPMI Version Support\t: " + getIpmiVerSupport() + "\n");
			buffer.append("\n");
			Util.showData(buffer);
		}
		
		// A failing code still stores the capabilities, but getIpmiVerSupport then reports 1.
		return completionCode == 0;
	}
	
	/**
	 * Returns 2 when the channel supports IPMI v2.0 connections (bit 1 of the extended
	 * capabilities, the fourth data byte), else 1.
	 */
	public int getIpmiVerSupport() {
		// With 0x03 in the fourth byte this returns 2; with 0x01 it returns 1.
		if (completionCode == 0 && capabilities.length > 3 && (capabilities[3] & 0x02) != 0) {
			return 2;
		}
		return 1;
	}
}
