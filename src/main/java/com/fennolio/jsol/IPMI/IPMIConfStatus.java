/*
 * Holds the connection settings and the mutable session state of one IPMI SOL client, together
 * with the byte codes and message texts that go with them. The nested classes group network
 * function, command, privilege, payload and authentication codes, and each status-code class maps
 * its codes to readable text. The outer object is built once with address, port, credentials and
 * baud rates. It then carries the session sequence number, the encryption and alive flags, and a
 * category/detail status pair. getErrorString picks the lookup class from the category and hands
 * it the detail, so both must be recorded for the right message to appear.
 */
package com.fennolio.jsol.IPMI;

import com.fennolio.jsol.common.Util;

public class IPMIConfStatus 
{	
	public static class IpmiNetfun {	
		public static final byte CHASSIS = 0x00;
		public static final byte BRIDGE = 0x02;
		public static final byte SENSOR_EVENT = 0x04;
		public static final byte APPLICATION = 0x06;
		public static final byte STORAGE = 0x0a;
		public static final byte TRANSPORT = 0x0c;
	}
	
	/**
	 * Command codes, whose values are unrelated to the status-category constants below that share
	 * some of their names: for example, the ACTIVATE_PAYLOAD command is 0x48 while the category is
	 * 5.
	 */
	public static class IpmiCommand {
		
		public static final byte GET_CHANNEL_AUTHENTICATION_CAPAABILITIES = 0x38;
		public static final byte SET_SESSION_PRIVILEGE_LEVEL = 0x3b;
		public static final byte SET_SOL_CONFIGURATION = 0x21;
		public static final byte ACTIVATE_PAYLOAD = 0x48;
		public static final byte DEACTIVATE_PAYLOAD = 0x49;
		public static final byte CLOSE_SESSION = 0x3c;
		public static final byte GET_DEVICE_ID = 0x01;
	}
	
	/**
	 * Status categories stored in SESSION_STATUS_CATEGORY. getErrorString switches on them to
	 * choose which lookup class reads the detail byte; for example, category 5 sends the detail to
	 * ActivatePayload.
	 */
	public static final byte NO_ERRORS = 0;
	public static final byte USER_DEFINED = 1;
	public static final byte RMCPP = 2;
	public static final byte SET_SESSION_PRIVILEGE_LEVEL = 3;
	public static final byte SET_SOL_CONFIGURATION_PARAMETERS = 4;
	public static final byte ACTIVATE_PAYLOAD = 5;
	public static final byte DEACTIVATE_PAYLOAD = 6;
	public static final byte CLOSE_SESSION = 7;
	
	/**
	 * Detail values used under the USER_DEFINED category: 1 makes getErrorString report a
	 * connection failure, and 2 is the value isSOLActivated tests for.
	 */
	public static final byte HOST_CONNECT_FAILURE = 1;
	public static final byte SOL_RUNNING = 2;

	public static class CloseSession {
		/**
		 * Codes above 0x7f need a (byte) cast, so 0x87 is stored as -121; a raw response byte
		 * therefore matches these switch labels directly, with no masking.
		 */
		public static final byte INVALID_SESSION_ID_IN_REQUEST = (byte) 0x87;
		public static final byte INVALID_SESSION_HANDLE_IN_REQUEST = (byte) 0x88;
    	
    	/**
    	 * Any code not listed gets a generic message rather than an exception.
    	 */
    	public static String getCloseSessionErrorString(byte error) {
    		switch (error) {
    			case INVALID_SESSION_ID_IN_REQUEST:
    				return "Invalid session id in request.";
    			case INVALID_SESSION_HANDLE_IN_REQUEST:
    				return "Invalid session handle in request.";
				default:
					return "Unknown error on close session.";
    		}
    	}
    }
    
    public static class DeactivatePayload {
    	/**
    	 * These share 0x80 with ActivatePayload but with a different meaning, which is why each
    	 * command keeps its own lookup class.
    	 */
    	public static final byte PAYLOAD_ALREADY_DEACTIVATED = (byte) 0x80;
    	public static final byte PAYLOAD_TYPE_IS_DISABLED = (byte) 0x81;
    	
