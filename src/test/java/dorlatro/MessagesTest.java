package dorlatro;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.zip.Deflater;

import org.junit.Test;

import dorlatro.connection.Message;

public class MessagesTest
{
	/** Sends the message through the wire framing and reads it back. */
	private static Message wire(Message m) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		m.write(out, false, false);
		return new Message(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), false);
	}

	@Test
	public void stringPairsRoundTrip() throws Exception
	{
		String[] s = {"a", null, "", "\u00e9t\u00e9 \u4e2d"};
		assertArrayEquals(s, Messages.unmarshallStrings(wire(new Message(8, 3015, Messages.marshallStrings(s)))));

		Message chat = wire(Messages.marshallChatMessage(true, "Ann", "n1", "hi"));
		assertEquals(Message.TEXT, chat.getRequest());
		assertEquals(0x40, chat.getFlags() & 0x40);
		String[] c = Messages.unmarshallChatMessage(chat);
		assertEquals("Ann", c[1]); assertEquals("n1", c[2]); assertEquals("hi", c[3]);
		assertEquals(0, Messages.marshallChatMessage(false, "Ann", "n1", "hi").getFlags() & 0x40);
		assertEquals("Enable", Messages.unmarshallChatMessage(Messages.marshallChatInfo("Ann", "n1", "Enable"))[3]);

		assertEquals("", Messages.unmarshallControlCommand(wire(Messages.marshallControlCommand("ViewportApplet", "Start")))[2]);
		assertEquals("Filter", Messages.unmarshallControlCommand(Messages.marshallControlCommand("ViewportApplet", "Start", "Filter"))[2]);

		// TransferControl: [0] role, [1] url, [2] node, then the applets
		String[] r = Messages.unmarshallRedirectionRequest(Messages.marshallRedirectionRequest("TransferControl", null, null, "Host", new String[] {"n2", "ChatApplet"}));
		assertArrayEquals(new String[] {"Host", "TransferControl", "n2", "ChatApplet"}, r);
		assertEquals("_top", Messages.unmarshallRedirectionRequest(Messages.marshallRedirectionRequest("u", null, null, "_top", null))[0]);

		Object[] o = Messages.unmarshallAcceptControlRequest(Messages.marshallAcceptControlRequest(Integer.valueOf(7), Boolean.TRUE));
		assertEquals(7, ((Integer)o[0]).intValue()); assertEquals(Boolean.TRUE, o[2]);
		o = Messages.unmarshallControlUpdate(wire(Messages.marshallControlUpdateRequest(10, new byte[] {1, 0}, true, true)));
		assertEquals(10, ((Integer)o[0]).intValue()); assertArrayEquals(new byte[] {1, 0}, (byte[])o[2]);
		assertNull(Messages.unmarshallControlUpdate(Messages.marshallControlUpdateRequest(14, null, false, false))[2]);

		o = Messages.unmarshallPauseRequest(Messages.marshallPauseRequest(new String[] {"n1"}, 3));
		assertArrayEquals(new String[] {"n1"}, (String[])o[0]); assertEquals(3, ((Integer)o[1]).intValue());

		Object[] f = Messages.unmarshallGetFiltersResponse(wire(Messages.marshallSetFiltersRequest(new String[] {"n1", "n2"}, new byte[][] {{1}, {0, 1}})));
		assertArrayEquals(new String[] {"n1", "n2"}, (String[])f[0]);
		assertArrayEquals(new byte[] {0, 1}, ((byte[][])f[1])[1]);

		Object[] st = Messages.unmarshallStatisticsResponse(new Message(8, 4009, Messages.marshallStrings(new String[] {"n1", "n2", "1,2", ""})));
		assertArrayEquals(new String[] {"n1", "n2"}, (String[])st[0]);
		assertArrayEquals(new int[] {1, 2}, ((int[][])st[1])[0]);

		o = Messages.unmarshallFileRequest(wire(Messages.marshallFileMessage(4, 2, new String[] {"a", "b"}, true, true)));
		assertEquals(4, ((Integer)o[0]).intValue()); assertEquals(2, ((Integer)o[1]).intValue());
		assertArrayEquals(new String[] {"a", "b"}, (String[])o[2]);
		assertNull(Messages.unmarshallFileRequest(Messages.marshallFileMessage(2, 0, null, true, true))[2]);
		assertNull(Messages.unmarshallRecorderRequest(Messages.marshallRecorderRequest(1, 0, null))[2]);
	}

	@Test
	public void nodeUpdatesCarryTheJoinersProperties() throws Exception
	{
		String[] p = Messages.unmarshallNodeUpdate(wire(Messages.marshallJoinGroupRequest("s1", "WebExtra", "u1", true, new Dimension(800, 600), true)));
		assertTrue(p.length >= 50);
		assertEquals("s1", p[Statics.USER_SESSION_ID]); assertEquals("u1", p[Statics.USER_ID]);
		assertEquals("800", p[40]); assertEquals("600", p[41]);
		assertEquals(System.getProperty("os.name"), p[45]);
		assertTrue(Messages.isHost(p)); assertTrue(Messages.sessionHost(p)); assertTrue(Messages.cipherEnabled(p));
		assertTrue(Messages.isNodeType(p, "WebExtra")); assertFalse(Messages.isNodeType(p, "Group"));
		assertEquals(System.getProperty("os.name").startsWith("Windows"), Messages.isWindowsOS(p));
		Messages.setCount(p, "5");
		assertEquals("5", p[38]);

		String[] info = new String[20];
		info[0] = "s2"; info[1] = "WebInteractive"; info[2] = "Bob"; info[3] = "User"; info[9] = "L9";
		p = Messages.unmarshallNodeUpdate(Messages.marshallJoinGroupRequest(info, new Dimension(1, 2)));
		assertFalse(Messages.isHost(p)); assertFalse(Messages.cipherEnabled(p));
		assertEquals("L9", p[39]); assertEquals("Bob", p[Statics.USER_ID]);
		assertTrue(Messages.cipherEnabled("Enable")); assertFalse(Messages.cipherEnabled("Disable"));
	}

	@Test
	public void signedAndDistributeWrappersCarryTheInnerMessage() throws Exception
	{
		Message inner = new Message(10, 0, new byte[] {6, 2, 3});
		Message signed = wire(Messages.marshallSignedMessage("n1", inner));
		assertEquals(10, signed.getControl());
		Object[] o = Messages.unmarshallSignedMessage(signed);
		assertEquals("n1", ((String[])o[0])[0]);
		Message back = (Message)o[1];
		assertEquals(10, back.getControl());
		assertArrayEquals(inner.buffer, back.buffer);
		assertEquals(6, Messages.getSignedDataInteger(signed, 0, 1));
		assertNull(Messages.unmarshallSignedMessage(inner));

		Message chat = Messages.marshallChatMessage(false, "Ann", "n1", "hi");
		o = Messages.unmarshallSignedMessage(wire(Messages.marshallDistributeRequest(new String[] {"n2", "n3"}, chat)));
		assertArrayEquals(new String[] {"n2", "n3"}, (String[])o[0]);
		assertEquals(1, ((Message)o[1]).getControl());
		assertEquals("hi", Messages.unmarshallChatMessage((Message)o[1])[3]);
	}

	@Test
	public void pollingAndPing() throws Exception
	{
		Object[] o = Messages.unmarshallPollingMessage(wire(Messages.marshallPollingMessage(2, 1, new String[] {"Q", "", "A"})));
		assertEquals(2, ((Integer)o[1]).intValue()); assertEquals(1, ((Integer)o[2]).intValue());
		assertArrayEquals(new String[] {"Q", "", "A"}, (String[])o[3]);
		o = Messages.unmarshallPollingMessage(Messages.marshallPollingMessage(69, null));
		assertEquals(69, ((Integer)o[1]).intValue()); assertNull(o[3]);
		// a signed answer is no poll for a user, and an unsigned poll is no answer for the host
		Message answer = Messages.marshallSignedMessage("n1", Messages.marshallPollingMessage(0, new String[] {null, "1"}));
		assertNull(Messages.unmarshallPollingMessage(answer));
		assertEquals("1", ((String[])Messages.unmarshallPollingMessage((Message)Messages.unmarshallSignedMessage(answer)[1])[3])[1]);

		Message ping = wire(Messages.marshallPingRequest("me", "peer"));
		assertEquals(3006, ping.getRequest());
		o = Messages.unmarshallPingMessage(ping);
		long sent = ((long[][])o[1])[0][0];
		assertEquals("peer", ((String[])o[0])[0]);
		assertEquals(0L, ((long[][])o[1])[0][2]);
		o = Messages.unmarshallPingMessage(wire(Messages.marshallPingResponse(ping)));
		assertEquals(sent, ((long[][])o[1])[0][0]);
		assertTrue(((long[][])o[1])[0][2] != 0L);
		assertEquals("peer", ((String[])o[0])[0]);
	}

	@Test
	public void archiveSummaryKeepsItsLength()
	{
		String[] a = new String[10];
		a[0] = "1"; a[1] = "0"; a[2] = "Dorlatro"; a[9] = "V1.0.1.0";
		String[] b = a.clone();
		b[0] = "123456"; b[1] = "2147483647"; b[5] = "99"; b[8] = "7";
		Message m = Messages.marshallArchiveSummary(b);
		assertEquals(Messages.marshallArchiveSummary(a).bufferLength, m.bufferLength);
		assertArrayEquals(b, Messages.unmarshallArchiveSummary(m));
	}

	@Test
	public void dataInflatesThroughMessageRead() throws Exception
	{
		Deflater zip = new Deflater();
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i % 7);
		for (int n = 0; n < 2; n++)
		{
			Message m = wire(Messages.marshallData(zip, 3, data, 100, 4000, 8));
			assertTrue(m.isCompressed());
			assertEquals(8, m.getFlags() & 8);
			assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, 4100), m.read());
		}

		// a file response lists its chunks; an archive chunk (time first) is none
		Message response = new Message(Message.FILE_IO, 0, Messages.marshallSetFiltersRequest(new String[0], new byte[][] {{1, 2}, {3}}).buffer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.write(out, false, false);
		byte[] b = out.toByteArray();
		assertTrue(Messages.checkFileResponse(b));
		assertArrayEquals(new byte[] {3}, (byte[])Messages.unmarshallFileResponse(b)[1]);
		assertFalse(Messages.checkFileResponse(new byte[] {16, 4, 0, 0, 0, 0, 0, 0, 16, 4, 11, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
	}
}
