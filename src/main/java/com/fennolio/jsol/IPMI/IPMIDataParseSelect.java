/*
 * Picks the object that parses a received IPMI payload. A v1.5 reply always goes to the session's
 * Channel Authentication Capabilities parser, and a v2.0 reply is routed by its payload-type byte
 * to the message, SOL, Open Session or RAKP parser.
 */
package com.fennolio.jsol.IPMI;

import com.fennolio.jsol.IPMI.IPMIConfStatus.PayloadType;
import com.fennolio.jsol.IPMI.command.RAKPMessage2;
import com.fennolio.jsol.IPMI.command.RAKPMessage4;

public class IPMIDataParseSelect {
	
	private static IPMIDataParseSelect m_IPMIDataParseSelect = new IPMIDataParseSelect();
	
	public static IIPMIDataParse v15DataParseSel (IPMISession m_IPMISession)
	{
		return m_IPMISession.getChanAuthCap();
	}
	
	public static IIPMIDataParse v2DataParseSel (byte payloadType, IPMISession m_IPMISession)
	{		
		// Each group of four shares its low bits (0x00 IPMI message, 0x01 SOL) and differs only in
		// bits 7 and 6, the flags processEncryption sets on outgoing packets.
		switch(payloadType)
		{
			case (byte) 0x80 :
			case (byte) 0xC0 :
			case (byte) 0x40 :
			case (byte) 0x00 :
				return m_IPMISession.getIPMIMessage();
			case (byte) 0x81 :
			case (byte) 0xC1 :
			case (byte) 0x41 :
			case (byte) 0x01 :
				return m_IPMISession.getSOL();
			case PayloadType.RMCPP_OPEN_SESSION_RESPONSE :
				return m_IPMISession.getRMCPPOpenSess();
			case PayloadType.RAKP_MESSAGE_2 :
				// A fresh parser is stored in the session for each RAKP reply, so later key reads
				// use the latest one.
				m_IPMISession.setRAKPMessage2(new RAKPMessage2(m_IPMISession));
				return m_IPMISession.getRAKPMessage2();
			case PayloadType.RAKP_MESSAGE_4 :
				m_IPMISession.setRAKPMessage4(new RAKPMessage4(m_IPMISession));
				return m_IPMISession.getRAKPMessage4();
		}	
		// unknown payload type: nothing can parse it
		return new IIPMIDataParse() {
			@Override
			public boolean IPMIDataParse(byte[] recvData) {
				return false;
			}
		};
	}
	
	public static IPMIDataParseSelect getInstance()
	{
		return m_IPMIDataParseSelect;
	}
}
