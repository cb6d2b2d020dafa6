package dorlatro.awt;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;

import org.junit.Test;

public class MenuedTextAreaTest
{
	// a chat line that arrives while the chat is hidden (the host's Host tab) is wrapped at no
	// width; it is wrapped anew once shown, and none of it is lost
	@Test
	public void wordWrapAtNoWidthKeepsTheWholeText()
	{
		MenuedTextArea area = new MenuedTextArea(null, 5, 20, null, Color.black, Color.white);
		area.setFont(new Font("Dialog", Font.PLAIN, 12));
		area.enableWordWrap(true);
		area.append("<bob> hello\n\n");
		assertEquals("<bob> hello\n\n", area.getText(true));
	}

	// wrapped lines of accented and of Japanese text (the latter without spaces) break between
	// characters, never inside one
	@Test
	public void wordWrapKeepsNonAsciiText()
	{
		MenuedTextArea area = new MenuedTextArea(null, 5, 20, null, Color.black, Color.white);
		area.setFont(new Font("Dialog", Font.PLAIN, 12));
		area.setSize(85, 100);
		area.enableWordWrap(true);
		String text = "<bob> héllo wörld, ça va très bien, merci beaucoup\n\n<bob> 日本語のテキストはスペースがありません\n\n";
		area.append(text);
		assertEquals(text, area.getText(true));
	}
}
