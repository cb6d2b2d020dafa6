package dorlatro.awt;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;

import org.junit.Test;

// The canvases and panels that size themselves by their image, as the meeting window and its
// dialogs lay them out, when the image file is missing from the run folder.
public class ImageSizeTest
{
	@Test(timeout = 10000)
	public void missingImageSizesAsEmptyInsteadOfWaiting()
	{
		String missing = new File("target/no-such-image.gif").getAbsolutePath();
		assertEquals(new Dimension(0, 0), new ImageCanvas(FontUtilities.getImage(missing)).getPreferredSize());
		assertEquals(new Dimension(0, 0), new ImagePanel(new FlowLayout(), FontUtilities.getImage(missing)).getMinimumSize());
	}
}
