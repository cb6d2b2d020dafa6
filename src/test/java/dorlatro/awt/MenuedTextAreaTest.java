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
}
