package dorlatro.viewer;

import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

import org.junit.Test;

// The viewer's filter fed as ViewerCanvas feeds it: the shared screen shown scaled down, not
// smoothed, with the small updates of a sharing session.
public class ViewerFilterTest
{
	@Test
	public void scaledViewerTakesUpdatesThatNoShownPixelSamples()
	{
		MemoryImageSource source = new MemoryImageSource(64, 48, ColorModel.getRGBdefault(), new int[64 * 48], 0, 64);
		source.setAnimated(true);
		source.setFullBufferUpdates(false);
		new FilteredImageSource(source, new ViewerFilter(-1, -1, new Dimension(40, 30), false, null)).startProduction(new ImageConsumer()
		{
			public void setDimensions(int width, int height) {}
			public void setProperties(Hashtable<?, ?> properties) {}
			public void setColorModel(ColorModel model) {}
			public void setHints(int hints) {}
			public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int offset, int scansize) {}
			public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int offset, int scansize) {}
			public void imageComplete(int status) {}
		});
		// a row, then a caret-wide column, that no row or column of the 40x30 picture samples
		source.newPixels(0, 1, 64, 1);
		source.newPixels(30, 20, 1, 10);
	}
}
