package dorlatro.utilities;

import static org.junit.Assert.*;

import org.junit.Test;

public class MutexObjectTest
{
	@Test(timeout = 10000)
	public void sameThreadTakesItAgainOthersWait() throws Exception
	{
		MutexObject mutex = new MutexObject();
		boolean[] got = new boolean[1];
		Thread other = new Thread(() -> { mutex.acquire(); got[0] = true; mutex.release(); });

		mutex.acquire();
		mutex.acquire();
		other.start();
		mutex.release();
		other.join(300);
		assertFalse(got[0]);
		mutex.release();
		other.join();
		assertTrue(got[0]);
	}
}
