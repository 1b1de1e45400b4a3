/*
 * Builds outgoing RMCP+ packets for a session from a fixed 4-byte RMCP header, an IPMI v2.0
 * session header filled from the Open Session ID and sequence number, and then either an IPMI LAN
 * message or raw SOL data. getPacket is the only place that joins the three parts. Each inner
 * class has one instance for the generator's lifetime, so the request sequence counter keeps
 * counting across all packets.
 */
package com.fennolio.jsol.IPMI;

import com.fennolio.jsol.IPMI.IPMIConfStatus.PayloadType;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

/**
Generate packet which includes RMCP, IPMI Session Header, IPMI Message.
*/
public class IPMIPacketGenerator {
	
	private IPMISession m_IPMISession;

/* IPMI packet: RMCP header, IPMI session header, IPMI LAN message
   (rsAddr, netFn/rsLUN, checksum1, rqAddr, rqSeq/rqLUN, command, data, checksum2) */
	private RmcpHeader m_RmcpHeader;
	private IpmiSessionHeader m_IpmiSessionHeader;
	private IpmiLANMessage m_IpmiLANMessage;	
	
	public class RmcpHeader
	{
		private byte rmcpHeaderVersion  = (byte)0x06;
		private byte rmcpHeaderSeq   = (byte)0xFF;
		private byte rmcpHeaderClass = (byte)0x07;
		private byte[] rmcpHeader = {rmcpHeaderVersion,(byte) 0x00,rmcpHeaderSeq,rmcpHeaderClass};	
		
		public byte[] getRmcpHeader()
		{
			return rmcpHeader;				
		}
	}
	
	public class IpmiSessionHeader
	{
		private byte[] authType;			//v1.5 & v2.0
		private byte[] payloadType;			//v2.0
		private byte[] OEMIANA;				//v2.0	
		private byte[] OEMPayloadID;		//v2.0
		private byte[] ipmiv2rmcppSessionID;		//v2.0
		private byte[] sessionSeqNum;				//v1.5 & v2.0
		private byte[] ipmiv15SessionID;			//v1.5
		private byte[] msgAuth;				//v1.5
		private byte[] payloadLength;		//v2.0		
		
		/**
		 * Every field is reset first so nothing from an earlier call carries over. Only the IPMI
		 * and SOL types fill the fields, and the two differ only in the payload-type byte.
		 * processEncryption treats the RMCP header plus this header as 16 bytes, with the payload
		 * type at offset 5 and the length at offsets 14 and 15.
		 */
		public byte[] getIpmiSessionHeader(byte payloadType, byte payloadLength) {
			
			this.authType = null;
			this.payloadType = null;
			this.OEMIANA = null;
			this.OEMPayloadID = null;
			this.ipmiv2rmcppSessionID = null;
			this.sessionSeqNum = null;
			this.ipmiv15SessionID = null;
			this.msgAuth = null;
			this.payloadLength = null;
	
			switch(payloadType){
						
				case PayloadType.IPMI :
					this.authType = new byte[]{0x06};
					this.payloadType = new byte[]{0x00};
					this.ipmiv2rmcppSessionID = m_IPMISession.getRMCPPOpenSess().getManSysSessID();
					this.sessionSeqNum = Util.reverseByteArray(m_IPMISession.getIPMIConfStatus().getSessSeqNum());
					// The length goes low byte first with a zero high byte, so a payload must stay
					// under 256 bytes.
					this.payloadLength = new byte[]{payloadLength,(byte)0x00};
					break;			
				case PayloadType.SOL :
					this.authType = new byte[]{0x06};
					this.payloadType = new byte[]{0x01};
					this.ipmiv2rmcppSessionID = m_IPMISession.getRMCPPOpenSess().getManSysSessID();
					this.sessionSeqNum =Util.reverseByteArray(m_IPMISession.getIPMIConfStatus().getSessSeqNum());
					this.payloadLength = new byte[]{payloadLength,(byte)0x00};							
			}
			
			return Util.combineByteArray(this.authType,this.payloadType,this.ipmiv2rmcppSessionID,this.sessionSeqNum,this.payloadLength);			
		}
	}
	
	public class IpmiLANMessage
	{
		private int rqSeq = 0;
		
