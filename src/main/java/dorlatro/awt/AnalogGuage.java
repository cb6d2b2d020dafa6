package dorlatro.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

import dorlatro.utilities.Utilities;

/**
 * Round dial with pointers sweeping 240 degrees over the top. Each update queues a Boolean saying
 * whether the whole face is redrawn or only the pointers move; update() and paint() consume it.
 */
public class AnalogGuage extends Canvas
{
/*****************************************************************************************************************
	PRIVATE ATTRIBUTES
*****************************************************************************************************************/
	// Colors used to render the control.
	private Color				m_background = Color.black;
	private Color				m_foreground = Color.white;
	private Color				m_dial = Color.white;
	private Color				m_tics = Color.black;

	// Name of the dial.
	private String				m_title = null;

	// Pending repaint requests and counters of updates versus paints.
	private Vector			 	m_repaint = new Vector();
	private int					m_updateValues = 0;
	private int					m_updates = 0;

	// Maximum readable value based on guage design.
	private boolean				m_floatingScale = false;

	/**
	 * Pointer positions in clock seconds; the drawn angle is (value - 15) seconds, so 40 is 150
	 * degrees (lower left) and 80 is 390 = 30 degrees (lower right), passing the top since screen
	 * y grows downward.
	 */
	private int					m_start = 40;
	private int					m_stop = 80;
	private int					m_scale = m_stop - m_start;

	private int					m_maximum;
	private int					m_minimum;

	// Area and font of the numeric value display.
	private Rectangle			m_displayRect = new Rectangle(0, 0, 0, 0);
	private Font				m_displayFont = null;
	private String				m_displayValue = new String("0");

	// size of guage in pixels
	private Dimension			m_size;

	// centre of guage in pixels
	private int					m_xCenter;
	private int					m_yCenter;

	// scratch values for calculating positions
	private double				m_arcRads;
	private double				m_radius;
	/**
	 * 2*pi/60 radians: one second is 6 degrees.
	 */
	private double				m_arcRadsPerSecond = 0.10471975511965977d;

	// radii in pixels
	private double				m_guageRadius;
	private double				m_p1Radius;
	private double				m_p2Radius;
	private double				m_l1Radius;
	private double				m_l2Radius;

	// color to display for the value analog
	private Color[]				m_colors = null;
	// current values of each of the displayables.
	private int[]				m_values = null;
	// guage pointer polygons
	private Polygon[]			m_polygons = null;

	// array of colors and size for color based scale interpretive dynamics
	private int[]				m_indicators = null;

/*****************************************************************************************************************
	AN ABSOLUTE GRAPHICS LIBRARY OVERIDE TRYING TO MIMIC BITBLT AND ERASING OF THE BACKGROUND
*****************************************************************************************************************/
	public void paint(Graphics gx)
	{
		_paint(gx);
	}

	/**
	 * Takes the queue head; an empty queue, as for a paint not caused by updateValues, means a
	 * full redraw. Otherwise the old pointers are covered in the dial color first.
	 */
	public synchronized void _paint(Graphics gx)
	{
		boolean redraw = true;

		try
		{
			if (m_repaint.isEmpty() == false)
			{
				redraw = ((Boolean)m_repaint.elementAt(0)).booleanValue();
				m_repaint.removeElementAt(0);
			}

			if (redraw == false)
			{
				for (int i=0; i<m_values.length; i++)
					clearPointer(gx, i);
			}
			else
			{
				// Get the dimensions of the guage.
				m_size = getSize();

				// Calculate the center of the guage.
				m_xCenter = m_size.width / 2;
				m_yCenter = m_size.height / 2;

				// Fractions of half the shorter side keep the dial round on a non-square canvas.
				m_radius = (double)Math.min(m_xCenter, m_yCenter);
				m_guageRadius = 0.9d * m_radius;

				m_l1Radius = 0.89d * m_radius;
				m_l2Radius = 0.83d * m_radius;

				m_p1Radius = 0.80d * m_radius;
				m_p2Radius = 0.10d * m_radius;

				drawGuage(gx);
			}

			for (int i=0; i<m_values.length; i++)
				drawPointer(gx, i);

			drawValues(gx);

			// if another update came in at the end of painting then get another one...
			redraw = (m_updateValues > m_updates);
		}
		catch (Exception e)
		{
			Utilities.exceptionHandler(e);
		}

		// ...if a paint came in at the end of updating then get another one...
		if (redraw == true)
			repaint();
	}

