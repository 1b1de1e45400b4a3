package com.fennolio.jsol.IPMI.command;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.fennolio.jsol.IPMI.CipherSuite;
import com.fennolio.jsol.IPMI.IPMIConfStatus;
import com.fennolio.jsol.IPMI.IPMISession;

import java.io.InputStream;

import org.junit.Test;

/**
 * How replies are read: the IPMI version a channel offers, what a completion code records, which
 * parser a payload type reaches, and how SOL data comes out of the session's stream.
 */
public class ReplyRulesTest {
	
	// an IPMI message as the BMC answers: rqAddr, netFn, checksum, rsAddr, rqSeq, command,
	// completion code, data, checksum (the checksums are not read)
	private static byte[] reply(int command, int completionCode, int... data) {
		// The 8 bytes around the data; both checksum bytes stay 0.
		byte[] message = new byte[data.length + 8];
		message[0] = (byte) 0x81;
		// 0x1c is response netFn 0x07 shifted left by two.
		message[1] = (byte) 0x1c;
		message[3] = (byte) 0x20;
		message[5] = (byte) command;
		message[6] = (byte) completionCode;
		for (int i = 0; i < data.length; i++)
			message[7 + i] = (byte) data[i];
		return message;
	}
	
	// nothing answers here, so the session object is built without a BMC; with the suite set to
	// none its SOL acks go out in the clear
	private static IPMISession unanswered() {
		IPMISession session = new IPMISession("127.0.0.3", (short) 623, "admin", "secret", 4, 4);
		session.getCipherSuite().setIntegrityAlgorithm(CipherSuite.INTEGRITY_ALGORITHM_NONE);
		session.getCipherSuite().setConfidentialityAlgorithm(CipherSuite.CONFIDENTIALITY_ALGORITHM_NONE);
		return session;
	}
	
	// an IPMI v2.0 packet as the BMC sends it: RMCP header, auth type, payload type, session ID,
	// sequence number, payload length (little-endian), payload
	private static byte[] packet(int payloadType, byte[] payload) {
		// 16 header bytes: RMCP 4, auth type, payload type, session ID 4, sequence 4, length 2;
		// only the low length byte is set, so payloads must stay under 256 bytes.
		byte[] packet = new byte[16 + payload.length];
		packet[0] = 0x06;
		packet[2] = (byte) 0xff;
		packet[3] = 0x07;
		packet[4] = 0x06;
		packet[5] = (byte) payloadType;
		packet[14] = (byte) payload.length;
		System.arraycopy(payload, 0, packet, 16, payload.length);
		return packet;
	}
	
	@Test
	public void cipherSuiteNamesEveryDeclaredCode() {
		CipherSuite suite = unanswered().getCipherSuite();
		suite.setIntegrityAlgorithm(CipherSuite.INTEGRITY_ALGORITHM_MD5_128);
		suite.setConfidentialityAlgorithm(CipherSuite.CONFIDENTIALITY_ALGORITHM_XRC4_40);
		assertThat(suite.toString(), containsString("MD5-128"));
		assertThat(suite.toString(), containsString("xRC4-40"));
	}
	
	@Test
	public void authenticatedOnlyPayloadsReachTheirParsers() {
		IPMISession session = unanswered();
		// an integrity-only session's reply: authenticated bit without the encrypted one
		assertTrue(session.getPacketParse().parseReceivePacket(packet(0x40, reply(0x01, 0, 0x20))));
		assertEquals("20", session.getIPMIMessage().getRsData());
		// 0x41 is an authenticated SOL payload: packet 1, with no ack and no data.
		assertTrue(session.getPacketParse().parseReceivePacket(packet(0x41, new byte[] { 1, 0, 0, 0 })));
	}
	
	@Test
	public void solDataThatAlsoAcksComesOutInPartsAsBytes() throws Exception {
		IPMISession session = unanswered();
		// packet 1, which also acknowledges our packet 1, carrying "hi" and 0xff
		assertTrue(session.getPacketParse().parseReceivePacket(
				packet(0x01, new byte[] { 1, 1, 0, 0, 'h', 'i', (byte) 0xff })));
		InputStream in = session.getSOL().getSOLInputStream();
		byte[] buffer = new byte[2];
		// A read of two bytes gets exactly the first two; 0xff then comes out as 255, not -1, and
		// an empty stream reads -1.
		assertEquals(2, in.read(buffer, 0, 2));
		assertEquals("hi", new String(buffer, "ISO-8859-1"));
		assertEquals(0xff, in.read());
		assertEquals(-1, in.read());
	}
	
	@Test
	public void channelOffersIPMIv2OnlyWithItsBitSet() {
		ChanAuthCap v2 = new ChanAuthCap();
		// The fourth data byte is 0x03 here, with bit 1 set, and 0x01 in the next case.
		assertTrue(v2.IPMIDataParse(reply(0x38, 0, 0x0e, 0x97, 0x04, 0x03, 0, 0, 0, 0)));
		assertEquals(2, v2.getIpmiVerSupport());
		ChanAuthCap v15 = new ChanAuthCap();
		assertTrue(v15.IPMIDataParse(reply(0x38, 0, 0x0e, 0x17, 0x04, 0x01, 0, 0, 0, 0)));
		assertEquals(1, v15.getIpmiVerSupport());
	}
	
	@Test
	public void completionCodeDecidesAndRecordsUnderTheCommand() {
		IPMISession session = unanswered();
		IPMIMessage message = session.getIPMIMessage();
		IPMIConfStatus status = session.getIPMIConfStatus();
		
		// 0x21 is Set SOL Configuration, so code 0x81 is explained from that step's table.
		assertFalse(message.IPMIDataParse(reply(0x21, 0x81)));
		assertEquals(IPMIConfStatus.SET_SOL_CONFIGURATION_PARAMETERS, status.getSessionStatusCategory());
		assertThat(status.getErrorString(), containsString("set in progrees"));
		
		// a raw command's failure leaves the session's status alone
		assertFalse(message.IPMIDataParse(reply(0x01, 0xc1)));
		assertEquals(IPMIConfStatus.SET_SOL_CONFIGURATION_PARAMETERS, status.getSessionStatusCategory());
		
		// Activate Payload data: 4 auxiliary bytes, the two payload sizes, port 0x70 0x02 (624),
		// then 0xffff.
		assertTrue(message.IPMIDataParse(reply(0x48, 0, 0, 0, 0, 0, 0xff, 0, 0xff, 0, 0x70, 0x02, 0xff, 0xff)));
		assertEquals(624, status.getBMCSOLUDPPort());
		assertEquals("00000000ff00ff007002ffff", message.getRsData());
	}
}
