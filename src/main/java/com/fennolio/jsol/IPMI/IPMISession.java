/*
 * Holds every object of one RMCP+ connection and drives it through request-reply exchanges. The
 * constructor runs the handshake: channel capabilities, Open Session, RAKP 1 and 3, and the
 * privilege level. activateSOL configures and starts Serial over LAN along with a keepalive
 * thread, and closeSession ends the session. Every exchange goes through sendPacket, which
 * encrypts once the status flag says so, waits for one reply and passes it to PacketParse. The
 * RAKP 2 and 4 parsers are created only as their replies arrive, and they supply the keys that
 * processEncryption uses.
 */
package com.fennolio.jsol.IPMI;

import com.fennolio.jsol.IPMI.IPMIConfStatus.IpmiCommand;
import com.fennolio.jsol.IPMI.IPMIConfStatus.IpmiNetfun;
import com.fennolio.jsol.IPMI.IPMIConfStatus.PayloadType;
import com.fennolio.jsol.IPMI.command.ChanAuthCap;
import com.fennolio.jsol.IPMI.command.IPMIMessage;
import com.fennolio.jsol.IPMI.command.RAKPMessage1;
import com.fennolio.jsol.IPMI.command.RAKPMessage2;
import com.fennolio.jsol.IPMI.command.RAKPMessage3;
import com.fennolio.jsol.IPMI.command.RAKPMessage4;
import com.fennolio.jsol.IPMI.command.RMCPPOpenSess;
import com.fennolio.jsol.JSOL;
import com.fennolio.jsol.common.Util;
import com.fennolio.jsol.communication.UDPCommunication;

public class IPMISession {
	
	//private variable 
	private IPMIConfStatus m_IPMIConfStatus;
	private UDPCommunication m_UDPCommunication;
	private IPMIPacketGenerator m_IPMIPacketGenerator;
	private PacketParse m_PacketParse;
	private IPMIMessage m_IPMIMessage;
	private CipherSuite m_CipherSuite;
	private SOL m_SOL;
	private Thread m_KeepSessionAlive;
	private ChanAuthCap m_ChanAuthCap;
	private RMCPPOpenSess m_RMCPPOpenSess;
	private RAKPMessage1 m_RAKPMessage1;
	private RAKPMessage2 m_RAKPMessage2;
	private RAKPMessage3 m_RAKPMessage3;
	private RAKPMessage4 m_RAKPMessage4;
	
	private byte[] sendPacketData;
	private byte[] receivePacketData;
	
	public IPMISession(String hostName, short UDPPort,String username,String password,int baudRate , int nonVolatileBaudRate){
		
		m_IPMIConfStatus = new IPMIConfStatus(hostName, UDPPort, username, password,baudRate, nonVolatileBaudRate);		
		// Each helper is given this session and reaches the others through its getters, so all of
		// them are built before the handshake runs.
		m_UDPCommunication = new UDPCommunication(this);
		m_IPMIPacketGenerator = new IPMIPacketGenerator(this);
		m_PacketParse = new PacketParse(this);	
		m_IPMIMessage = new IPMIMessage(this);
		m_CipherSuite = new CipherSuite();
		m_SOL = new SOL(this);
		// The thread is only created here, and activateSOL starts it. A Thread can be started
		// once, so a second successful activateSOL call throws IllegalThreadStateException.
		m_KeepSessionAlive = new Thread(new KeepSessionAlive(this));
		m_ChanAuthCap = new ChanAuthCap();
		m_RMCPPOpenSess = new RMCPPOpenSess(this);		
		m_RAKPMessage1 = new RAKPMessage1(this);
		m_RAKPMessage3 = new RAKPMessage3(this);
		
		// A failed handshake is ignored here; the object is still built, its status tells why, and
		// activateSOL stops on it.
		createNewSession();
		
	}
		
