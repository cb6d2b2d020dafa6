package dorlatro;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import dorlatro.connection.Message;
import dorlatro.utilities.BufferConversion;

/**
 * Builds and reads the protocol messages.
 *
 * One body layout carries every list: a 4-byte count, then for each item a 4-byte length (-1 for
 * null) and its bytes (strings as UTF-8); numbers travel as decimal text and flags as "1"/"0".
 * Server and peer notices use control 8 and these requests:
 * 2001/2002 control start/stop {control, host, init bytes}; 3001 node update and 4004 join, both
 * node properties; 3002/3003 accepted/rejected; 3004 leave; 3005 terminate {nodes};
 * 3006 ping {to, from, 5 times}; 3007 signal {node, signal}; 3008 alert {text};
 * 3009/3010 enable/accept control {control, flag}; 3011 control command {applet, state, option};
 * 3012 redirection {target, url, node, ...}; 3013 clipboard {text}; 4000 nop; 4001 heart beat;
 * 4002 distribute {nodes, embedded message}; 4006 set filters and 4007 filters {nodes, filter bytes};
 * 4009 statistics {lookups} answered by {lookups, "v,v,.." per lookup}; 4010 flushed
 * {node, 0, control, 0}; 4012/4013 pause/resume {control, nodes}; 4014 command; 4015 database query;
 * 4016 file request and 4017 recorder request {command, argument, strings...}; 4020 monitor
 * {queue, Enable/Disable, flag}; 4023 echo {text, count}. A signed message keeps the control and
 * request of the message it embeds, and like a distribute request it sets FLAG_EMBEDDED; both read
 * back with unmarshallSignedMessage.
 */
public class Messages
{
	private static final int MANAGER		= Message.SUPERVISOR;

	// node properties after the Statics USER_* indexes
	private static final int GROUP_COUNT	= 38;
	private static final int LID			= 39;
	private static final int SCREEN			= 40;	// width, height
	private static final int SYSTEM			= 42;	// java vendor/version/class version, os name/version/arch
	private static final int CERTIFICATE	= 48;
	private static final int PROPERTIES		= 50;

	private static final String[] SYSTEM_KEYS = {"java.vendor", "java.version", "java.class.version",
												 "os.name", "os.version", "os.arch"};

	private static final int SUMMARY_FIELD	= 32;
	private static final int NO_ANSWER		= 0xFFFF;

	// ----- the list layout ---------------------------------------------------------------------

	private static byte[] pack(byte[][] items)
	{
		int size = 4;

		for (int i = 0; i < items.length; i++)
			size += 4 + (items[i] != null ? items[i].length : 0);

		byte[] b = new byte[size];

		BufferConversion.intToBytes(items.length, b, 0, 4);

		for (int i = 0, at = 4; i < items.length; i++)
		{
			BufferConversion.intToBytes(items[i] != null ? items[i].length : -1, b, at, 4);
			at += 4;

			if (items[i] != null)
			{
				System.arraycopy(items[i], 0, b, at, items[i].length);
				at += items[i].length;
			}
		}
		return b;
	}

	private static byte[][] unpack(byte[] b, int at)
	{
		if (b == null || b.length < at + 4)
			return new byte[0][];

		byte[][] items = new byte[BufferConversion.bytesToInt(b, at, 4)][];

		at += 4;

		for (int i = 0; i < items.length; i++)
		{
			int length = BufferConversion.bytesToInt(b, at, 4);

			at += 4;

			if (length >= 0)
			{
				items[i] = Arrays.copyOfRange(b, at, at + length);
				at += length;
			}
		}
		return items;
	}

	private static byte[][] items(String[] strings, int extra)
	{
		int count = (strings != null ? strings.length : 0);
		byte[][] items = new byte[count + extra][];

		for (int i = 0; i < count; i++)
			items[i] = (strings[i] != null ? strings[i].getBytes(StandardCharsets.UTF_8) : null);
		return items;
	}

