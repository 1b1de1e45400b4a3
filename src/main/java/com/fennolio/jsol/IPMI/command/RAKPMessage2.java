package com.fennolio.jsol.IPMI.command;

import com.fennolio.jsol.IPMI.CipherSuite;
import com.fennolio.jsol.IPMI.IIPMIDataParse;
import com.fennolio.jsol.IPMI.IPMIConfStatus;
import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

import java.util.Arrays;

/**
 * <p>RAKP message 2: the managed system's random number, GUID and key exchange authentication
 * code. A matching code proves the BMC knows the password, and the session keys are derived.
 * </p>
 */
public class RAKPMessage2 implements IIPMIDataParse {
    /**
     * Fields stay empty until a response with a zero status code is parsed.
     */
    private byte messageTag			= 0;
    private byte RMCPPStatusCode	= 0;
    private byte[] remoteConsSessID	= new byte[0];
    private byte[] manSysRanNum		= new byte[0];
    private byte[] manSysGUID		= new byte[0];
    private byte[] keyExchAuthCode	= new byte[0];
    private byte[] SIK				= new byte[0];
    private byte[] K1				= new byte[0];
    private byte[] K2				= new byte[0];
    
    private IPMISession m_IPMISession;
    
    public RAKPMessage2(IPMISession session) {
        m_IPMISession = session;
    }
    
    /**
     * Records the status in the session; on status 0 checks the authentication code and, when it
     * matches, derives SIK, K1 and K2. A mismatch records 0x0F (invalid integrity check value,
     * which IPMIConfStatus reports as an invalid password).
     */
    public boolean IPMIDataParse(byte[] data) {
        // Payload layout: tag, status, 2 reserved bytes, console session ID 4, managed system
        // random number 16, GUID 16, then the code.
        messageTag		= data[0];
        RMCPPStatusCode	= data[1];
        
        // Recorded before the check, so a nonzero status is kept in the session even though this
        // returns false.
        m_IPMISession.getIPMIConfStatus().setSessionStatus(
            IPMIConfStatus.RMCPP, 
            RMCPPStatusCode
        );
        
        // On failure the fields keep their previous values, empty before any successful parse.
        if (RMCPPStatusCode != 0) {
            return false;
        }
        remoteConsSessID	= Arrays.copyOfRange(data, 4, 8);
        manSysRanNum		= Arrays.copyOfRange(data, 8, 24);
        manSysGUID			= Arrays.copyOfRange(data, 24, 40);
        // The code is everything after offset 40, so its length follows whatever authentication
        // algorithm the BMC used.
        keyExchAuthCode		= Arrays.copyOfRange(data, 40, data.length);
        
        if (Debug.out.getMode() == Debug.DEBUG) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RAKP MESSAGE 2 RESPONSE:" + "\n");
            buffer.append("\tMessage Tag\t\t: " + messageTag + "\n");
            buffer.append("\tRMCPP Status Code\t: " + RMCPPStatusCode 
                + " (" + IPMIConfStatus.RmcppStatus.getErrorString(RMCPPStatusCode) + ")" + "\n");
            buffer.append("\tRemote Console Session ID\t: " + Util.bytesToHexString(remoteConsSessID) + "\n");
            buffer.append("\tManaged System Random Number\t: " + Util.bytesToHexString(manSysRanNum) + "\n");
            buffer.append("\tManaged System GUID\t: " + Util.bytesToHexString(manSysGUID) + "\n");
            buffer.append("\tKey Exchange Auth Code\t: " + Util.bytesToHexString(keyExchAuthCode) + "\n");
            buffer.append("====================================================================================================" + "\n");
            Util.showData(buffer);
        }
        
        // The password is the key for the authentication code and, with no BMC key set, for the
        // SIK too.
        byte[] password = m_IPMISession.getIPMIConfStatus().getUserPass();
        String algorithm = CipherSuite.AUTHENTICATION_ALGORITHMS[
            m_IPMISession.getCipherSuite().getAuthenticationAlgorithm()];
        byte[] userName = m_IPMISession.getIPMIConfStatus().getUserName().getBytes();
        // Role, name length and name, the same bytes RAKP message 1 sent but without the two
        // reserved bytes.
        byte[] roleAndName = Util.combineByteArray(
            new byte[] { m_IPMISession.getRMCPPOpenSess().getPrivLevel(), (byte) userName.length },
            userName);
        byte[] remoteConsRanNum = m_IPMISession.getRAKPMessage1().getRemoteConsRanNum();
        
        // The inputs must be in exactly this order: console session ID, managed system session ID,
        // both random numbers, GUID, role and name. Any reordering makes every login look like a
        // wrong password.
        byte[] expected = CipherSuite.authEncryption(password, Util.combineByteArray(
            remoteConsSessID, m_IPMISession.getRMCPPOpenSess().getManSysSessID(),
            remoteConsRanNum, manSysRanNum, manSysGUID, roleAndName), algorithm);
        // Arrays.equals also fails when the lengths differ, so a code from a different algorithm
        // is rejected.
        if (!Arrays.equals(expected, keyExchAuthCode)) {
            m_IPMISession.getIPMIConfStatus().setSessionStatus(
                IPMIConfStatus.RMCPP, 
                IPMIConfStatus.RmcppStatus.INVALID_INTEGRITY_CHECK_VALUE
            );
            return false;
        }
        
        // The SIK hashes only the two random numbers, role and name; no session ID or GUID goes
        // in.
        SIK = CipherSuite.authEncryption(password,
            Util.combineByteArray(remoteConsRanNum, manSysRanNum, roleAndName), algorithm);
        // K1 keys the integrity check and K2 the confidentiality, both derived from the SIK just
        // made, so the order of these three lines matters.
        K1 = CipherSuite.authEncryption(SIK, constant((byte) 0x01), algorithm);
        K2 = CipherSuite.authEncryption(SIK, constant((byte) 0x02), algorithm);
        
        return true;
    }
    
    // K1 and K2 are the SIK's HMAC over 20 bytes of 0x01 and of 0x02
    private static byte[] constant(byte value) {
        // Always 20 bytes, whatever the algorithm.
        byte[] data = new byte[20];
        Arrays.fill(data, value);
        return data;
    }
    
    public byte[] getK1() {
        return K1;
    }
    
    public byte[] getK2() {
        return K2;
    }
    
    public byte[] getManSysRanNum() {
        return manSysRanNum;
    }
    
    public byte[] getRemoteConsSessID() {
        return remoteConsSessID;
    }
    
    public byte[] getManSysGUID() {
        return manSysGUID;
    }
    
    public byte[] getSIK() {
        return SIK;
    }
}