    	public static String getDeactivatePayloadErrorString(byte error) {
    		switch (error) {
    			case PAYLOAD_ALREADY_DEACTIVATED:
    				return "Payload already deactivated.";
    			case PAYLOAD_TYPE_IS_DISABLED:
    				return "Payload type is disabled.";
				default:
					return "Unknown error on deactivate payload.";
    		}
    	}
    }
    
    public static class ActivatePayload {
    	public static final byte PAYLOAD_ALREADY_ACTIVE_ON_ANOTHER_SESSION = (byte) 0x80;
    	public static final byte PAYLOAD_TYPE_IS_DISABLED = (byte) 0x81;
    	public static final byte PAYLOAD_ACTIVATION_LIMIT_REACHED = (byte) 0x82;
    	public static final byte CANNOT_ACTIVATE_PAYLOAD_WITH_ENCRYPTION = (byte) 0x83;
    	public static final byte CANNOT_ACTIVATE_PAYLOAD_WITHOUT_ENCRYPTION = (byte) 0x84;
    	
    	/**
    	 * Maps the five activation codes 0x80 to 0x84 to text; any other byte, including a success
    	 * code, gets the unknown-error message.
    	 */
    	public static String getActivatePayloadErrorString(byte error) {
    		switch (error) {
    			case PAYLOAD_ALREADY_ACTIVE_ON_ANOTHER_SESSION:
    				return "Payload already active on another session.";
    			case PAYLOAD_TYPE_IS_DISABLED:
    				return "Payload type is disabled.";
    			case PAYLOAD_ACTIVATION_LIMIT_REACHED:
    				return "Payload activation limit reached.";
    			case CANNOT_ACTIVATE_PAYLOAD_WITH_ENCRYPTION:
    				return "Cannot activate payload with encryption.";
    			case CANNOT_ACTIVATE_PAYLOAD_WITHOUT_ENCRYPTION:
    				return "Cannot activate payload without encryption.";
				default:
					return "Unknown error on activate payload.";
    		}
    	}
    }
    
    public static class SetSOLConfigurationParameters {
    	public static final byte PARAMETER_NOT_SUPPORT = (byte) 0x80;
    	public static final byte ATTEMPT_TO_SET_THE_SET_IN_PROGREES_WHEN_NOT_IN_THE_SET_COMPLETE_STATE = (byte) 0x81;
    	public static final byte ATTEMPT_TO_WRITE_READ_ONLY_PARAMETER = (byte) 0x82;
    	public static final byte ATTEMPT_TO_READ_WRITE_ONLY_PARAMETER = (byte) 0x83;
    	
    	/**
    	 * Covers 0x80 to 0x83; every other byte gets the generic message.
    	 */
    	public static String getSetSOLConfigurationParametersErrorString(byte error) {
    		switch (error) {
    			case PARAMETER_NOT_SUPPORT:
    				return "Parameter not support.";
    			case ATTEMPT_TO_SET_THE_SET_IN_PROGREES_WHEN_NOT_IN_THE_SET_COMPLETE_STATE:
    				return "Attempt to set the \"set in progrees\" when not in the \"set complete state\".";
    			case ATTEMPT_TO_WRITE_READ_ONLY_PARAMETER:
    				return "Attempt to write-read only parameter.";
    			case ATTEMPT_TO_READ_WRITE_ONLY_PARAMETER:
    				return "Attempt to read write-only parameter.";
				default:
					return "Unknown error on set SOL configuration parameters.";
    		}
    	}
    }
    
    public static class SetSessionPrivilegeLevel {
    	public static final byte REQUESTED_LEVEL_NOT_AVAILABLE_FOR_THIS_USER = (byte) 0x80;
    	public static final byte REQUESTED_LEVEL_EXCEEDS_CHANNEL_AND_OR_USER_PRIVILEGE_LIMIT = (byte) 0x81;
    	public static final byte CANNOT_DISABLE_USER_LEVEL_AUTHENTICATION = (byte) 0x82;
    	
