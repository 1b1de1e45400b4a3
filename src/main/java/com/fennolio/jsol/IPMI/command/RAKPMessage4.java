/*
 * Parses RAKP message 4, the managed system's last reply in the key exchange, and verifies its
 * integrity check value. The constructor copies the RAKP message 1 random number, the RAKP message
 * 2 GUID and SIK, and the authentication algorithm name from the session, so it must run after
 * RAKP message 2 is parsed. IPMIDataParse records the status in IPMIConfStatus, extracts the
 * session ID and check value, then calls checkInteCheckValue. Only when the status is zero and the
 * value matches does it mark the session encrypted and return true.
 */
package com.fennolio.jsol.IPMI.command;

import com.fennolio.jsol.IPMI.CipherSuite;
import com.fennolio.jsol.IPMI.IIPMIDataParse;
import com.fennolio.jsol.IPMI.IPMIConfStatus;
import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

import java.util.Arrays;

/**
 * <p>Response to keep a due session since successful exchange of key
 * </p>
 */
public class RAKPMessage4 implements IIPMIDataParse {
    private byte messageTag			= 0;
    private byte RMCPPStatusCode	= 0;
    private byte[] manSysSessID		= new byte[0];
    private byte[] InteCheckVal		= new byte[0];
    
    private byte[] remoteConsRanNum;
	private byte[] manSysGUID;
    private byte[] SIK;
	private String algorithm;
	
	private IPMISession m_IPMISession;
    
    public RAKPMessage4(IPMISession session) {
    	m_IPMISession = session;
    	
    	remoteConsRanNum = m_IPMISession.getRAKPMessage1().getRemoteConsRanNum();
    	manSysGUID = m_IPMISession.getRAKPMessage2().getManSysGUID();
    	SIK = m_IPMISession.getRAKPMessage2().getSIK();
    	
    	// Indexed by the cipher suite's authentication algorithm number. The name is passed to
    	// CipherSuite.authEncryption in checkInteCheckValue.
    	algorithm = CipherSuite.AUTHENTICATION_ALGORITHMS[
    	    m_IPMISession.getCipherSuite().getAuthenticationAlgorithm()];
    }
    
    public boolean IPMIDataParse(byte[] data) {
		messageTag 		= data[0];
		RMCPPStatusCode = data[1];
		
		// The status is stored before the test, so a failing code stays visible in IPMIConfStatus
		// even though parsing stops here.
		m_IPMISession.getIPMIConfStatus().setSessionStatus(
			    IPMIConfStatus.RMCPP, 
			    RMCPPStatusCode
		);
		
		if (RMCPPStatusCode != 0) {
			return false;
		}
		// Bytes 2 and 3 are skipped. With a zero status the array needs at least 8 bytes, and a
		// shorter one throws. Everything from byte 8 on is the check value, so a 20-byte reply
		// yields a 12-byte value.
		manSysSessID 	= new byte[] { data[4], data[5], data[6], data[7] };
		InteCheckVal  	= new byte[data.length - 8];
		
	    for (int i=8;i<data.length;i++) {
	    	InteCheckVal[i-8] = data[i];
	    }
		
		if (Debug.out.getMode() == Debug.DEBUG) {
		    StringBuffer buffer = new StringBuffer();
		    Util util = Util.util;
		    
	        buffer.append("RAKP MESSAGE 4 RESPONSE:" + "\n");
	        buffer.append("\n");
	        buffer.append("\tMessage Tag\t\t: " + this.messageTag + "\n");
	        buffer.append("\tRMCPP Status Code\t: " + this.RMCPPStatusCode 
	                + " (" + IPMIConfStatus.RmcppStatus.getErrorString(this.RMCPPStatusCode) 
	                + ")" + "\n");
	        buffer.append("\tMgmt Console Session ID\t: ");
	        buffer.append(util.byteToHexString(manSysSessID[0]) + " ").append(util.byteToHexString(manSysSessID[1]) + " ");
	        buffer.append(util.byteToHexString(manSysSessID[2]) + " ").append(util.byteToHexString(manSysSessID[3]) + "\n");
	        buffer.append("\tIntegrity Check Value\t: ");
	        
	        for(int i=0;i<InteCheckVal.length;i++) {
	           buffer.append(util.byteToHexString(InteCheckVal[i]) + " ");
	        }
	        
	        buffer.append("\n");
	        buffer.append("====================================================================================================" + "\n");
	        
	        Util.showData(buffer);
		}
		
		if (!checkInteCheckValue()){
		    // Overwrites the zero status recorded above, so callers see why the exchange failed.
		    m_IPMISession.getIPMIConfStatus().setSessionStatus(
		        IPMIConfStatus.RMCPP, 
		        IPMIConfStatus.RmcppStatus.INVALID_INTEGRITY_CHECK_VALUE
		    );
			return false;
		}
		// Set only here, after both the status and the check value have passed.
		m_IPMISession.getIPMIConfStatus().setEncrypted(true);
		
		return true;
	}
	
	public boolean checkInteCheckValue() {
		// hmac the data in sequence of remoteConsRanNum, manSysSessID, manSysGUID
		Util util = Util.util;
		byte[] hmacData = util.combineByteArray(remoteConsRanNum, 
				m_IPMISession.getRMCPPOpenSess().getManSysSessID() ,manSysGUID); 
		// Keyed with the SIK from RAKP message 2. The session ID in the input comes from the
		// open-session response, not from the manSysSessID parsed out of this message.
		byte[] hmacedData = CipherSuite.authEncryption(SIK, hmacData, algorithm);
		
		int icvLength = integrityCheckLength(hmacedData.length);
		// A length mismatch fails before any byte is compared. With a 20-byte HMAC the expected
		// length is 12, so a 16-byte check value fails here.
		if (InteCheckVal.length != icvLength) {
			System.out.println("in function checkInteCheckValue() error");
			return false;
		}
		
		// Only the leading icvLength bytes of the HMAC are compared. For example, a 32-byte HMAC
		// is cut to 16 bytes.
		byte[] truncated = new byte[icvLength];
		System.arraycopy(hmacedData, 0, truncated, 0, icvLength);
		
		if(!Arrays.equals(InteCheckVal, truncated) ) {
			System.out.println("in function checkInteCheckValue() error");
			return false;
		}
			
		return true;
	}
	
	// RAKP message 4 carries HMAC-SHA1-96 (12 bytes) for SHA1,
	// otherwise the HMAC output truncated to at most 16 bytes
	private static int integrityCheckLength(int hmacLength) {
		if (hmacLength == 20) {
			return 12;
		}
		// A 16-byte HMAC keeps all 16 bytes, and a 32-byte one is cut to 16.
		return Math.min(hmacLength, 16);
	}
}
