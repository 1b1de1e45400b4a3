/*
 * Runs on its own thread once SOL is active and checks that the BMC still answers. Every 4 seconds
 * it sends Get Device ID straight to the socket without waiting for a reply, then reads a flag on
 * the session's IPMIMessage and clears it when set. Five misses in a row mark the session dead,
 * notify the application and end the thread.
 */
package com.fennolio.jsol.IPMI;

import com.fennolio.jsol.IPMI.IPMIConfStatus.IpmiCommand;
import com.fennolio.jsol.IPMI.IPMIConfStatus.IpmiNetfun;
import com.fennolio.jsol.IPMI.IPMIConfStatus.PayloadType;
import com.fennolio.jsol.gui.JSOLApp;

public class KeepSessionAlive implements Runnable{
	
	// variable for IPMI Session
	private IPMISession m_IPMISession;
	private byte[] sendPacketData;
	private static final int RETRY_INTERVAL = 4000;
	private static final int MAX_RETRY_COUNT = 4;
	private int failCounter = 0;
	
	KeepSessionAlive(IPMISession m_IPMISession){
		this.m_IPMISession = m_IPMISession;		
	}
	
	public void run() {
		
		try {
			Thread.sleep(RETRY_INTERVAL);
		} catch (InterruptedException ie) {
            System.out.println("Interrupt happened in KeepSessionAlive");
        }
		
		while( true ){		
			try {
				sendPacketData = m_IPMISession.getIPMIPacketGenerator().getPacket(PayloadType.IPMI,
																			IpmiNetfun.APPLICATION, IpmiCommand.GET_DEVICE_ID, new byte[]{});
				
				if( m_IPMISession.getIPMIConfStatus().getEncrypted() )
					m_IPMISession.getUDPCommunication().sendUDPPacket(m_IPMISession.processEncryption(sendPacketData));
				else
					m_IPMISession.getUDPCommunication().sendUDPPacket(sendPacketData);				
				
					Thread.sleep(RETRY_INTERVAL);

				if(m_IPMISession.getIPMIMessage().getSessionAlive()){
					failCounter = 0;
					m_IPMISession.getIPMIMessage().setSessionAlive(false);
					continue;
				} else {
					failCounter++;
				}
				// failCounter must exceed 4, so five checks in a row without the flag (about 20
				// seconds) end the loop.
				if(failCounter > MAX_RETRY_COUNT){
					m_IPMISession.getIPMIConfStatus().setSessionAlive(false);
					JSOLApp.getInstance().checkSessionAlive();
					break;
				}
				
			} catch (InterruptedException ie) {
	            System.out.println("Interrupt happened in KeepSessionAlive");
	        }	
			
		}

	}
	
}
