/*
 * Builds the RAKP message 3 packet that answers RAKP message 2. getSendPacket reads shared state
 * from the IPMISession: the managed system random number and the remote console session ID from
 * RAKP message 2, the privilege level and managed system session ID from the open-session
 * response, and the user name and password from the configuration. It keys an HMAC with the
 * password over that data, puts a fixed header in front of the result and returns both.
 */
package com.fennolio.jsol.IPMI.command;

import com.fennolio.jsol.IPMI.CipherSuite;
import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

/**
 * <p>Key exchange data sent to the managed system,
 * built from the information the managed system returned in RAKP message 2.
 * </p>
 */
public class RAKPMessage3 {
    private IPMISession m_IPMISession;

    public RAKPMessage3(IPMISession session) {
        m_IPMISession = session;
    }
    
    /**
     * Call only after the session holds both the open-session response and RAKP message 2, because
     * every input is read from them at call time.
     */
    public byte[] getSendPacket() {
        byte[] keyContent = m_IPMISession.getIPMIConfStatus().getUserPass();
        Util util = Util.util;
        // HMAC input, in this order: random number, session ID, privilege level and name length
        // joined by Util.combineByte, then the name. The length byte counts the bytes getBytes()
        // produces in the platform default charset, so it matches the bytes that follow it.
        byte[][] message = {
            m_IPMISession.getRAKPMessage2().getManSysRanNum() ,
            m_IPMISession.getRAKPMessage2().getRemoteConsSessID() , 
            Util.combineByte(m_IPMISession.getRMCPPOpenSess().getPrivLevel(), (byte)m_IPMISession.getIPMIConfStatus().getUserName().getBytes().length),
            m_IPMISession.getIPMIConfStatus().getUserName().getBytes()
        };
        
        byte[] messageData = Util.combineByteArray(message);
            
        byte[] authCode = CipherSuite.authEncryption(
                keyContent, 
                messageData, 
                CipherSuite.AUTHENTICATION_ALGORITHMS[m_IPMISession.getCipherSuite().getAuthenticationAlgorithm()]);
        // Body length, stored at header index 14: 8 bytes of tag, status, reserved and managed
        // system session ID, plus the code. A 20-byte code gives 28. The cast keeps only the low 8
        // bits.
        int len = authCode.length+8;
        byte[] header = new byte[] { 
            (byte)0x06, (byte)0x00, (byte)0xFF, (byte)0x07, (byte)0x06,
            (byte)0x14, (byte) 0x00, (byte) 0x00, (byte)0x00, (byte)0x00, 
            (byte)0x00, (byte) 0x00, (byte) 0x00, (byte)0x00, (byte)len, 
            (byte)0x00, (byte) 0x00, (byte) 0x00, (byte)0x00, (byte)0x00,
            m_IPMISession.getRMCPPOpenSess().getManSysSessID()[0], 
            m_IPMISession.getRMCPPOpenSess().getManSysSessID()[1], 
            m_IPMISession.getRMCPPOpenSess().getManSysSessID()[2], 
            m_IPMISession.getRMCPPOpenSess().getManSysSessID()[3]
        };  
        
        if (Debug.out.getMode() == Debug.DEBUG) {
            StringBuffer buffer = new StringBuffer();
            
            buffer.append("SENDING A RAKP MESSAGE 3").append("\n");
            buffer.append("\n");
            buffer.append("\tManaged System Session ID\t: ").append(util.byteToHexString(m_IPMISession.getRMCPPOpenSess().getManSysSessID()[0]) + " ");
            buffer.append(util.byteToHexString(m_IPMISession.getRMCPPOpenSess().getManSysSessID()[1]) + " ");
            buffer.append(util.byteToHexString(m_IPMISession.getRMCPPOpenSess().getManSysSessID()[2]) + " ");
            buffer.append(util.byteToHexString(m_IPMISession.getRMCPPOpenSess().getManSysSessID()[3]) + "\n");
            buffer.append("\tKey Exchange Authentication Code: ");
            
            for (int i=0;i<authCode.length;i++) {
                buffer.append(util.byteToHexString(authCode[i]) + " ");
            }
            
            buffer.append("\n");
            buffer.append("\n");
            Util.showData(buffer);
        }
        // The result is the 24-byte header followed by the authentication code.
        return util.combineByteArray(header, authCode);
    }
}