	/**
	 * max -1 selects a floating scale that starts at 1 and grows to the largest value seen.
	 * indicators needs at least three percentages; colors fixes the pointer count, each starting
	 * at m_start.
	 */
	public AnalogGuage(String title, Color[] colors, int[] indicators, int min, int max)
	{
		setBackground(m_background);

		m_title = title;
		m_minimum = min;
		m_maximum = max;

		// no static maximum implies floating scales...
		if (m_maximum == -1)
		{
			m_floatingScale = true;
			m_maximum = 1;
		}

		// if the indicators are provided then allocate storage and initialize
		if (indicators != null)
		{
			m_indicators = new int[3];

			for (int i=0; i<m_indicators.length; i++)
				m_indicators[i] = indicators[i];
		}

		// allocate storage for the pointer polygons and initialize their position
		m_values = new int[colors.length];
		m_polygons = new Polygon[colors.length];

		// allocate storage for pointer colors and initialze them.
		m_colors = new Color[colors.length];

		for (int i=0; i<colors.length; i++)
		{
			m_colors[i] = colors[i];
			m_values[i] = m_start;
		}
	}

	private void drawScrews(Graphics gx)
	{
		// Heads are 2% of the width, e.g. 4 pixels at width 200, inset one head from top/left and
		// two from right/bottom.
		int iSize = (m_size.width * 2) / 100;
		int iHalf = iSize / 2;
		int iStart = iSize;
		int iEnd = iSize;

		gx.drawArc(iStart, iEnd, iSize, iSize, 0, 360);
		gx.drawLine(iStart + iHalf, iEnd, iStart + iHalf, iEnd + iSize);

		iStart = m_size.width - (iSize * 2);
		iEnd = m_size.height - (iSize * 2);

		gx.drawArc(iStart, iEnd, iSize, iSize, 0, 360);
		gx.drawLine(iStart + iHalf, iEnd, iStart + iHalf, iEnd + iSize);

		iStart = m_size.width - (iSize * 2);
		iEnd = iSize;

		gx.drawArc(iStart, iEnd, iSize, iSize, 0, 360);
		gx.drawLine(iStart, iEnd + iHalf, iStart + iSize, iEnd + iHalf);

		iStart = iSize;
		iEnd = m_size.height - (iSize * 2);

		gx.drawArc(iStart, iEnd, iSize, iSize, 0, 360);
		gx.drawLine(iStart, iEnd + iHalf, iStart + iSize, iEnd + iHalf);
	}

	/**
	 * Does nothing before the first drawPointer.
	 */
	private void clearPointer(Graphics gx, int i)
	{
		if (m_polygons[i] != null)
		{
			gx.setColor(m_dial);
			gx.fillPolygon(m_polygons[i]);
		}
	}

	private void drawValues(Graphics gx)
	{
		Font fontOld = gx.getFont();
		gx.setColor(m_background);
		// m_displayRect.y is a baseline, so the erase box lies above it.
		gx.fillRect(m_displayRect.x, m_displayRect.y - m_displayRect.height, m_displayRect.width, m_displayRect.height);

		gx.setFont(m_displayFont);
		gx.setColor(m_foreground);

		Rectangle rect = Utilities.getJustification(gx, "Right", m_displayValue, m_displayRect);
		gx.drawString(m_displayValue, rect.x, rect.y);

		gx.setFont(fontOld);
	}

	public void update(Graphics gx)
	{
		_update(gx);
	}

