/*
 * A panel that shows one child at a time through a CardLayout, switched by name with show, and
 * reports a fixed size held in m_size instead of one computed from its children.
 */
package dorlatro.awt;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Panel;

public class CardPanel extends Panel
{
    private CardLayout m_card = new CardLayout();
    private Dimension  m_size = new Dimension(0, 0);
    
    public void show(String string)
    {
        m_card.show(this, string);
    }

    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }

    /**
     * Only records the reported size and does not resize the component itself; layouts pick it up
     * through getMinimumSize and getPreferredSize.
     */
    public void setSize(int width, int height)
    {
        m_size.width = width;
        m_size.height = height;
    }
    /**
     * Returns the stored Dimension itself, so a caller that changes its fields changes this
     * panel's reported size.
     */
    public Dimension getMinimumSize()
    {
        return m_size;
    }

    public CardPanel(int width, int height)
    {
        super.setLayout(m_card);
        
        m_size.width  = width ;
        m_size.height = height;
    }
}