	private static String[] strings(byte[][] items, int from, int to)
	{
		String[] strings = new String[Math.max(to - from, 0)];

		for (int i = 0; i < strings.length; i++)
			strings[i] = (items[from + i] != null ? new String(items[from + i], StandardCharsets.UTF_8) : null);
		return strings;
	}

	private static String[] join(String[] head, String[] tail)
	{
		if (tail == null)
			return head;

		String[] strings = Arrays.copyOf(head, head.length + tail.length);

		System.arraycopy(tail, 0, strings, head.length, tail.length);
		return strings;
	}

	private static Message manager(int request, String... strings)
	{
		return new Message(MANAGER, request, marshallStrings(strings));
	}

	private static String flag(boolean b)		{return b ? "1" : "0";}
	private static boolean isSet(String s)		{return "1".equals(s);}

	public static byte[] marshallStrings(String[] strings)
	{
		return pack(items(strings, 0));
	}

	public static String[] unmarshallStrings(Message message)
	{
		byte[][] items = unpack(message.buffer, 0);

		return strings(items, 0, items.length);
	}

	// ----- chat (control 1) --------------------------------------------------------------------

	/**
	 * [1] display identifier, [2] sender node, [3] text; a broadcast carries FLAG_ARCHIVE.
	 */
	public static Message marshallChatMessage(boolean broadcast, String identifier, String node, String text)
	{
		byte[] body = marshallStrings(new String[] {null, identifier, node, text});

		return new Message(Message.CHAT, Message.TEXT, body, body.length, (broadcast ? Message.FLAG_ARCHIVE : 0));
	}

	public static Message marshallChatInfo(String identifier, String node, String state)
	{
		return new Message(Message.CHAT, Message.INFO, marshallStrings(new String[] {null, identifier, node, state}));
	}

	public static String[] unmarshallChatMessage(Message message)	{return unmarshallStrings(message);}

	// ----- peer requests, delivered through a distribute request -------------------------------

	public static Message marshallControlCommand(String applet, String state)
	{
		return marshallControlCommand(applet, state, null);
	}

	public static Message marshallControlCommand(String applet, String state, String option)
	{
		return manager(3011, applet, state, (option != null ? option : ""));
	}

	public static String[] unmarshallControlCommand(Message message)	{return unmarshallStrings(message);}

	/**
	 * [0] target frame or role, [1] url, then extra (for TransferControl: the host node and the
	 * applets to start), else node and session.
	 */
	public static Message marshallRedirectionRequest(String url, String node, String session, String target, String[] extra)
	{
		return manager(3012, join(new String[] {target, url}, (extra != null ? extra : new String[] {node, session})));
	}

	public static String[] unmarshallRedirectionRequest(Message message)	{return unmarshallStrings(message);}

	public static Message marshallSignalRequest(String node, String signal)	{return manager(3007, node, signal);}

	public static String[] unmarshallSignalRequest(Message message)	{return unmarshallStrings(message);}

	public static Message marshallPeerResponse(boolean accept)	{return new Message(MANAGER, accept ? 3002 : 3003, null);}

	public static Message marshallEnableControlRequest(Integer control, Boolean enable)
	{
		return manager(3009, control.toString(), flag(enable.booleanValue()));
	}

	public static Message marshallAcceptControlRequest(Integer control, Boolean accept)
	{
		return manager(3010, control.toString(), flag(accept.booleanValue()));
	}

	/**
	 * [0] control, [2] the flag.
	 */
	public static Object[] unmarshallEnableControlRequest(Message message)
	{
		String[] s = unmarshallStrings(message);

		return new Object[] {Integer.valueOf(s[0]), null, Boolean.valueOf(isSet(s[1]))};
	}

	public static Object[] unmarshallAcceptControlRequest(Message message)	{return unmarshallEnableControlRequest(message);}

	public static Message marshallClipboard(String text)	{return manager(3013, text);}

	public static Object unmarshallClipboard(Message message)	{return unmarshallStrings(message)[0];}

