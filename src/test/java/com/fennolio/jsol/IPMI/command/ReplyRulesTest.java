package com.fennolio.jsol.IPMI.command;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.fennolio.jsol.IPMI.IPMIConfStatus;
import com.fennolio.jsol.IPMI.IPMISession;

import org.junit.Test;

/**
 * How replies are read: the IPMI version a channel offers, and what a completion code records.
 */
public class ReplyRulesTest {
	
	// an IPMI message as the BMC answers: rqAddr, netFn, checksum, rsAddr, rqSeq, command,
	// completion code, data, checksum (the checksums are not read)
	private static byte[] reply(int command, int completionCode, int... data) {
		byte[] message = new byte[data.length + 8];
		message[0] = (byte) 0x81;
		message[1] = (byte) 0x1c;
		message[3] = (byte) 0x20;
		message[5] = (byte) command;
		message[6] = (byte) completionCode;
		for (int i = 0; i < data.length; i++)
			message[7 + i] = (byte) data[i];
		return message;
	}
	
	@Test
	public void channelOffersIPMIv2OnlyWithItsBitSet() {
		ChanAuthCap v2 = new ChanAuthCap();
		assertTrue(v2.IPMIDataParse(reply(0x38, 0, 0x0e, 0x97, 0x04, 0x03, 0, 0, 0, 0)));
		assertEquals(2, v2.getIpmiVerSupport());
		ChanAuthCap v15 = new ChanAuthCap();
		assertTrue(v15.IPMIDataParse(reply(0x38, 0, 0x0e, 0x17, 0x04, 0x01, 0, 0, 0, 0)));
		assertEquals(1, v15.getIpmiVerSupport());
	}
	
	@Test
	public void completionCodeDecidesAndRecordsUnderTheCommand() {
		// nothing answers here, so the session object is built without a BMC
		IPMISession session = new IPMISession("127.0.0.3", (short) 623, "admin", "secret", 4, 4);
		IPMIMessage message = session.getIPMIMessage();
		IPMIConfStatus status = session.getIPMIConfStatus();
		
		assertFalse(message.IPMIDataParse(reply(0x21, 0x81)));
		assertEquals(IPMIConfStatus.SET_SOL_CONFIGURATION_PARAMETERS, status.getSessionStatusCategory());
		assertThat(status.getErrorString(), containsString("set in progrees"));
		
		// a raw command's failure leaves the session's status alone
		assertFalse(message.IPMIDataParse(reply(0x01, 0xc1)));
		assertEquals(IPMIConfStatus.SET_SOL_CONFIGURATION_PARAMETERS, status.getSessionStatusCategory());
		
		assertTrue(message.IPMIDataParse(reply(0x48, 0, 0, 0, 0, 0, 0xff, 0, 0xff, 0, 0x70, 0x02, 0xff, 0xff)));
		assertEquals(624, status.getBMCSOLUDPPort());
		assertEquals("00000000ff00ff007002ffff", message.getRsData());
	}
}