	/**
	 * Peeks without removing; _paint removes. An empty queue gets a true entry so the next paint
	 * redraws fully.
	 */
	public synchronized void _update(Graphics gx)
	{
		boolean redraw = true;

		try
		{
			m_updates++;

			if (m_repaint.isEmpty() == false)
				redraw = ((Boolean)m_repaint.elementAt(0)).booleanValue();
			else
				m_repaint.addElement(new Boolean(true));
		}
		catch (Exception e)
		{
			Utilities.exceptionHandler(e);
		}

		// A full redraw erases the background; otherwise only the pointers are repainted.
		if (redraw == true)
			super.update(gx);
		else
			paint(gx);
	}

	public int getMaximum()
	{
		return m_maximum;
	}

	private void drawIndex(Graphics gx, boolean major, int x1, int y1, int x2, int y2)
	{
		if (major == true)
			gx.drawLine(x1, y1, x2, y2);
		else
			gx.drawLine(x1, y1, x2, y2);
	}

	private void drawPointer(Graphics gx, int i)
	{
		// Set the default color of the pointer.
		gx.setColor(m_colors[i]);

		// Generate the pointer and add its points
		m_polygons[i] = new Polygon();

		// Tip at value - 15 on the long radius, side points 3 seconds either side on the short
		// radius, tail 30 seconds (180 degrees) opposite.
		m_arcRads = (double)(m_values[i] - 45) * m_arcRadsPerSecond;

		int xPoint = m_xCenter + (int)Math.rint(Math.cos(m_arcRads) * m_p2Radius);
		int yPoint = m_yCenter + (int)Math.rint(Math.sin(m_arcRads) * m_p2Radius);

		m_polygons[i].addPoint(xPoint, yPoint);

		m_arcRads = (double)(m_values[i] - 12) * m_arcRadsPerSecond;

		xPoint = m_xCenter + (int)Math.rint(Math.cos(m_arcRads) * m_p2Radius);
		yPoint = m_yCenter + (int)Math.rint(Math.sin(m_arcRads) * m_p2Radius);

		m_polygons[i].addPoint(xPoint, yPoint);

		m_arcRads = (double)(m_values[i] - 15) * m_arcRadsPerSecond;

		xPoint = m_xCenter + (int)Math.rint(Math.cos(m_arcRads) * m_p1Radius);
		yPoint = m_yCenter + (int)Math.rint(Math.sin(m_arcRads) * m_p1Radius);

		m_polygons[i].addPoint(xPoint, yPoint);

		m_arcRads = (double)(m_values[i] - 18) * m_arcRadsPerSecond;

		xPoint = m_xCenter + (int)Math.rint(Math.cos(m_arcRads) * m_p2Radius);
		yPoint = m_yCenter + (int)Math.rint(Math.sin(m_arcRads) * m_p2Radius);

		m_polygons[i].addPoint(xPoint, yPoint);

		// Render the pointer.
		gx.fillPolygon(m_polygons[i]);
	}

	protected void finalize() throws Throwable
	{
	}

