/*
 * Builds the open-session request that starts an RMCP+ session and parses the managed system's
 * 36-byte response. The constructor draws a random 4-byte remote console session ID. getSendPacket
 * places it in the request together with one 8-byte record for each algorithm of the given
 * CipherSuite. IPMIDataParse stores the response status in the shared IPMIConfStatus and copies
 * the response fields into this object. Later steps read the parsed managed system session ID and
 * privilege level through the getters: RAKP message 3 puts both into its packet and HMAC input,
 * and RAKP message 4 uses the session ID when checking its integrity value.
 */
package com.fennolio.jsol.IPMI.command;

import com.fennolio.jsol.IPMI.CipherSuite;
import com.fennolio.jsol.IPMI.IIPMIDataParse;
import com.fennolio.jsol.IPMI.IPMIConfStatus;
import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.common.Debug;
import com.fennolio.jsol.common.Util;

/**
 *  make package of the Request/Response to open a conversation with RMC 
 * <p>MessageTag		: 1Byte
 * <p>Role			: 1Byte
 * <p>Max Privilege Lev	: 1Byte
 * <p>Session ID of Remote Management Controller: 4Byte
 * <p>Payload			: 8Byte = Target Payload  type + Reserved + Target Payload Size + Target Payload Type
 * <p>Intergrity Payload	: 8Byte each.
 * <p>Confidentiality Payload	: 8Byte each
 * <p>
 */
public class RMCPPOpenSess implements IIPMIDataParse {
	/**
	 * Zero until a response is parsed. getSendPacket copies the current value into the request, so
	 * a request built after a parse carries the response's tag.
	 */
	private byte messageTag		= 0;
    private byte RMCPPStatusCode= 0;
    private byte maxPrivLevel	= 0;
    /**
     * Replaced by the constructor's random ID, and after a parse by the ID the response carries.
     */
    private byte[] remoteConsSessID = new byte[] { 0, 0, 0, 0};
    /**
     * All zero until a 36-byte response is parsed. RAKP message 3's header and RAKP message 4's
     * check read it through getManSysSessID.
     */
    private byte[] manSysSessID	= new byte[] { 0, 0, 0, 0};
    /**
     * These three fields hold the 8-byte records from the last parsed response. getSendPacket
     * builds its own local records and never writes to these fields.
     */
    private byte[] authPayload	= new byte[] { 0, 0, 0, 0, 0, 0, 0, 0};
	private byte[] intePayload	= new byte[] { 0, 0, 0, 0, 0, 0, 0, 0};
	private byte[] confidPayload= new byte[] { 0, 0, 0, 0, 0, 0, 0, 0};
	private IPMISession m_IPMISession;
	
    public RMCPPOpenSess(IPMISession session) {
    	super();
    	// A new random ID for each instance, sent in the request to identify this console's side
    	// of the session.
    	this.remoteConsSessID = Util.util.random4ByteArray();
    	m_IPMISession = session;
    }
	
