package dorlatro.awt;

import java.awt.Insets;
import java.awt.ScrollPane;

// Gives the scroll pane a small top and left gap when it reports none.
public class xScrollPane extends ScrollPane {

	public Insets getInsets() {
		Insets insets = super.getInsets();
		// Only a zero left inset triggers this, and bottom and right are kept.
		if (insets.left == 0)
			insets = new Insets(2, 2, insets.bottom, insets.right);
		return insets;
	} // getInsets
	
} // xScrollPane