    	/**
    	 * Covers 0x80 to 0x82; every other byte gets the generic message.
    	 */
    	public static String getSetSessionPrivilegeLevelErrorString(byte error) {
    		switch (error) {
    			case REQUESTED_LEVEL_NOT_AVAILABLE_FOR_THIS_USER:
    				return "Requested level not available for this user.";
    			case REQUESTED_LEVEL_EXCEEDS_CHANNEL_AND_OR_USER_PRIVILEGE_LIMIT:
    				return "Requested level exceeds channel and or user privilege limit.";
    			case CANNOT_DISABLE_USER_LEVEL_AUTHENTICATION:
    				return "Cannot disable user level authentication.";
				default:
					return "Unknown error on set session privilege level error.";
    		}
    	}
    }
	
    
    public static class MaxPrivLevel
    {
    	public static final byte HIGHEST_LEVEL              = 0x0;
    	public static final byte CALLBACK_LEVEL             = 0x1;
    	public static final byte USER_LEVEL                 = 0x2;
    	public static final byte OPERATOR_LEVEL             = 0x3;
    	public static final byte ADMINISTRATOR_LEVEL        = 0x4;
    	public static final byte OEM_PROPRIETARY_LEVEL      = 0x5;
		
		/**
		 * Any value outside 0 to 5, including a negative byte, returns "Unknown level.".
		 */
		public static String getMaxPrivLevelString(byte type)
		{
			switch(type)
			{
				case HIGHEST_LEVEL:              return "Highest level.";
				case CALLBACK_LEVEL:             return "Callback level.";
				case USER_LEVEL:                 return "User level.";
				case OPERATOR_LEVEL:             return "Operator level.";
				case ADMINISTRATOR_LEVEL:        return "Administrator level.";
				case OEM_PROPRIETARY_LEVEL:      return "OEM proprietary level.";
				default:                         return "Unknown level.";
			}
		}
    }
    
    public static class PayloadType
    {
    	public static final byte IPMI                    = 0x0;
    	public static final byte SOL                     = 0x1;
    	public static final byte OEM_EXPLICIT            = 0x2;
    	public static final byte RMCPP_OPEN_SESSION_REQUEST = 0x10;
    	public static final byte RMCPP_OPEN_SESSION_RESPONSE = 0x11;
        public static final byte RAKP_MESSAGE_1           = 0x12;
        public static final byte RAKP_MESSAGE_2          = 0x13;
        public static final byte RAKP_MESSAGE_3         = 0x14;
        public static final byte RAKP_MESSAGE_4         = 0x15;
        
    	/**
    	 * These two flags are single bits above every listed type code. A byte carrying either
    	 * bit, such as 0x81, matches no case in getPayloadTypeString and comes back as Unknown
    	 * unless the caller masks the bit off first.
    	 */
    	public static final byte PAYLOAD_IS_ENCRYPTED      = (byte)0x80;
    	public static final byte PAYLOAD_IS_AUTHENTICATED  = (byte)0x40;
    	
		public static String getPayloadTypeString(byte type)
		{
			switch(type)
			{
				case IPMI:                    return "IPMI(0)";
				case SOL:                     return "SOL";
				case OEM_EXPLICIT:            return "OEM explicit";
				case RMCPP_OPEN_SESSION_REQUEST: return "RMCP+ Open Session Request";
				case RMCPP_OPEN_SESSION_RESPONSE: return "RMCP+ Open Session Response";
				case RAKP_MESSAGE_1:               return "RAKP Message 1";
				case RAKP_MESSAGE_2:               return "RAKP Message 2";
				case RAKP_MESSAGE_3:               return "RAKP Message 3";
				case RAKP_MESSAGE_4:               return "RAKP Message 4";
				default:                      return "Unknown";
			}
		}
    }
	
	public static class AuthType
	{
		public static final byte NONE              = 0x0;      // these are the Authentcation Types
	    public static final byte MD2               = 0x1;
	    public static final byte MD5               = 0x2;
	    public static final byte RESERVED          = 0x3;
	    public static final byte STRAIGHT_PASSWORD = 0x4;
	    public static final byte OEM_PROPRIETARY   = 0x5;
	    public static final byte RMCPP             = 0x6;
		
