package com.fennolio.jsol.IPMI.command;

import com.fennolio.jsol.IPMI.IIPMIDataParse;
import com.fennolio.jsol.IPMI.IPMIConfStatus;
import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

/**
 * <p>Reply to an IPMI command sent in the session (payload type 0). The completion code decides
 * the result; a failure of a session step is recorded under that step's category.
 * </p>
 */
public class IPMIMessage implements IIPMIDataParse {
	
	private IPMISession m_IPMISession;
	private String rsData = "";
	
	/**
	 * Set by every reply, and cleared by KeepSessionAlive after each interval; the keepalive's own
	 * replies arrive on the SOL reader's thread.
	 */
	private volatile boolean sessionAlive = false;
	
	public IPMIMessage(IPMISession session) {
		m_IPMISession = session;
	}
	
	/**
	 * Takes the IPMI message of the reply: rqAddr, netFn, checksum, rsAddr, rqSeq, command, the
	 * completion code at byte 6, the data, and the checksum last.
	 */
	public boolean IPMIDataParse(byte[] data) {
		// Set before the completion code is checked, so a failing reply still counts as a sign of
		// life.
		sessionAlive = true;
		byte command = data[5];
		byte completionCode = data[6];
		// Assumes at least 8 bytes: 7 leading bytes and the checksum, which is not copied.
		byte[] rsDataBytes = new byte[data.length - 8];
		System.arraycopy(data, 7, rsDataBytes, 0, rsDataBytes.length);
		// A reply with no data leaves an empty string; one data byte 0x20 gives "20".
		rsData = rsDataBytes.length == 0 ? "" : Util.bytesToHexString(rsDataBytes);
		
		if (Debug.out.getMode() == Debug.DEBUG) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("IPMI MESSAGE RESPONSE:" + "\n");
			buffer.append("\tCommand\t\t\t: 0x" + Util.byteToHexString(command) + "\n");
			buffer.append("\tCompletion Code\t\t: 0x" + Util.byteToHexString(completionCode) + "\n");
			buffer.append("\tData\t\t\t: " + rsData + "\n");
			buffer.append("\n");
			Util.showData(buffer);
		}
		
		if (completionCode != 0) {
			// Commands outside the session steps, such as raw commands, have no category and leave
			// the session status as it was, though the result is still false.
			byte category = getCategory(command);
			if (category != IPMIConfStatus.NO_ERRORS)
				m_IPMISession.getIPMIConfStatus().setSessionStatus(category, completionCode);
			return false;
		}
		
		// The Activate Payload reply carries the UDP port of the SOL payload, little-endian, after
		// 4 bytes of auxiliary data and the two payload sizes.
		if (command == IPMIConfStatus.IpmiCommand.ACTIVATE_PAYLOAD && rsDataBytes.length >= 10) {
			// Each byte is masked before the shift so a high byte cannot sign-extend; bytes 0x70,
			// 0x02 give 0x0270, port 624.
			m_IPMISession.getIPMIConfStatus().setSOLUDPPort(
				(short) ((rsDataBytes[8] & 0xff) | (rsDataBytes[9] & 0xff) << 8));
		}
		return true;
	}
	
	// the session step whose error table explains a failed command
	private static byte getCategory(byte command) {
		// Only these commands map to an error table; the order of the cases does not matter.
		switch (command) {
			case IPMIConfStatus.IpmiCommand.SET_SESSION_PRIVILEGE_LEVEL:
				return IPMIConfStatus.SET_SESSION_PRIVILEGE_LEVEL;
			case IPMIConfStatus.IpmiCommand.SET_SOL_CONFIGURATION:
				return IPMIConfStatus.SET_SOL_CONFIGURATION_PARAMETERS;
			case IPMIConfStatus.IpmiCommand.ACTIVATE_PAYLOAD:
				return IPMIConfStatus.ACTIVATE_PAYLOAD;
			case IPMIConfStatus.IpmiCommand.DEACTIVATE_PAYLOAD:
				return IPMIConfStatus.DEACTIVATE_PAYLOAD;
			case IPMIConfStatus.IpmiCommand.CLOSE_SESSION:
				return IPMIConfStatus.CLOSE_SESSION;
			default:
				return IPMIConfStatus.NO_ERRORS;
		}
	}
	
	/**
	 * The data of the latest reply, as hex.
	 */
	public String getRsData() {
		return rsData;
	}
	
	public boolean getSessionAlive() {
		return sessionAlive;
	}
	
	public void setSessionAlive(boolean alive) {
		sessionAlive = alive;
	}
}
