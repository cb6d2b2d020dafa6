package dorlatro.nativecontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dorlatro.utilities.BufferConversion;

public class NativeControlTest implements MessageSender
{
	private final LinkedBlockingQueue<byte[]> m_sent = new LinkedBlockingQueue<byte[]>();
	private final CountDownLatch m_exit = new CountDownLatch(1);

	public void SendMsg(byte[] msg, int nBufferSize, int flavor)
	{
		m_sent.add(Arrays.copyOf(msg, nBufferSize));
	}

	public void SendExit()
	{
		m_exit.countDown();
	}

	@Test
	public void hostControlStartsAnswersRefreshAndStops() throws Exception
	{
		// as LinkJvm does: every DLL of the run folder must exist and load
		String dir = new File(System.getProperty("run.dir")).getAbsolutePath() + File.separator;
		for (String name : new String[] {"NativeSupport.dll", "lkappsel.dll", "webdemvp.dll", "lkhost.dll",
				"lkvoice.dll", "lkvideo.dll", "cobrowse.dll", "lkwhtbrd.dll", "wdftuser.dll", "wdfthost.dll",
				"lkexport.dll", "WIDiagUser.dll", "RecoveryServer.dll", "WIDiagHost.dll", "RecoveryClient.dll"})
		{
			assertTrue(name, new File(dir + name).exists());
			System.load(dir + name);
		}

		// a 4x2 screen, as ViewportApplet starts it
		NativeControl control = new NativeControl(this, "dorlatro.nativecontrols.LkHostAppletDll", 1, 4, 2, new byte[24]);
		control.StartControl();
		// the viewer's refresh request (UPDATE_REQUEST 3) answers with VIEWPORT_UPDATE 11 and a full frame
		control.write(new byte[] {3}, 1);
		byte[] viewport = m_sent.poll(10, TimeUnit.SECONDS);
		byte[] frame = m_sent.poll(10, TimeUnit.SECONDS);
		assertNotNull(frame);
		assertEquals(11, viewport[0]);
		assertEquals(4, BufferConversion.dwordToInt(viewport, 1));
		assertEquals(2, BufferConversion.dwordToInt(viewport, 5));
		assertEquals(24, BufferConversion.dwordToInt(viewport, 17));
		assertEquals(0, frame[0]);
		assertEquals(4 * 2 * 3, BufferConversion.dwordToInt(frame, 17));
		assertEquals(21 + 4 * 2 * 3, frame.length);

		control.StopControl();
		assertTrue("exit reported", m_exit.await(10, TimeUnit.SECONDS));
	}
}