		/**
		 * Values 0 to 6 have names, but code 3 and every unlisted value both read as "reserved",
		 * so the text cannot tell them apart.
		 */
		public static String getAuthTypeString(byte type)
		{
			switch(type)
			{
				case NONE:              return "NONE";
				case MD2:               return "MD2";
				case MD5:               return "MD5";
				case RESERVED:          return "reserved";
				case STRAIGHT_PASSWORD: return "straight password / key";
				case OEM_PROPRIETARY:   return "OEM proprietary";
				case RMCPP:             return "RMCP+";
				default:                return "reserved";
			}
		}
	}
	
	public static class RmcppStatus
	{
		public static final byte NO_ERRORS                                  = 0x00;
		public static final byte INSUFFICIENT_RESOURCES_TO_CREATE_A_SESSION = 0x01;
		public static final byte INVALID_SESSION_ID                         = 0x02;
		public static final byte INVALID_PAYLOAD_TYPE                       = 0x03;
		public static final byte INVALID_AUTHENTICATION_ALGORITHM           = 0x04;
		public static final byte INVALID_INTEGRITY_ALGORITHM                = 0x05;
		public static final byte NO_MATCHING_AUTHENTICATION_PAYLOAD         = 0x06;
		public static final byte NO_MATCHING_INTEGRITY_PAYLOAD              = 0x07;
		public static final byte INACTIVE_SESSION_ID                        = 0x08;
		public static final byte INVALID_ROLE                               = 0x09;
		public static final byte UNAUTHORIZED_ROLE_OR_PRIVILEGE_LEVEL_REQUESTED = 0x0a;
		public static final byte INSUFFICIENT_RESOURCES_TO_CREATE_A_SESSION_AT_THE_REQUESTED_ROLE = 0x0b;
		public static final byte INVALID_NAME_LENGTH                        = 0x0c;
		public static final byte UNAUTHORIZED_NAME                          = 0x0d;
		public static final byte UNAUTHORIZED_GUID                          = 0x0e;
		public static final byte INVALID_INTEGRITY_CHECK_VALUE              = 0x0f;
		public static final byte INVALID_CONFIDENTIALITY_ALGORITHM          = 0x10;
		public static final byte NO_CHIPHER_SUITE_MATCH_WITH_PROPOSED_SECURITY_ALGORITHM = 0x11;
		public static final byte ILLEGAL_OR_UNRECONGNIZED_PARAMETER         = 0x12;
		
		/**
		 * UNAUTHORIZED_NAME and INVALID_INTEGRITY_CHECK_VALUE return two-line messages phrased as
		 * session-setup failures, the latter reporting a bad password; anything past 0x12 is
		 * unknown.
		 */
		public static String getErrorString(byte error)
		{
			switch (error)
			{
				case NO_ERRORS:         	return "No Errors.";
				case INSUFFICIENT_RESOURCES_TO_CREATE_A_SESSION: return "Insufficient resources to create a session.";
				case INVALID_SESSION_ID: 	return "Invalid session id.";
				case INVALID_PAYLOAD_TYPE:	return "Invalid payload type.";
				case INVALID_AUTHENTICATION_ALGORITHM:	return "Invalid authentication algorithm.";
				case INVALID_INTEGRITY_ALGORITHM: 	return "Invalid integrity algorithm.";
				case NO_MATCHING_AUTHENTICATION_PAYLOAD: 	return "No matching authentication payload.";
				case NO_MATCHING_INTEGRITY_PAYLOAD:	return "No matching integrity payload.";
				case INACTIVE_SESSION_ID:    return "Inactive session id.";
				case INVALID_ROLE:       	return "Invalid role.";
				case UNAUTHORIZED_ROLE_OR_PRIVILEGE_LEVEL_REQUESTED: return "Unauthorized role or privilege level requested.";
				case INSUFFICIENT_RESOURCES_TO_CREATE_A_SESSION_AT_THE_REQUESTED_ROLE: return "Insufficient resources to create a session at the requested role.";
				case INVALID_NAME_LENGTH:   return "Invalid name length.";
				case UNAUTHORIZED_NAME:     return "Error: Unable to establish IPMI v2 / RMCP+ session.\n"
													+"Unauthorized Username.";
				case UNAUTHORIZED_GUID:     return "Unauthorized guid.";
				case INVALID_INTEGRITY_CHECK_VALUE: return "Error: Unable to establish IPMI v2 / RMCP+ session.\n"
														   +"Invalid Password.";
				case INVALID_CONFIDENTIALITY_ALGORITHM: return "Invalid confidentiality algorithm.";
				case NO_CHIPHER_SUITE_MATCH_WITH_PROPOSED_SECURITY_ALGORITHM: return "No chipher suite match with proposed security algorithm.";
				case ILLEGAL_OR_UNRECONGNIZED_PARAMETER:      return "Illegal or unrecongnized parameter.";
				default: 				return "Unknown RMCPP error";
			}
		}
	}
	