	/**
	 * Each step needs a parsed reply before the next one is sent, since the packet generator reads
	 * the session ID from the Open Session parser. The first failure returns false and leaves the
	 * remaining steps unsent.
	 */
	public boolean createNewSession()
	{

		sendPacketData = m_ChanAuthCap.getSendPacket();
		if( !sendPacket(sendPacketData) )
			return false;
		
		if(m_ChanAuthCap.getIpmiVerSupport() < 2) {
			System.out.println("Support IPMI v2.0 Only");
			return false;
		}
		
		sendPacketData = m_RMCPPOpenSess.getSendPacket(m_CipherSuite);
		if( !sendPacket(sendPacketData) )
			return false; 
		
		sendPacketData = m_RAKPMessage1.getSendPacket();
		if( !sendPacket(sendPacketData) )
			return false;
		
		sendPacketData = m_RAKPMessage3.getSendPacket();
		if( !sendPacket(sendPacketData) )
			return false;
		
		// Set Session Privilege Level to Administrator
		sendPacketData = m_IPMIPacketGenerator.getPacket(PayloadType.IPMI, IpmiNetfun.APPLICATION,
											IpmiCommand.SET_SESSION_PRIVILEGE_LEVEL, new byte[]{0x04});
		if( !sendPacket(sendPacketData) )
			return false;
		
		return true;
	}
	
	/**
	 * Sends one packet and blocks for one reply. It returns true only if a reply arrived and
	 * PacketParse accepted it, so false covers both no reply and a rejected reply.
	 */
	public boolean sendPacket(byte[] sendPacketData)
	{			
		if( m_IPMIConfStatus.getEncrypted() )
			m_UDPCommunication.sendUDPPacket(processEncryption(sendPacketData));
		else
			m_UDPCommunication.sendUDPPacket(sendPacketData);
		
		receivePacketData = m_UDPCommunication.getRecvPacket();
		
		if( receivePacketData.length == 0 )	//receive packet fail
			return false;
		
		if( !m_PacketParse.parseReceivePacket(receivePacketData) )
			return false;
		
		return true;
	}
	
	/**
	 * Encryption runs before integrity so the HMAC covers the encrypted payload. A suite with
	 * neither algorithm returns the packet unchanged.
	 */
	public byte[] processEncryption(byte[] sendPacketData)
	{
		switch(m_CipherSuite.getConfidentialityAlgorithm())
		{
			case CipherSuite.CONFIDENTIALITY_ALGORITHM_AES_CBC_128 :	
				// The first 16 bytes (RMCP header plus session header) stay in clear, and
				// everything after them is the payload to encrypt.
				byte[] sessionHeader = new byte[16];
				System.arraycopy( sendPacketData, 0, sessionHeader, 0, sessionHeader.length );
				
				// The padding is 16 minus the payload length mod 16, so always 1 to 16 bytes. A
				// 20-byte payload gets 12 and becomes 32 bytes, and a 16-byte payload gets a full
				// 16.
				byte[] sendData = new byte[ sendPacketData.length - sessionHeader.length + (16-(sendPacketData.length - sessionHeader.length)%16) ];

				System.arraycopy( sendPacketData, 16, sendData, 0, sendPacketData.length - sessionHeader.length );
				int counter = 1;
				// Filler bytes count up from 1. For the 20-byte payload these are bytes 1 to 11,
				// and the final byte is 11.
				for(int i=sendPacketData.length - 16 ; i < sendData.length - 1; i++)
					sendData[i] = (byte) counter++;
				sendData[sendData.length-1] = (byte) (counter - 1);	//the last byte holds the pad length
				
				byte[] iv = Util.random16ByteArray();
				byte[] aesKey = new byte[16];
				// The key is the first 16 bytes of K2 from the latest RAKP 2 parser, so RAKP 2
				// must have been received before any encrypted send.
				System.arraycopy( m_RAKPMessage2.getK2(), 0, aesKey, 0, aesKey.length );
				sendData = CipherSuite.AES_CBC_128(iv,aesKey,sendData);
				
				// Bit 7 of the payload-type byte marks the payload as encrypted. The new length
				// (IV plus ciphertext, e.g. 16 + 32 = 48) is written low byte first.
				sessionHeader[5] = (byte) ( sessionHeader[5] | 1<<7 );
				sessionHeader[14] = (byte) (iv.length + sendData.length );
				sessionHeader[15] = (byte) ( (iv.length + sendData.length) >> 8);
				sendPacketData = Util.combineByteArray(sessionHeader,iv,sendData,new byte[]{(byte)0xff,(byte)0xff,0x02,0x07});
		}
		
		switch(m_CipherSuite.getIntegrityAlgorithm())
		{
			case CipherSuite.INTEGRITY_ALGORITHM_HMAC_SHA1_96 :
				byte[] sessionHeader = new byte[4];
				System.arraycopy( sendPacketData, 0, sessionHeader, 0, sessionHeader.length );
				// Bit 6 marks the packet as authenticated. It is set before the copy so the signed
				// bytes include it, and on the unencrypted path this writes into the caller's
				// array.
				sendPacketData[5] = (byte) ( sendPacketData[5] | ( 1 << 6 ) );
				byte[] computeData = new byte[sendPacketData.length-sessionHeader.length];	//hmac-sha1-96 computing data region
				System.arraycopy( sendPacketData, 4, computeData, 0, sendPacketData.length-sessionHeader.length );
				// The HMAC, keyed with K1, covers everything after the 4-byte RMCP header and is
				// appended to the packet.
				sendPacketData = Util.combineByteArray(sendPacketData,CipherSuite.HMAC_SHA1_96(m_RAKPMessage2.getK1(),computeData));
		}
		
		return sendPacketData;
	}
	