	/**
	 * Returns 48 bytes: the 24-byte header, then three 8-byte records that make up the 32-byte
	 * body. From this object's state it reads only messageTag and remoteConsSessID.
	 */
	public byte[] getSendPacket(CipherSuite cipherSuite) {
	    // The header byte holding 0x20 is the 32-byte request body length, and messageTag sits in
	    // the body's first byte, followed by the requested maximum privilege, Administrator (0x04);
	    // the 20-byte RAKP 3 header follows the same layout.
	    byte[] sessionHeader 	= new byte[] {
            (byte) 0x06, (byte) 0x00, (byte) 0xFF, (byte) 0x07, (byte) 0x06, 
            (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x20, 
            (byte) 0x00, messageTag, (byte) 0x04, (byte) 0x00, (byte) 0x00, 
            remoteConsSessID[0], remoteConsSessID[1], 
            remoteConsSessID[2], remoteConsSessID[3]
        };
	    // Each record holds the payload type at byte 0 (0, 1 or 2 for authentication, integrity
	    // and confidentiality), the record length 8 at byte 3 and the algorithm number at byte 4.
	    // These locals shadow the fields of the same name.
	    byte[] authPayload 		= new byte[] { 
	        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x08,
            cipherSuite.getAuthenticationAlgorithm(), (byte) 0x00, (byte) 0x00, (byte) 0x00
        };
	    byte[] intePayload 		= new byte[] {
	       (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x08, 
	       cipherSuite.getIntegrityAlgorithm(), (byte) 0x00, (byte) 0x00, (byte) 0x00
	    };
	    byte[] confidPayload 	= new byte[] {
	        (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x08, 
	        cipherSuite.getConfidentialityAlgorithm(), (byte) 0x00, (byte) 0x00, (byte) 0x00
	    };
		// Concatenated as header, authentication, integrity, confidentiality: 24 + 3 × 8 = 48
		// bytes.
		byte[] result = Util.util.combineByteArray(
		    sessionHeader, authPayload, intePayload, confidPayload
		);
		
        // Builds debug text only. It prints the local records and turns each algorithm number into
        // a name through the CipherSuite tables, which the request bytes do not use.
        if (Debug.out.getMode() == Debug.DEBUG) {
            StringBuffer buffer = new StringBuffer();
            Util util = Util.util;
            
            buffer.append("SENDING AN OPEN SESSION REQUEST" + "\n");
            buffer.append("\n");
            buffer.append("Message Tag\t\t\t:" + " " + messageTag + "\n");
            buffer.append("Role\t\t\t\t:" + " " + "4" + "\n");
            buffer.append("Remote Console Session ID\t:" + " " + util.byteToHexString(remoteConsSessID[0]) + " ");
            buffer.append(util.byteToHexString(remoteConsSessID[1]) + " ").append(util.byteToHexString(remoteConsSessID[2]) + " ");            
            buffer.append(util.byteToHexString(remoteConsSessID[3]) + "\n");
            buffer.append("Authentication Payload\t\t:" + " " + util.byteToHexString(authPayload[0]) + " ");
            buffer.append(util.byteToHexString(authPayload[1]) + " ").append(util.byteToHexString(authPayload[2]) + " ");            
            buffer.append(util.byteToHexString(authPayload[3]) + " ").append(util.byteToHexString(authPayload[4]) + " ");
            buffer.append(util.byteToHexString(authPayload[5]) + " ").append(util.byteToHexString(authPayload[6]) + " ");
            buffer.append(util.byteToHexString(authPayload[7]) + " ");
            buffer.append("(" + CipherSuite.AUTHENTICATION_ALGORITHMS[cipherSuite.getAuthenticationAlgorithm()] + ")" + "\n");
            buffer.append("Integrity Payload\t\t:" + " " + util.byteToHexString(intePayload[0]) + " ");
            buffer.append(util.byteToHexString(intePayload[1]) + " ").append(util.byteToHexString(intePayload[2]) + " ");            
            buffer.append(util.byteToHexString(intePayload[3]) + " ").append(util.byteToHexString(intePayload[4]) + " ");
            buffer.append(util.byteToHexString(intePayload[5]) + " ").append(util.byteToHexString(intePayload[6]) + " ");
            buffer.append(util.byteToHexString(intePayload[7]) + " ");
            buffer.append("(" + CipherSuite.INTEGRITY_ALGORITHMS[cipherSuite.getIntegrityAlgorithm()] + ")" + "\n");
            buffer.append("Confidentiality Payload\t\t:" + " " + util.byteToHexString(confidPayload[0]) + " ");
            buffer.append(util.byteToHexString(confidPayload[1]) + " ").append(util.byteToHexString(confidPayload[2]) + " ");            
            buffer.append(util.byteToHexString(confidPayload[3]) + " ").append(util.byteToHexString(confidPayload[4]) + " ");
            buffer.append(util.byteToHexString(confidPayload[5]) + " ").append(util.byteToHexString(confidPayload[6]) + " ");
            buffer.append(util.byteToHexString(confidPayload[7]) + " ");
            buffer.append("(" + CipherSuite.CONFIDENTIALITY_ALGORITHMS[cipherSuite.getConfidentialityAlgorithm()] + ")" + "\n");
            buffer.append("\n");
            
            Util.showData(buffer);
        }
		
		return result ;
	}
	
	/**
	 * Returns false without changing any state unless the response is exactly 36 bytes. A zero
	 * status is needed for true, but every field is copied before the status is tested.
	 */
	public boolean IPMIDataParse(byte[] data) {
	    if (data.length != 36) {
	        return false;
	    }
	    messageTag		= data[0];
	    RMCPPStatusCode	= data[1];
	    
	    // Stored first, so IPMIConfStatus shows a failing status even though this method then
	    // returns false.
	    m_IPMISession.getIPMIConfStatus().setSessionStatus(
	        IPMIConfStatus.RMCPP, 
	        RMCPPStatusCode
	    );
	    
	    // Byte 3 is skipped. This level is what getPrivLevel returns and what RAKP message 3 puts
	    // into its HMAC input.
	    maxPrivLevel 	= data[2];
	    // Replaces the constructor's random ID with the copy the response carries in bytes 4 to 7.
	    remoteConsSessID= new byte[] { data[4], data[5], data[6], data[7]};
	    manSysSessID	= new byte[] { data[8], data[9], data[10], data[11]};
	    // Bytes 12 to 35 are the three 8-byte records, laid out as in the request, each with its
	    // algorithm number at byte 4.
	    authPayload		= new byte[] { data[12], data[13], data[14], data[15], 
	        data[16], data[17], data[18], data[19]};
	    intePayload		= new byte[] { data[20], data[21], data[22], data[23], 
	        data[24], data[25], data[26], data[27]};
        confidPayload	= new byte[] { data[28], data[29], data[30], data[31], 
            data[32], data[33], data[34], data[35]};
        
        if (Debug.out.getMode() == Debug.DEBUG) {
            StringBuffer buffer = new StringBuffer();
            Util util = Util.util;
            
            buffer.append("OPEN SESSION RESPONSE:" + "\n");
            buffer.append("\tMessage Tag\t\t: " + this.messageTag + "\n");
            buffer.append("\tRMCPP Status Code\t: " + this.RMCPPStatusCode 
                + " (" + IPMIConfStatus.RmcppStatus.getErrorString(this.RMCPPStatusCode) 
                + ")" + "\n");
            buffer.append("\tMac Privilege Level\t: " + this.maxPrivLevel 
                + " (" + IPMIConfStatus.MaxPrivLevel.getMaxPrivLevelString(this.maxPrivLevel) 
                + ")" + "\n");
            buffer.append("\tRemoteConsSessID\t: ");
            buffer.append(util.byteToHexString(this.remoteConsSessID[0]) + " ").append(util.byteToHexString(this.remoteConsSessID[1]) + " ");
            buffer.append(util.byteToHexString(this.remoteConsSessID[2]) + " ").append(util.byteToHexString(this.remoteConsSessID[3]) + "\n");
            buffer.append("\tManSysSessID\t\t: ");
            buffer.append(util.byteToHexString(this.manSysSessID[0]) + " ").append(util.byteToHexString(this.manSysSessID[1]) + " ");
            buffer.append(util.byteToHexString(this.manSysSessID[2]) + " ").append(util.byteToHexString(this.manSysSessID[3]) + "\n");
            buffer.append("\tAuthPayload\t\t: ");
            buffer.append(util.byteToHexString(this.authPayload[0]) + " ").append(util.byteToHexString(this.authPayload[1]) + " ");
            buffer.append(util.byteToHexString(this.authPayload[2]) + " ").append(util.byteToHexString(this.authPayload[3]) + " ");
            buffer.append(util.byteToHexString(this.authPayload[4]) + " ").append(util.byteToHexString(this.authPayload[5]) + " ");
            buffer.append(util.byteToHexString(this.authPayload[6]) + " ").append(util.byteToHexString(this.authPayload[7]) + " ");
            // In debug mode, byte 4 of each record indexes the name tables directly, so a value
            // outside a table's range throws here.
            buffer.append("(" + CipherSuite.AUTHENTICATION_ALGORITHMS[this.authPayload[4]] + ")" + "\n");
            buffer.append("\tIntePayload\t\t: ");
            buffer.append(util.byteToHexString(this.intePayload[0]) + " ").append(util.byteToHexString(this.intePayload[1]) + " ");
            buffer.append(util.byteToHexString(this.intePayload[2]) + " ").append(util.byteToHexString(this.intePayload[3]) + " ");
            buffer.append(util.byteToHexString(this.intePayload[4]) + " ").append(util.byteToHexString(this.intePayload[5]) + " ");
            buffer.append(util.byteToHexString(this.intePayload[6]) + " ").append(util.byteToHexString(this.intePayload[7]) + " ");
            buffer.append("(" + CipherSuite.INTEGRITY_ALGORITHMS[this.intePayload[4]] + ")" + "\n");
            buffer.append("\tConfidPayload\t\t: ");
            buffer.append(util.byteToHexString(this.confidPayload[0]) + " ").append(util.byteToHexString(this.confidPayload[1]) + " ");
            buffer.append(util.byteToHexString(this.confidPayload[2]) + " ").append(util.byteToHexString(this.confidPayload[3]) + " ");
            buffer.append(util.byteToHexString(this.confidPayload[4]) + " ").append(util.byteToHexString(this.confidPayload[5]) + " ");
            buffer.append(util.byteToHexString(this.confidPayload[6]) + " ").append(util.byteToHexString(this.confidPayload[7]) + " ");
            buffer.append("(" + CipherSuite.CONFIDENTIALITY_ALGORITHMS[this.confidPayload[4]] + ")" + "\n");
            buffer.append("====================================================================================================" + "\n\n");
            
            Util.showData(buffer);
        }
	    
	    if (RMCPPStatusCode != 0) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Returns the internal array itself, so a caller that changes it also changes this object's
	 * ID.
	 */
	public byte[] getRemoteConsSessID() {
		return remoteConsSessID;
	}
	
	/**
	 * The same array that RAKP message 3's header and RAKP message 4's check read. It is all zero
	 * before a 36-byte response is parsed.
	 */
	public byte[] getManSysSessID() {
		return manSysSessID;
	}
	
	/**
	 * The maximum privilege level from byte 2 of the response, not the 0x04 sent in the request.
	 */
	public byte getPrivLevel() {
		return maxPrivLevel;
	}
}