	public static String unmarshallAlertMessage(Message message)	{return unmarshallStrings(message)[0];}

	/**
	 * The inner message travels whole; the server delivers it unchanged to the nodes.
	 */
	public static Message marshallDistributeRequest(String[] nodes, Message inner)
	{
		return embed(MANAGER, 4002, nodes, inner);
	}

	// ----- signed messages ---------------------------------------------------------------------

	public static Message marshallSignedMessage(String node, Message inner)
	{
		return embed(inner.getControl(), inner.getRequest(), new String[] {node}, inner);
	}

	private static Message embed(int control, int request, String[] names, Message inner)
	{
		byte[][] items = items(names, 1);
		byte[] bytes = new byte[Message.HEADER_SIZE + inner.bufferLength];

		System.arraycopy(inner.header, 0, bytes, 0, Message.HEADER_SIZE);

		if (inner.bufferLength > 0)
			System.arraycopy(inner.buffer, 0, bytes, Message.HEADER_SIZE, inner.bufferLength);

		items[items.length - 1] = bytes;
		byte[] body = pack(items);

		return new Message(control, request, body, body.length, Message.FLAG_EMBEDDED);
	}

	/**
	 * [0] the signer (or the distribute nodes), [1] the embedded message; null when not embedded.
	 */
	public static Object[] unmarshallSignedMessage(Message message)
	{
		if (!message.isEmbedded())
			return null;

		byte[][] items = unpack(message.buffer, 0);
		byte[] inner = items[items.length - 1];

		return new Object[] {strings(items, 0, items.length - 1), new Message(inner, 0, inner.length - Message.HEADER_SIZE)};
	}

	public static int getSignedDataInteger(Message message, int offset, int size)
	{
		Object[] signed = unmarshallSignedMessage(message);
		Message inner = (signed != null ? (Message)signed[1] : message);

		return BufferConversion.bytesToInt(inner.buffer, offset, size);
	}

	// ----- session (requests to the server and its notices) ------------------------------------

	public static Message marshallJoinGroupRequest(String sessionId, String type, String userId, boolean host, Dimension screen, boolean castEncrypt)
	{
		return manager(4004, joinProperties(sessionId, type, userId, host, screen, castEncrypt));
	}

	/**
	 * info: [0] session, [1] type, [2] user, [3] "Host" or "User", [9] LID.
	 */
	public static Message marshallJoinGroupRequest(String[] info, Dimension screen)
	{
		String[] properties = joinProperties(info[0], info[1], info[2], "Host".equals(info[3]), screen, false);

		properties[LID] = info[9];
		return manager(4004, properties);
	}

	/**
	 * The joiner's node properties as far as the client knows them; the server fills the rest.
	 */
	private static String[] joinProperties(String sessionId, String type, String userId, boolean host, Dimension screen, boolean castEncrypt)
	{
		String[] p = new String[PROPERTIES];

		Arrays.fill(p, "");
		p[Statics.USER_SESSION_ID] = sessionId;
		p[Statics.USER_ID] = userId;
		p[Statics.USER_HOST] = flag(host);
		p[Statics.USER_TYPE] = type;
		p[Statics.USER_SESSION_CIPHER] = flag(castEncrypt);
		p[SCREEN] = Integer.toString(screen.width);
		p[SCREEN + 1] = Integer.toString(screen.height);

		for (int i = 0; i < SYSTEM_KEYS.length; i++)
			p[SYSTEM + i] = System.getProperty(SYSTEM_KEYS[i], "");

		p[CERTIFICATE] = flag(PrivilegeManager.digitalCertificate());
		return p;
	}

	public static Message marshallNodeUpdate(String[] properties, boolean unused)
	{
		return new Message(MANAGER, 3001, (properties != null ? marshallStrings(properties) : null));
	}

	public static String[] unmarshallNodeUpdate(Message message)	{return unmarshallStrings(message);}

	public static Message marshallLeaveGroupRequest()	{return new Message(MANAGER, 3004, null);}