	public boolean activateSOL()
	{
		// Encryption is turned on only after RAKP 4, so without it the handshake did not complete
		// and its status stays for getErrorString.
		if( !m_IPMIConfStatus.getEncrypted() )
			return false;
		// When JSOL.isCMMsupport is 1 the baud-rate setup is skipped. Otherwise any failure there
		// stops activation.
		if(JSOL.isCMMsupport != 1 && !setSOLBaudRate()) {
			return false;
		}

		sendPacketData = m_IPMIPacketGenerator.getPacket(PayloadType.IPMI,IpmiNetfun.APPLICATION,
										IpmiCommand.ACTIVATE_PAYLOAD, new byte[]{0x01, 0x01,(byte)0xc6,0x00,0x00,0x00});
		
		if( !sendPacket(sendPacketData) )
			return false;

		// The status changes and the keepalive starts only after the BMC accepts Activate Payload.
		m_IPMIConfStatus.setSessionStatus(IPMIConfStatus.USER_DEFINED,IPMIConfStatus.SOL_RUNNING);
		m_KeepSessionAlive.start();		
		
		return true;
	}
	
	public boolean setSOLBaudRate()
	{
		byte solBaudRate = SOL.getBaudRate(m_IPMIConfStatus.getBaudRate());
		// Each parameter write (netFn 0x0C, command 0x21, parameter byte 0x0E) is wrapped in
		// set-in-progress writes, 0x01 (set in progress) before and 0x02 (commit write) after.
		sendPacketData =m_IPMIPacketGenerator.getPacket(  PayloadType.IPMI ,IpmiNetfun.TRANSPORT,IpmiCommand.SET_SOL_CONFIGURATION,new byte[]{0x0e,0x00,0x01});
		if( !sendPacket(sendPacketData) )
			return false;
		
		// This writes the rate from getBaudRate. Any failure in this method returns at once, so
		// the later writes, including the commit, are never sent.
		sendPacketData = m_IPMIPacketGenerator.getPacket(  PayloadType.IPMI ,IpmiNetfun.TRANSPORT,IpmiCommand.SET_SOL_CONFIGURATION,new byte[]{0x0e,0x06,solBaudRate});
		if( !sendPacket(sendPacketData) )
			return false;
		
		sendPacketData =m_IPMIPacketGenerator.getPacket(  PayloadType.IPMI ,IpmiNetfun.TRANSPORT,IpmiCommand.SET_SOL_CONFIGURATION,new byte[]{0x0e,0x00,0x02});
		if( !sendPacket(sendPacketData) )
			return false;
		
		byte solNvBaudRate = SOL.getBaudRate(m_IPMIConfStatus.getNonVolatileBaudRate());
		sendPacketData =m_IPMIPacketGenerator.getPacket(  PayloadType.IPMI ,IpmiNetfun.TRANSPORT,IpmiCommand.SET_SOL_CONFIGURATION,new byte[]{0x0e,0x00,0x01});
		if( !sendPacket(sendPacketData) )
			return false;
		
		sendPacketData =m_IPMIPacketGenerator.getPacket(  PayloadType.IPMI ,IpmiNetfun.TRANSPORT,IpmiCommand.SET_SOL_CONFIGURATION,new byte[]{0x0e,0x05,solNvBaudRate});
		if( !sendPacket(sendPacketData) )
			return false;
		
		sendPacketData =m_IPMIPacketGenerator.getPacket(  PayloadType.IPMI ,IpmiNetfun.TRANSPORT,IpmiCommand.SET_SOL_CONFIGURATION,new byte[]{0x0e,0x00,0x02});
		if( !sendPacket(sendPacketData) )
			return false;
		
		return true;
	}
	
