package dorlatro.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * Frame inset by DeltaX/DeltaY with an optional label on its top edge; components must go through
 * addComponent so their insets clear both.
 */
public class BorderPanel extends Panel
{
/*****************************************************************************************************************
	PRIVATE ATTRIBUTES
*****************************************************************************************************************/
	// Nice border aesthetic for binding controls
	private int					 DeltaX;
	private int					 DeltaY;
	private String				 BorderString;
	private boolean				 FirstRow = true;
	private GridBagLayout		 Layout = new GridBagLayout();

	private boolean				 m_rounded = false;
	private Color				 m_foreground = Color.black;
	private Color				 m_background = Color.lightGray;

/*****************************************************************************************************************
	LOCAL METHODS
*****************************************************************************************************************/
	public void removeComponents()
	{
		FirstRow = true;
		// The next component gets label spacing again.
		removeAll();
	}

	public void addComponent(Component c, GridBagConstraints gridBagConstraints)
	{
		// A copy leaves the caller's constraints reusable for the next component.
		GridBagConstraints gbc = (GridBagConstraints)gridBagConstraints.clone();

		int top = gbc.insets.top;
		int bottom = gbc.insets.bottom;
		int left = gbc.insets.left;
		int right = gbc.insets.right;

		// If I am the first row then I should allow extra top spacing for the group label
		if (FirstRow == true)
			top += (4 * DeltaY);

		// I will always need extra left spacing for the offset border
		left += (4 * DeltaX);

		// If I am the last in the row I should allow extra right spacing for the border
		if (gbc.gridwidth == GridBagConstraints.REMAINDER)
		{
			right += (4 * DeltaX);
			// Only components up to the first row-ending one get label spacing.
			FirstRow = false;
		}

		// This should only be set in the last row of the panel
		if (gbc.gridheight == GridBagConstraints.REMAINDER)
			bottom += (4 * DeltaY);

		gbc.insets = new Insets(top, left, bottom, right);

		Layout.setConstraints(c, gbc);
		add(c);
	}

	public BorderPanel(String label, int delta)
	{
		// Field initializers run first, so black and light gray are passed.
		init(delta, delta, label, m_foreground, m_background);
	}

	public BorderPanel(String label, int dx, int dy)
	{
		init(dx, dy, label, m_foreground, m_background);
	}

	public BorderPanel(String label, int delta, Color c1, Color c2)
	{
		init(delta, delta, label, c1, c2);
	}

	public void paint(Graphics gx)
	{
		Color oldcolor = gx.getColor();
		Dimension rect = getSize();
		gx.setColor(m_foreground);

		if (m_rounded == false)
			gx.drawRect(DeltaX, DeltaY, rect.width - (2 * DeltaX), rect.height - (2 * DeltaY));
		else
			gx.drawRoundRect(DeltaX, DeltaY, rect.width - (2 * DeltaX), rect.height - (2 * DeltaY), 2 * DeltaX, 2 * DeltaY);

		if (BorderString != null)
		{
			gx.setColor(m_background);
			FontMetrics f = gx.getFontMetrics();
			// Covers the frame under the label so the text breaks the line: delta 5 puts the label
			// at x 20, baseline 10, over the line at y 5.
			gx.drawLine(4 * DeltaX, DeltaY, (4 * DeltaX) + f.stringWidth(BorderString), DeltaY);
			gx.setColor(m_foreground);
			gx.drawString(BorderString, 4 * DeltaX, 2 * DeltaY);
		}

		gx.setColor(oldcolor);
	}

	protected void finalize() throws Throwable
	{
	}

	private void init(int dx, int dy, String label, Color c1, Color c2)
	{
		setLayout(Layout);
		DeltaX = dx;
		DeltaY = dy;
		BorderString = (label != null)? new String(label) : null;
		m_foreground = c1;
		m_background = c2;
	}
}
