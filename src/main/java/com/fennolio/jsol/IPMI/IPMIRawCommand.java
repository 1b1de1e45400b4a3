/*
 * Runs one IPMI command on a fresh session and returns the response data as a string. The session
 * constructor performs the handshake. The command is then sent and its reply data read, after
 * which Close Session is sent and the socket closed. An empty string comes back if the command
 * gets no valid reply.
 */
package com.fennolio.jsol.IPMI;

import com.fennolio.jsol.IPMI.IPMIConfStatus.IpmiCommand;
import com.fennolio.jsol.IPMI.IPMIConfStatus.IpmiNetfun;
import com.fennolio.jsol.IPMI.IPMIConfStatus.PayloadType;

public class IPMIRawCommand {
	
	private byte[] sendPacketData;
	private short UDPPort = 623;
	private String rsData_IPMIMessage = "";
	
	public String Java_SendIPMIRawCommand (String hostName, String username,
			String password, int baudRate, int nonVolatileBaudRate, byte netFn, byte cmd, byte...data)
	{		
		IPMISession m_IPMISession = new IPMISession(hostName, UDPPort, username, password, baudRate, nonVolatileBaudRate);
		sendPacketData = m_IPMISession.getIPMIPacketGenerator().getPacket( PayloadType.IPMI, netFn, cmd, data);
		if ( !m_IPMISession.sendPacket(sendPacketData) )
		{
			m_IPMISession.getUDPCommunication().getDatagramSocket().close();
			return "";
		}		
		rsData_IPMIMessage = m_IPMISession.getIPMIMessage().getRsData();
		
		sendPacketData = m_IPMISession.getIPMIPacketGenerator().getPacket(PayloadType.IPMI,IpmiNetfun.APPLICATION, IpmiCommand.CLOSE_SESSION, m_IPMISession.getRMCPPOpenSess().getManSysSessID());	
		
		// The Close Session result is not checked, and the command's reply is returned either way.
		m_IPMISession.sendPacket(sendPacketData);
		
		m_IPMISession.getUDPCommunication().getDatagramSocket().close();
		
		return rsData_IPMIMessage;
	}

}
