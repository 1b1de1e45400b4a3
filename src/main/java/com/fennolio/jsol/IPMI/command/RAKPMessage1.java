package com.fennolio.jsol.IPMI.command;

import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

/**
 * <p>RAKP message 1: the remote console's random number, the requested role and the user name,
 * sent to the managed system after the open session response.
 * </p>
 */
public class RAKPMessage1 {
    /**
     * Chosen once per session; RAKP message 2, the SIK and RAKP message 4 all hash it.
     */
    private byte[] remoteConsRanNum;
    private IPMISession m_IPMISession;
    
    public RAKPMessage1(IPMISession session) {
        m_IPMISession = session;
        // Made once in the constructor; RAKPMessage2 reads the same array back through
        // getRemoteConsRanNum, so it must not change between messages.
        remoteConsRanNum = Util.random16ByteArray();
    }
    
    /**
     * Header as RAKP message 3 lays it out, payload type 0x12, then message tag, 3 reserved
     * bytes, the managed system session ID, the random number, the role (the privilege level of
     * the open session response, which RAKP message 3 hashes too), 2 reserved bytes, the name
     * length and the name.
     */
    public byte[] getSendPacket() {
        // The default charset encodes the name here and in RAKPMessage2; both must give the same
        // bytes or the authentication code never matches.
        byte[] userName = m_IPMISession.getIPMIConfStatus().getUserName().getBytes();
        byte[] manSysSessID = m_IPMISession.getRMCPPOpenSess().getManSysSessID();
        // The same role byte goes into the RAKP message 2 check and the SIK, so both must read it
        // from the open session response.
        byte role = m_IPMISession.getRMCPPOpenSess().getPrivLevel();
        // Tag 1, reserved 3, session ID 4, random number 16, role 1, reserved 2 and name length 1
        // make 28; "admin" gives 33.
        int len = 28 + userName.length;
        // RMCP header, auth type 0x06, payload type 0x12, session ID and sequence of four zero
        // bytes each, then the length low byte and a zero high byte, so only lengths up to 255 fit
        // (names up to 227 bytes).
        byte[] header = new byte[] {
            (byte)0x06, (byte)0x00, (byte)0xFF, (byte)0x07, (byte)0x06,
            (byte)0x12, (byte) 0x00, (byte) 0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte) 0x00, (byte) 0x00, (byte)0x00, (byte)len,
            (byte)0x00, (byte) 0x00, (byte) 0x00, (byte)0x00, (byte)0x00,
            manSysSessID[0], manSysSessID[1], manSysSessID[2], manSysSessID[3]
        };
        
        if (Debug.out.getMode() == Debug.DEBUG) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SENDING A RAKP MESSAGE 1").append("\n");
            buffer.append("\tManaged System Session ID\t: ").append(Util.bytesToHexString(manSysSessID)).append("\n");
            buffer.append("\tRemote Console Random Number\t: ").append(Util.bytesToHexString(remoteConsRanNum)).append("\n");
            buffer.append("\tRole\t\t\t\t: ").append(Util.byteToHexString(role)).append("\n");
            buffer.append("\tUser Name\t\t\t: ").append(m_IPMISession.getIPMIConfStatus().getUserName()).append("\n");
            buffer.append("\n");
            Util.showData(buffer);
        }
        
        return Util.combineByteArray(header, remoteConsRanNum,
                new byte[] { role, (byte)0x00, (byte)0x00, (byte)userName.length }, userName);
    }
    
    public byte[] getRemoteConsRanNum() {
        return remoteConsRanNum;
    }
}