	private void drawGuage(Graphics gx)
	{
		// frame of the guage
		gx.setColor(m_foreground);

		int start = 0;
		int stop = 210;

		int width = 2 * (int)m_guageRadius;
		int height = width;

		int x = m_xCenter - (int)m_guageRadius;
		int y = m_yCenter - (int)m_guageRadius;

		// Arc angles run counter-clockwise from 3 o'clock; 0..210 plus 0..-30 draw the 240-degree
		// rim, leaving the bottom 120 degrees open.
		gx.drawArc(x, y, width, height, start, stop);

		start = 0;
		stop = -30;

		gx.drawArc(x, y, width, height, start, stop);

		// fill the dial with its color
		gx.setColor(m_dial);

		width -= 2;
		height -= 2;

		x += 1;
		y += 1;

		start = 0;
		stop = 210;

		gx.fillArc(x, y, width, height, start, stop);

		start = 0;
		stop = -30;

		gx.fillArc(x, y, width, height, start, stop);

		// draw in the center scale hash
		int celsiusRdY;
		int celsiusRdX;
		int farenheitRdY;
		int farenheitRdX;

		int xStart;
		int yStart;
		int xEnd;
		int yEnd;

		// Arc ends lie 5 seconds (30 degrees) below horizontal; the triangle from the dial top
		// fills the centre and the line forms the flat bottom.
		m_arcRads = 5.0d * m_arcRadsPerSecond;
		celsiusRdY = (int)Math.rint(Math.sin(m_arcRads) * m_l1Radius);
		celsiusRdX = (int)Math.rint(Math.cos(m_arcRads) * m_l1Radius);
		farenheitRdY = (int)Math.rint(Math.sin(m_arcRads) * m_l2Radius);
		farenheitRdX = (int)Math.rint(Math.cos(m_arcRads) * m_l2Radius);

		xStart = m_xCenter - celsiusRdX;
		yStart = m_yCenter + celsiusRdY;
		xEnd = m_xCenter + celsiusRdX;
		yEnd = m_yCenter + celsiusRdY;

		Polygon poly = new Polygon();

		poly.addPoint(m_xCenter, y);
		poly.addPoint(xStart, yStart);
		poly.addPoint(xEnd, yEnd);
		gx.fillPolygon(poly);
		gx.drawLine(xStart, yStart, xEnd, yEnd);

		// if supplied then color code the guage
		x = m_xCenter - (int)m_guageRadius;
		y = m_yCenter - (int)m_guageRadius;

		if (m_indicators != null)
		{
			start = 210;
			// Percentages of the 240-degree sweep, drawn clockwise from 210: {50, 30, 20} gives
			// 120, 72 and 48 degrees. Three nested arcs make 3-pixel bands.
			int g2y = (240 * m_indicators[0]) / 100;
			int y2r = (240 * m_indicators[1]) / 100;
			int r2b = (240 * m_indicators[2]) / 100;

			for (int i=0; i<3; i++)
			{
				x += 1;
				y += 1;

				width -= 2;
				height -= 2;

				gx.setColor(Color.green);
				gx.drawArc(x, y, width, height, start, -g2y);

				gx.setColor(Color.yellow);
				gx.drawArc(x, y, width, height, start - g2y, -y2r);

				gx.setColor(Color.red);
				gx.drawArc(x, y, width, height, start - g2y - y2r, -r2b);
			}
		}

		// draw the scale around the guage
		gx.setColor(m_tics);
		m_arcRads = 0.0d;

		// One quadrant every 6 degrees, mirrored: upper quadrants fully, lower ones to step 5, 41
		// ticks in all. Zeroing X or Y at the ends keeps rounding from tilting the horizontal and
		// vertical ticks; steps 0 and 15 skip one branch so none is drawn twice.
		for (int i=0; i<=15; i++)
		{
			celsiusRdY = ((i == 0)? 0 : (int)Math.rint(Math.sin(m_arcRads) * m_l1Radius));
			celsiusRdX = ((i == 15)? 0 : (int)Math.rint(Math.cos(m_arcRads) * m_l1Radius));

			farenheitRdY = ((i == 0)? 0 : (int)Math.rint(Math.sin(m_arcRads) * m_l2Radius));
			farenheitRdX = ((i == 15)? 0 : (int)Math.rint(Math.cos(m_arcRads) * m_l2Radius));

			boolean major = ((i == 0) || (i == 5) || (i == 10) || (i == 15));

			if (i != 0)
			{
				drawIndex(gx, major, m_xCenter + celsiusRdX, m_yCenter - celsiusRdY, m_xCenter + farenheitRdX, m_yCenter - farenheitRdY);

				if (i <= 5)
					drawIndex(gx, major, m_xCenter - celsiusRdX, m_yCenter + celsiusRdY, m_xCenter - farenheitRdX, m_yCenter + farenheitRdY);
			}

			if (i != 15)
			{
				drawIndex(gx, major, m_xCenter - celsiusRdX, m_yCenter - celsiusRdY, m_xCenter - farenheitRdX, m_yCenter - farenheitRdY);

				if (i <= 5)
					drawIndex(gx, major, m_xCenter + celsiusRdX, m_yCenter + celsiusRdY, m_xCenter + farenheitRdX, m_yCenter + farenheitRdY);
			}

			m_arcRads += m_arcRadsPerSecond;
		}

		gx.setColor(m_foreground);
		drawScrews(gx);

		// Calculate the size of the text marker.
		int x1 = xStart;
		int width1 = xEnd - xStart;

		// Half the space below the arc ends, never taller than wide.
		int height1 = ((m_size.height - yStart) * 50) / 100;

		if (height1 > width1)
			height1 = width1;

		Rectangle labelRect = new Rectangle(x1, yStart + height1, width1, height1);

		// Compute the largest font that can be used to render the text marker.
		Font fontOld = gx.getFont();
		Font fontFont = Utilities.getLargestFont(gx, m_title, labelRect, true);

		// And draw it.
		Rectangle rect = Utilities.getJustification(gx, "Center", m_title, labelRect);
		gx.drawString(m_title, rect.x, rect.y);
		// The numeric value is drawn on the title's baseline in the maximum label's column.
		m_displayRect.y = rect.y;
		m_displayRect.height = rect.height;

		x1 = m_xCenter + (int)m_guageRadius;
		y = yEnd;

		int width2;
		int height2;

		width2 = m_size.width - x1;
		height2 = width2;
		Rectangle labelRect2 = new Rectangle(x1, y, width2, height2);

		String strMax = new String(m_maximum + "");

		rect = Utilities.getJustification(gx, "Left", strMax, labelRect2);

		Font fontMax = Utilities.getLargestFont(gx, strMax, rect, false);

		// The maximum label never exceeds the title font; the font kept here serves the numeric
		// value and the minimum label.
		if (fontMax.getSize() < fontFont.getSize())
			gx.setFont(fontMax);

		gx.drawString(strMax, rect.x, rect.y);
		m_displayRect.x = rect.x;
		m_displayRect.width = rect.width;
		m_displayFont = gx.getFont();

		x1 = m_xCenter - (int)m_guageRadius - width2;
		y = yStart;

		Rectangle labelRect3 = new Rectangle(x1, y, width2, height2);

		String strMin = new String(m_minimum + "");

		rect = Utilities.getJustification(gx, "Right", strMin, labelRect3);

		gx.drawString(strMin, rect.x, rect.y);
		gx.setFont(fontOld);
	}

/*****************************************************************************************************************
	PUBLIC METHODS
*****************************************************************************************************************/
	public synchronized void updateValues(int[] values, boolean redraw)
	{
		// if the scale is not floating, then the maximum is fixed; otherwise, the maximum is updated
		// with any value greater then any previous value and the guage is repainted.

		// under either circumstance, if any value in the values array is greater then the current
		// m_maximum then the guage needs to be completely repainted (including a resacle of the dial markings)

		try
		{
			// Paired with m_updates: while updates outnumber paints, painting asks for another
			// repaint. values needs one entry per pointer; the first is also shown unscaled.
			m_updateValues++;

			// The first value is shown as the numeric display.
			m_displayValue = new String(values[0] + "");

			// Scale the values to match the guage's range.
			for (int i=0; i<m_values.length; i++)
			{
				// A new peak forces a full redraw so the maximum label changes.
				if (m_floatingScale && (values[i] > m_maximum))
				{
					m_maximum = values[i];
					redraw = true;
				}

				// With min 0 and max 100, value 50 gives 50*40/100 + 40 = 60, straight up. A maximum
				// equal to the minimum throws; the catch reports it and no queue entry is added.
				m_values[i] = ((values[i] - m_minimum) * m_scale) / (m_maximum - m_minimum) + m_start;

				if (m_values[i] < m_start)
					m_values[i] = m_start;
				else if (m_values[i] > m_stop)
					m_values[i] = m_stop;
			}

			m_repaint.addElement(new Boolean(redraw));
		}
		catch (Exception e)
		{
			Utilities.exceptionHandler(e);
		}

		repaint();
	}

	public synchronized void updateMaximum(int value)
	{
		// Affects later updates; the label changes on the next full redraw.
		m_maximum = value;
	}
}
