package dorlatro.utilities;

import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.Vector;

import org.junit.Test;

public class ClipboardHookTest
{
	@Test(timeout = 20000)
	public void sendsLocalCopiesAndDoesNotEchoPeerText() throws Exception
	{
		Vector sent = new Vector();
		ClassConnection manager = (command, param) -> { if(command == 16) sent.addElement(param); return null; };
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		ClipboardHook hook = new ClipboardHook(false, 5);

		ClassRegistry.addClass("ConnectionManager", manager);
		clipboard.setContents(new StringSelection("before"), null);
		hook.enable(true);
		hook.setContents("from peer");
		assertEquals("from peer", clipboard.getData(DataFlavor.stringFlavor));
		clipboard.setContents(new StringSelection("copied here"), null);
		while(sent.isEmpty())
			Thread.sleep(100);
		Thread.sleep(1200);
		hook.enable(false);
		clipboard.setContents(new StringSelection("while off"), null);
		Thread.sleep(1200);
		hook.destroy();
		ClassRegistry.remClass("ConnectionManager", manager);
		assertEquals(java.util.Arrays.asList("copie"), sent);
	}
}