	public static Message marshallTerminateRequest(String[] nodes)	{return manager(3005, nodes);}

	public static Message marshallCommandMessage(String[] args)	{return manager(4014, args);}

	public static String[] unmarshallCommandMessage(Message message)	{return unmarshallStrings(message);}

	public static Message marshallDataBaseQuery(String[] query)	{return manager(4015, query);}

	public static String[] unmarshallDataBaseQuery(Message message)	{return unmarshallStrings(message);}

	public static Message marshallNopRequest()			{return new Message(MANAGER, 4000, null);}

	public static Message marshallHeartBeatRequest()	{return new Message(MANAGER, 4001, null);}

	/**
	 * Asks the server for the control's initial data (chat history), answered on that control
	 * with request INIT.
	 */
	public static Message marshallInitControlRequest(int control)	{return new Message(control, Message.INIT, null);}

	public static Message marshallMonitorMessage(boolean b, boolean enable, String queueId)
	{
		return manager(4020, queueId, (enable ? "Enable" : "Disable"), flag(b));
	}

	public static Message marshallEchoRequest(String text, int count)	{return manager(4023, text, Integer.toString(count));}

	/**
	 * The server puts the flushing node in [0]: {node, "0" user, control, count}.
	 */
	public static Message marshallFlushedMessage(int control)	{return manager(4010, null, "0", Integer.toString(control), "0");}

	public static String[] unmarshallFlushedMessage(Message message)	{return unmarshallStrings(message);}

	public static Message marshallControlUpdateRequest(int control, byte[] init, boolean start, boolean host)
	{
		byte[][] items = items(new String[] {Integer.toString(control), flag(host)}, 1);

		items[2] = init;
		return new Message(MANAGER, (start ? Message.CONTROL_START : Message.CONTROL_STOP), pack(items));
	}

	/**
	 * [0] control, [1] host, [2] init bytes or null.
	 */
	public static Object[] unmarshallControlUpdate(Message message)
	{
		byte[][] items = unpack(message.buffer, 0);
		String[] s = strings(items, 0, 2);

		return new Object[] {Integer.valueOf(s[0]), Boolean.valueOf(isSet(s[1])), items[2]};
	}

	// ----- ping and statistics -----------------------------------------------------------------

	public static Message marshallPingRequest()	{return marshallPingRequest(null, null);}

	public static Message marshallPingRequest(String fromNode, String toNode)
	{
		return ping(new String[] {toNode, fromNode}, new long[] {System.currentTimeMillis(), 0, 0, 0, 0});
	}

	/**
	 * The answer: times [1] to [3] set by the answering node.
	 */
	public static Message marshallPingResponse(Message ping)
	{
		Object[] o = unmarshallPingMessage(ping);
		long[] times = ((long[][])o[1])[0];

		times[1] = times[2] = times[3] = System.currentTimeMillis();
		return ping((String[])o[0], times);
	}

	private static Message ping(String[] nodes, long[] times)
	{
		String[] s = Arrays.copyOf(nodes, 2 + times.length);

		for (int i = 0; i < times.length; i++)
			s[2 + i] = Long.toString(times[i]);
		return manager(3006, s);
	}

	/**
	 * [0] {answering node, asking node}, [1] long[1][5] times.
	 */
	public static Object[] unmarshallPingMessage(Message message)
	{
		String[] s = unmarshallStrings(message);
		long[][] times = new long[1][s.length - 2];

		for (int i = 0; i < times[0].length; i++)
			times[0][i] = Long.parseLong(s[2 + i]);
		return new Object[] {Arrays.copyOf(s, 2), times};
	}

	public static Message marshallStatisticsRequest(String[] lookups)	{return manager(4009, lookups);}

