package com.fennolio.jsol.communication;

import com.fennolio.jsol.IPMI.IPMIConfStatus;
import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPCommunication {
	
	// UDP communication with BMC.
	
	// Datagram packet socket.
	private DatagramSocket 	datagramSocket; 
	
	// Send packet object.
	private DatagramPacket sendDatagramPacket; 
	
	// receive packet object.
	private DatagramPacket recvDatagramPacket; 
	
	// BMC IP address.
	private InetAddress 	BMCInetAddress = null; 
	
	// Byte array to store received packet data.
	private byte[] 			recvPacketBuf = new byte[PACKET_BUFFER_SIZE]; 
	
	// Byte array to have BMC received packet data.
	private byte[] 			recvPacket = new byte[0]; 
	
	// Receive packet size.
	private static final int PACKET_BUFFER_SIZE = 1024; 

	private IPMIConfStatus m_IPMIConfStatus;
	private IPMISession m_IPMISession;

	/**
	 * <p>
	 * <center>
	 * Method Name: UDPCommunication
	 * </center>
	 * </p>
	 * UDP Communication constructor.
	 * 
	 * <p><b>Description: </b></p>
	 * @param iPMISession IPMI session object.
	 */
	public UDPCommunication(IPMISession iPMISession) {
		m_IPMISession = iPMISession;
		try {
			// Failures are only printed. A BMC address left null makes each send fail like an
			// unanswered one, so the session reports that it can't connect.
			datagramSocket = new DatagramSocket();
			BMCInetAddress = InetAddress.getByName(iPMISession.getIPMIConfStatus().getBMCIP());
		} catch(SocketException sex) {
			System.out.println("SocketException happened in class UDPCommunication : " + sex);
		}
		catch(UnknownHostException hex) {
			System.out.println("UnknownHostException happened in class UDPCommunication : " + hex);
		}
	}
	
	/**
	 * <p>
	 * <center>
	 * Method Name: sendUDPPacket
	 * </center>
	 * </p>
	 * sends the byte array as a UDP datagram.
	 * 
	 * <p><b>Description: </b></p>
	 * @param data Byte array to send.
	 */
	public void sendUDPPacket(byte[] data) {
		if(Debug.out.getMode() == Debug.DEBUG) {
			System.out.print("-------------------------------------------------------------------\n");
			System.out.print("Detail Sending Packet Data:\n");
			Util.util.showPacketData(data);
			System.out.println();
		}
		
		//Create a datagram packet with given data and BMC address.
		sendDatagramPacket = new DatagramPacket(data, data.length, BMCInetAddress, m_IPMISession.getIPMIConfStatus().getBMCSOLUDPPort());
		try {
			
			//Send the datagram packet.
			datagramSocket.send(sendDatagramPacket); 
		} catch (IOException | IllegalArgumentException ex) { // no BMC address: nothing goes out
			System.out.println("IOException happened in class UDPCommunication : " + ex);
		}
	}

	/**
	 * <p>
	 * <center>
	 * Method Name: recvUDPPacket
	 * </center>
	 * </p>
	 * Receives UDP packet from BMC.
	 * 
	 * <p><b>Description: </b></p>
	 */
	public void recvUDPPacket() {
		// The same 1024-byte buffer is reused, and datagrams longer than PACKET_BUFFER_SIZE are
		// truncated.
		recvDatagramPacket = new DatagramPacket(recvPacketBuf, PACKET_BUFFER_SIZE);
		try {
			if(m_IPMISession.getIPMIConfStatus().isSOLActivated()) {
				// While SOL is active, receive blocks with no limit. Before activation, a receive
				// gives up after 1000 ms.
				datagramSocket.setSoTimeout(0);
				datagramSocket.receive(recvDatagramPacket);
			} 
			else {
				datagramSocket.setSoTimeout(1000);
				datagramSocket.receive(recvDatagramPacket);
			}
		} 
		catch (IOException ex) {
			System.out.println("IOException happened in class UDPCommunication recvUDPPacket(): " + ex);
			// A timeout or error before SOL activation calls setSessionStatus(USER_DEFINED,
			// HOST_CONNECT_FAILURE). After activation nothing is recorded.
			if(m_IPMISession.getIPMIConfStatus().isSOLActivated() == false) {
				m_IPMISession.getIPMIConfStatus().setSessionStatus(IPMIConfStatus.USER_DEFINED, IPMIConfStatus.HOST_CONNECT_FAILURE);
			}
			// An empty array tells callers that nothing was received.
			recvPacket = new byte[0];
			return;
		}
		// Only the received length is copied, so no stale bytes from an earlier, longer datagram
		// remain.
		recvPacket = new byte[recvDatagramPacket.getLength()];
		// Copy the data from receive data buffer to receive packet byte array with data length.
		System.arraycopy(recvPacketBuf, 0, recvPacket, 0, recvDatagramPacket.getLength());
	}

	/**
	 * <p>
	 * <center>
	 * Method Name: getRecvPacket
	 * </center>
	 * </p>
	 * returns received data packet.
	 * 
	 * <p><b>Description: </b></p>
	 * @return Returns received data byte array.
	 */
	public byte[] getRecvPacket() {
		// Every call performs a fresh receive and blocks as recvUDPPacket does.
		recvUDPPacket();
		if(Debug.out.getMode() == Debug.DEBUG) {
			System.out.print("-------------------------------------------------------------------\n");
			System.out.print("Detail Receive Packet Data:\n");
			Util.util.showPacketData(recvPacket);
			System.out.println();
		}
		
		return recvPacket;
	}
	/**
	 * 
	 * <p>
	 * <center>
	 * Method Name: getDatagramSocket
	 * </center>
	 * </p>
	 * This method returns the datagram socket.
	 * 
	 * <p><b>Description: </b></p>
	 *
	 * @return
	 */
	public DatagramSocket getDatagramSocket(){
		return datagramSocket;
	}
	public boolean reConnect() {
		// Replaces the socket with a new one on any free local port. Returns true even when
		// recreation fails.
		datagramSocket.close();
		try {
			datagramSocket = new DatagramSocket();
			BMCInetAddress = InetAddress.getByName(m_IPMISession.getIPMIConfStatus().getBMCIP());
		} catch(SocketException sex) {
			System.out.println("SocketException happened in class UDPCommunication : " + sex);
		}
		catch(UnknownHostException hex) {
			System.out.println("UnknownHostException happened in class UDPCommunication : " + hex);
		}
		return true;
	}
}