	/**
	 * This is an inner, non-static class, so each instance is tied to the IPMIConfStatus that
	 * created it, and the constructor creates one. It holds a 4-byte session id and a 16-byte auth
	 * code, both zero at the start. The getters hand out the arrays themselves, so writing into a
	 * returned array changes the stored value.
	 */
	public class IPMIV15Conf
	{
		private byte[] SessID = {0x00, 0x00, 0x00, 0x00};            ///< session id to verify the BMC return
		private byte[] MsgAuthCode = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		                              0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};       ///< IPMIv1.5 msg auth code

		public byte[] getSessID(){return SessID;}
		public byte[] getMsgAuthCode(){return MsgAuthCode;}
	}
	
	
	/**
	 * Connection settings fixed by the constructor; of these, only the port has a setter.
	 */
	private String BMC_IP;
	private short  SOL_UDP_PORT;
	private String USER_NAME;
	private byte[] USER_PASS;
	private int baudRate;
	private int nonVolatileBaudRate;
	
	/**
	 * Four-byte session sequence number, advanced only by getSessSeqNum.
	 */
	private byte[] sessSeqNum;
	
	/**
	 * Status pair read by getErrorString and isSOLActivated; the detail only has meaning together
	 * with its category.
	 */
	private byte SESSION_STATUS_CATEGORY;
	private byte SESSION_STATUS_DETAIL;
	
	private IPMIV15Conf m_IPMIV15Conf;

	/**
	 * Plain flags set from outside; the session counts as alive until setSessionAlive(false) is
	 * called.
	 */
	private boolean Encrypted = false;

	private boolean sessionAlive = true;
	
	public String getBMCIP()
	{
		return BMC_IP;
	}
	
	public short getBMCSOLUDPPort()
	{
		return SOL_UDP_PORT;
	}
	
	public void setSOLUDPPort(short s)
	{
		SOL_UDP_PORT = s;
	}
	
	public String getUserName()
	{
		return USER_NAME;
	}
	
	public byte[] getUserPass()
	{
		return USER_PASS;
	}
	
	/**
	 * Returns the current sequence number without advancing it, and returns the stored array
	 * itself.
	 */
	public byte[] getSessSeqNumOnly()
	{
		return sessSeqNum;
	}
	
	public int getBaudRate()
	{
		return baudRate;
	}
	
	public int getNonVolatileBaudRate()
	{
		return nonVolatileBaudRate;
	}
	
	/**
	 * Advances the counter before returning it. The bytes are turned into an int, incremented by
	 * one and converted back, so each call yields a value one greater than the previous call. The
	 * addition is plain int arithmetic and wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
	 */
	public byte[] getSessSeqNum()
	{
		int iSessSeqNum = Util.byteArrayToInt(sessSeqNum);
		iSessSeqNum = iSessSeqNum+1;
		sessSeqNum = Util.intToByteArray(iSessSeqNum);
		return sessSeqNum;
	}
	
	public byte getSessionStatusCategory()
	{
		return SESSION_STATUS_CATEGORY;
	}
	
	public byte getSessionStatusDetail()
	{
		return SESSION_STATUS_DETAIL;
	}
	
	/**
	 * Sets only the category and leaves the previous detail in place, which getErrorString will
	 * then read under the new category; use the two-argument form when the detail matters.
	 */
	public void setSessionStatus(byte category)
	{
		SESSION_STATUS_CATEGORY = category;	
	}
	
	public void setSessionStatus(byte category, byte detail)
	{
		SESSION_STATUS_CATEGORY = category;
		SESSION_STATUS_DETAIL = detail;
	}
	
	/**
	 * Stores the settings and resets session state: a zeroed sequence number, category NO_ERRORS,
	 * the default detail of zero and a fresh IPMIV15Conf.
	 */
	public IPMIConfStatus(String iP,short sOL_UDP_PORT,String uSER_NAME,String uSER_PASS, int baudRate, int nonVolatileBaudRate)
	{
		BMC_IP = iP;
		SOL_UDP_PORT = sOL_UDP_PORT;
		USER_NAME = uSER_NAME;
		// getBytes uses the platform default charset; an empty password becomes sixteen zero bytes
		// instead of an empty array.
		USER_PASS = uSER_PASS.getBytes();
		if(USER_PASS == null || USER_PASS.length == 0)
			USER_PASS = new byte[16];
		
		this.baudRate = baudRate;
		this.nonVolatileBaudRate = nonVolatileBaudRate;
		
		sessSeqNum = new byte[] {0x00, 0x00, 0x00, 0x00};
		SESSION_STATUS_CATEGORY = NO_ERRORS;
		m_IPMIV15Conf = new IPMIV15Conf();
	}

	public IPMIV15Conf getIPMIV15Conf()
	{
		return m_IPMIV15Conf;
	}

	public boolean getEncrypted()
	{
		return Encrypted;
	}

	public void setEncrypted(boolean enc)
	{
		Encrypted = enc;
	}

	public boolean getSessionAlive()
	{
		return sessionAlive;
	}
	
	public void setSessionAlive(boolean alive){
		this.sessionAlive = alive;
	}
	
	/**
	 * True only for category USER_DEFINED with detail SOL_RUNNING; any other pairing, including
	 * the initial NO_ERRORS, reads as not activated.
	 */
	public boolean isSOLActivated() {
		if (SESSION_STATUS_CATEGORY == USER_DEFINED &&
			SESSION_STATUS_DETAIL == SOL_RUNNING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Chooses a message by category, then by detail. For example, category ACTIVATE_PAYLOAD with
	 * detail (byte) 0x82 returns "Payload activation limit reached.". Category NO_ERRORS ignores
	 * the detail, and a category outside 0 to 7 leaves the switch and gets the generic text.
	 */
	public String getErrorString() 
	{
		switch (SESSION_STATUS_CATEGORY) {
			case NO_ERRORS:
				return "No error.";
			case USER_DEFINED:
				// Under USER_DEFINED, only HOST_CONNECT_FAILURE has its own text, and every other
				// detail is looked up as an RMCP+ status code. The default label is written first,
				// but Java still tests the case label before falling back to the default.
				switch (SESSION_STATUS_DETAIL) {
					default:
						return RmcppStatus.getErrorString(SESSION_STATUS_DETAIL);
					case HOST_CONNECT_FAILURE:
						return "Error: Unable to establish IPMI v2 / RMCP+ session.\nCan't connect to BMC\n";
				}
			case RMCPP:
				return RmcppStatus.getErrorString(SESSION_STATUS_DETAIL);
			case SET_SESSION_PRIVILEGE_LEVEL:
				return SetSessionPrivilegeLevel.getSetSessionPrivilegeLevelErrorString(SESSION_STATUS_DETAIL);
			case SET_SOL_CONFIGURATION_PARAMETERS:
				return SetSOLConfigurationParameters.getSetSOLConfigurationParametersErrorString(SESSION_STATUS_DETAIL);
			case ACTIVATE_PAYLOAD:
				return ActivatePayload.getActivatePayloadErrorString(SESSION_STATUS_DETAIL);
			case DEACTIVATE_PAYLOAD:
				return DeactivatePayload.getDeactivatePayloadErrorString(SESSION_STATUS_DETAIL);
			case CLOSE_SESSION:
				return CloseSession.getCloseSessionErrorString(SESSION_STATUS_DETAIL);
		}
		
		return "Unknown error.";
	}
	
}