	/**
	 * The answer lists the lookups, then the values of each as "v,v,...": [0] lookups, [1] int[][].
	 */
	public static Object[] unmarshallStatisticsResponse(Message message)
	{
		String[] s = unmarshallStrings(message);
		int count = s.length / 2;
		int[][] values = new int[count][];

		for (int i = 0; i < count; i++)
		{
			String[] v = (s[count + i].length() != 0 ? s[count + i].split(",") : new String[0]);

			values[i] = new int[v.length];

			for (int j = 0; j < v.length; j++)
				values[i][j] = Integer.parseInt(v[j].trim());
		}
		return new Object[] {Arrays.copyOf(s, count), values};
	}

	// ----- filters, pause and resume -----------------------------------------------------------

	public static Message marshallGetFiltersRequest(String[] nodes)	{return manager(4007, nodes);}

	/**
	 * The nodes, then the filter bytes of each; the server answers 4007 in the same layout.
	 */
	public static Message marshallSetFiltersRequest(String[] nodes, byte[][] filters)
	{
		byte[][] items = items(nodes, filters.length);

		System.arraycopy(filters, 0, items, nodes.length, filters.length);
		return new Message(MANAGER, 4006, pack(items));
	}

	public static Object[] unmarshallGetFiltersResponse(Message message)
	{
		byte[][] items = unpack(message.buffer, 0);
		int count = items.length / 2;

		return new Object[] {strings(items, 0, count), Arrays.copyOfRange(items, count, 2 * count)};
	}

	public static Message marshallPauseRequest(String[] nodes, int control)	{return manager(4012, join(new String[] {Integer.toString(control)}, nodes));}

	public static Message marshallResumeRequest(String[] nodes, int control)	{return manager(4013, join(new String[] {Integer.toString(control)}, nodes));}

	/**
	 * [0] nodes (in the server's notice: the pausing node), [1] control.
	 */
	public static Object[] unmarshallPauseRequest(Message message)
	{
		String[] s = unmarshallStrings(message);

		return new Object[] {Arrays.copyOfRange(s, 1, s.length), Integer.valueOf(s[0])};
	}

	// ----- recorder, archive files and document files ------------------------------------------

	public static Message marshallRecorderRequest(int command, int argument, String[] args)
	{
		return manager(4017, join(new String[] {Integer.toString(command), Integer.toString(argument)}, args));
	}

	public static Message marshallFileRequest(int command, int argument, String[] args)
	{
		return manager(4016, join(new String[] {Integer.toString(command), Integer.toString(argument)}, args));
	}

	/**
	 * [0] command, [1] argument, [2] strings or null; file requests read back the same way.
	 */
	public static Object[] unmarshallRecorderRequest(Message message)
	{
		String[] s = unmarshallStrings(message);

		return new Object[] {Integer.valueOf(s[0]), Integer.valueOf(s[1]), (s.length > 2 ? Arrays.copyOfRange(s, 2, s.length) : null)};
	}

	/**
	 * A file response is a whole FILE_IO message (header and body) whose body lists data chunks;
	 * an archive chunk starts with its 8-byte time instead.
	 */
	public static boolean checkFileResponse(byte[] b)
	{
		return b.length >= Message.HEADER_SIZE && Message.isValid(b) && Message.getControl(b) == Message.FILE_IO
			&& BufferConversion.bytesToInt(b, 2, 3) - 11 == b.length - Message.HEADER_SIZE;
	}

	public static Object[] unmarshallFileResponse(byte[] b)	{return unpack(b, Message.HEADER_SIZE);}

	/**
	 * Body: 2-byte code, 2-byte status, then the names when there are any.
	 */
	public static Message marshallFileMessage(int code, int status, String[] names, boolean b1, boolean b2)
	{
		byte[] list = (names != null ? marshallStrings(names) : new byte[0]);
		byte[] body = new byte[4 + list.length];

		BufferConversion.intToBytes(code, body, 0, 2);
		BufferConversion.intToBytes(status, body, 2, 2);
		System.arraycopy(list, 0, body, 4, list.length);
		return new Message(Message.FILE_SYSTEM, Message.INIT, body);
	}