		/**
		 * getPacket calls this once per IPMI packet, and each call advances rqSeq whether or not
		 * the packet is later sent.
		 */
		public byte[] getIPMILANMessage(byte netFn, byte cmd, byte[] data){		
			
			int lun = 0x00;
			int rsAddr = 0x20;
			int rqAddr = 0x81;
			byte[] ipmiLANHeader = new byte[5];
			
			ipmiLANHeader[0] = (byte) rsAddr;
			// netFn takes the upper six bits and the LUN the lower two; for example, netFn 0x06
			// gives 0x18.
			ipmiLANHeader[1] = (byte) ((netFn <<2) | lun);
			ipmiLANHeader[2] = Util.getCheckSum(new byte[]{ipmiLANHeader[0],ipmiLANHeader[1]});
			ipmiLANHeader[3] = (byte) rqAddr;
			// The counter is pre-incremented and kept to six bits, so the first message carries 1
			// (byte 0x04) and the count wraps from 63 to 0.
			ipmiLANHeader[4] = (byte) (((++rqSeq % 64) <<2) | lun );
			
			byte[] cmdData = Util.insertByteToByteArrayFirst(cmd, data);
			
			// checksum covers rqAddr, rqSeq/rqLUN, command and data
			byte checkSumControl = Util.getCheckSum(Util.combineByteArray(Util.combineByte(ipmiLANHeader[3],ipmiLANHeader[4]),cmdData));
			
			if(Debug.out.getMode() == Debug.DEBUG )
			{
				StringBuffer DebugMsg = new StringBuffer();
				DebugMsg.append("Sending IPMI Message : \n");
				DebugMsg.append("\tRs Addr\t\t: 0x20\n");
				DebugMsg.append("\tNetFn\t\t: 0x" + Util.byteToHexString(netFn) +"\n");
				DebugMsg.append("\tRsLUN\t\t: 0x" + Util.byteToHexString((byte) lun) +"\n");
				DebugMsg.append("\tRq Addr\t\t: 0x81\n");
				DebugMsg.append("\tRq Seq\t\t: 0x" + Util.byteToHexString((byte)(rqSeq % 64)) +"\n");
				DebugMsg.append("\tRq LUN\t\t: 0x" + Util.byteToHexString((byte)lun)+"\n");
				DebugMsg.append("\tCommand\t\t: 0x"+Util.byteToHexString(cmd)+"\n");
				DebugMsg.append("\tData\t\t: ");
				for(int i=0 ; i<data.length ; i++) 
					DebugMsg.append(Util.byteToHexString(data[i])+" ");
				DebugMsg.append("\n");
				Util.showData(DebugMsg);
			}
			
			// The result is the five header bytes, then the command, the data and the second
			// checksum.
			return Util.combineByteArray(ipmiLANHeader,cmdData,new byte[]{checkSumControl});
		}
	}
	
	IPMIPacketGenerator(IPMISession m_IPMISession)
	{
		this.m_IPMISession = m_IPMISession;
		m_RmcpHeader = new RmcpHeader();
		m_IpmiSessionHeader = new IpmiSessionHeader();
		m_IpmiLANMessage = new IpmiLANMessage();
	}
	
	public byte[] getPacket(byte payloadType, byte ipmiLANNetFn,byte ipmiLANCommand,byte[] ipmiLANData)
	{
		switch(payloadType){
				
			case PayloadType.IPMI :	
				byte ipmiSessionlength = (byte) (ipmiLANData.length + 7) ; //7 is rsAddr + netFn + checksum1 + rqAddr + rqSeq + command + checksum2
				return Util.combineByteArray(m_RmcpHeader.getRmcpHeader(),m_IpmiSessionHeader.getIpmiSessionHeader(payloadType,ipmiSessionlength),m_IpmiLANMessage.getIPMILANMessage(ipmiLANNetFn,ipmiLANCommand,ipmiLANData));
			case PayloadType.SOL :
				// SOL data is sent as given, with no LAN wrapping or checksums, so its length is
				// just the data length.
				ipmiSessionlength = (byte) (ipmiLANData.length);
				return Util.combineByteArray(m_RmcpHeader.getRmcpHeader(),m_IpmiSessionHeader.getIpmiSessionHeader(payloadType,ipmiSessionlength),ipmiLANData);
		}
		// Any other payload type gives null instead of a packet.
		return null;
	}
	
}