	public boolean closeSession()
	{
		if( m_IPMIConfStatus.isSOLActivated() )
		{
			// The connection is re-established before Deactivate Payload, and that command must
			// succeed before Close Session is sent. SOL counts as stopped from here, so a BMC that
			// no longer answers is given up on after the receive timeout.
			m_UDPCommunication.reConnect();
			m_IPMIConfStatus.setSessionStatus(IPMIConfStatus.NO_ERRORS);
			sendPacketData = m_IPMIPacketGenerator.getPacket(PayloadType.IPMI, IpmiNetfun.APPLICATION,
											IpmiCommand.DEACTIVATE_PAYLOAD,new byte[]{(byte)0x01, (byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00} );					
			if( !sendPacket(sendPacketData) )
			{
				m_UDPCommunication.getDatagramSocket().close();
				return false;
			}
		}
		m_IPMIConfStatus.setSessionStatus(IPMIConfStatus.NO_ERRORS);
		sendPacketData = m_IPMIPacketGenerator.getPacket(  PayloadType.IPMI ,IpmiNetfun.APPLICATION,
											IpmiCommand.CLOSE_SESSION, m_RMCPPOpenSess.getManSysSessID());
		if( !sendPacket(sendPacketData) )
		{
			m_UDPCommunication.getDatagramSocket().close();
			return false;
		}
		
		// The socket is closed on every way out of this method, whether it succeeds or fails.
		m_UDPCommunication.getDatagramSocket().close();
		
		System.out.println("Close Session Successful.");
		
		return true;
	}	
	
	//=====Required Getter=====//
	public UDPCommunication getUDPCommunication(){
		return m_UDPCommunication;
	}
	
	public PacketParse getPacketParse(){
		return m_PacketParse;	
	}
	
	public CipherSuite getCipherSuite(){
		return m_CipherSuite;	
	}
	
	public IPMIMessage getIPMIMessage(){
		return m_IPMIMessage;	
	}	
	
	public SOL getSOL(){
		return m_SOL;	
	}
	
	public ChanAuthCap getChanAuthCap(){
		return m_ChanAuthCap;	
	}
	
	public RMCPPOpenSess getRMCPPOpenSess(){
		return m_RMCPPOpenSess;	
	}
	
	public RAKPMessage1 getRAKPMessage1(){
		return m_RAKPMessage1;	
	}
	
	public RAKPMessage2 getRAKPMessage2(){
		return m_RAKPMessage2;	
	}
	
	/**
	 * IPMIDataParseSelect sets this each time a RAKP 2 reply arrives, and it stays null until
	 * then.
	 */
	public void setRAKPMessage2(RAKPMessage2 recvData){
		m_RAKPMessage2 = recvData;
	}	
	
	public RAKPMessage4 getRAKPMessage4(){
		return m_RAKPMessage4;	
	}
	
	public void setRAKPMessage4(RAKPMessage4 recvData){
		m_RAKPMessage4 = recvData;
	}	

	
	public IPMIConfStatus getIPMIConfStatus(){
		return m_IPMIConfStatus;
	}
	
	public IPMIPacketGenerator getIPMIPacketGenerator(){
		return m_IPMIPacketGenerator;
	}
			
}