	/**
	 * [0] code, [1] status, [2] names or null.
	 */
	public static Object[] unmarshallFileRequest(Message message)
	{
		byte[] b = message.buffer;
		byte[][] items = unpack(b, 4);

		return new Object[] {Integer.valueOf(BufferConversion.bytesToInt(b, 0, 2)), Integer.valueOf(BufferConversion.bytesToInt(b, 2, 2)),
							 (message.bufferLength > 4 ? strings(items, 0, items.length) : null)};
	}

	/**
	 * Each string fills a fixed field, so the summary keeps its length when rewritten in place.
	 */
	public static Message marshallArchiveSummary(String[] strings)
	{
		byte[][] items = items(strings, 0);

		for (int i = 0; i < items.length; i++)
			items[i] = Arrays.copyOf((items[i] != null ? items[i] : new byte[0]), SUMMARY_FIELD);
		return new Message(Message.FILE_IO, 0, pack(items));
	}

	public static String[] unmarshallArchiveSummary(Message message)
	{
		String[] s = unmarshallStrings(message);

		for (int i = 0; i < s.length; i++)
		{
			int end = s[i].indexOf('\0');

			s[i] = (end == 0 ? null : end > 0 ? s[i].substring(0, end) : s[i]);
		}
		return s;
	}

	// ----- polling (control 14) ----------------------------------------------------------------

	public static Message marshallPollingMessage(int type, String[] texts)	{return marshallPollingMessage(type, NO_ANSWER, texts);}

	public static Message marshallPollingMessage(int type, int answer, String[] texts)
	{
		return new Message(Message.POLLING, 0, marshallStrings(join(new String[] {Integer.toString(type), Integer.toString(answer)}, texts)));
	}

	/**
	 * [1] type, [2] answer, [3] texts or null; null for a signed message.
	 */
	public static Object[] unmarshallPollingMessage(Message message)
	{
		if (message.isEmbedded())
			return null;

		String[] s = unmarshallStrings(message);

		return new Object[] {null, Integer.valueOf(s[0]), Integer.valueOf(s[1]), (s.length > 2 ? Arrays.copyOfRange(s, 2, s.length) : null)};
	}

	// ----- viewport data -----------------------------------------------------------------------

	/**
	 * One complete zlib stream per message, as Message.read() inflates each message alone.
	 */
	public static Message marshallData(Deflater zip, int control, byte[] buf, int off, int len, int flags)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len / 2 + 64);
		byte[] chunk = new byte[8192];

		zip.reset();
		zip.setInput(buf, off, len);
		zip.finish();

		while (!zip.finished())
			out.write(chunk, 0, zip.deflate(chunk));

		byte[] body = out.toByteArray();
		Message message = new Message(control, 0, body, body.length, flags | Message.FLAG_COMPRESSED);

		message.setInflatedSize(len);
		return message;
	}

	/**
	 * [0] width, [1] height, [2] bytes per pixel of a viewport update.
	 */
	public static int[] unmarshallViewPortUpdate(Message message)
	{
		return new int[] {message.getInt(1, 4), message.getInt(5, 4), message.getInt(17, 4) / 8};
	}

	// ----- node properties ---------------------------------------------------------------------

	public static boolean isHost(String[] properties)				{return isSet(properties[Statics.USER_HOST]);}
	public static boolean sessionHost(String[] properties)			{return isHost(properties);}
	public static boolean isNodeType(String[] properties, String type){return type.equals(properties[Statics.USER_TYPE]);}
	public static boolean hasCertificate(String[] properties)		{return isSet(properties[CERTIFICATE]);}
	public static boolean isWindowsOS(String[] properties)			{return properties[SYSTEM + 3].startsWith("Windows");}
	public static boolean isx86(String[] properties)				{return properties[SYSTEM + 5].matches("x86|i[3-6]86");}
	public static boolean cipherEnabled(String[] properties)		{return isSet(properties[Statics.USER_SESSION_CIPHER]);}
	public static boolean cipherEnabled(String state)				{return "Enable".equals(state);}
	public static void setCount(String[] properties, String count)	{properties[GROUP_COUNT] = count;}
}
