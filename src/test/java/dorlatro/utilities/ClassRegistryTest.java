package dorlatro.utilities;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClassRegistryTest
{
	@Test
	public void unregisteredNameGivesNullOrTheFailDefault()
	{
		assertNull(ClassRegistry.doCommand("NobodyApplet", 1, null));
		assertNull(ClassRegistry.doCommand("NobodyApplet", 1, null, false));
		assertTrue(ClassRegistry.doBooleanCommand("NobodyApplet", 1, null, true));
		assertFalse(ClassRegistry.doBooleanCommand("NobodyApplet", 1, null, false));
	}

	@Test
	public void booleanCommandTakesOnlyABooleanAnswer()
	{
		ClassConnection answers = (command, param) -> command == 1 ? Boolean.FALSE : "not a boolean";

		ClassRegistry.addClass("BooleanApplet", answers);
		assertFalse(ClassRegistry.doBooleanCommand("BooleanApplet", 1, null, true));
		assertTrue(ClassRegistry.doBooleanCommand("BooleanApplet", 2, null, true));
		ClassRegistry.remClass("BooleanApplet", answers);
	}

	@Test
	public void remClassRemovesOnlyTheObjectGiven()
	{
		ClassConnection old = (command, param) -> "old";
		ClassConnection current = (command, param) -> "current";

		ClassRegistry.addClass("ReplacedApplet", old);
		ClassRegistry.addClass("ReplacedApplet", current);
		ClassRegistry.remClass("ReplacedApplet", old);
		assertEquals("current", ClassRegistry.doCommand("ReplacedApplet", 0, null));
		ClassRegistry.remClass("ReplacedApplet", current);
		assertNull(ClassRegistry.doCommand("ReplacedApplet", 0, null));
	}

	@Test(timeout = 10000)
	public void waitingFormCallsOnceTheNameIsRegistered() throws Exception
	{
		Object[] answer = new Object[1];
		Thread caller = new Thread(() -> answer[0] = ClassRegistry.doCommand("LateApplet", 7, "x", true));

		caller.start();
		caller.join(300);
		assertTrue(caller.isAlive());
		// the target registers another name from a second thread: only works if it is called outside the registry's lock
		ClassRegistry.addClass("LateApplet", (command, param) -> {
			Thread other = new Thread(() -> ClassRegistry.addClass("OtherApplet", (c, p) -> null));

			other.start();
			try
			{
				other.join();
			}
			catch(InterruptedException e)
			{
			}
			return command + ":" + param;
		});
		caller.join();
		assertEquals("7:x", answer[0]);
	}
}
