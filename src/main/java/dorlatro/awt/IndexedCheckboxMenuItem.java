/*
 * A checkbox menu item tagged with a public index and needsSelection flag, which IndexedMenuItem's
 * static getIndex and needsSelection read back.
 */
package dorlatro.awt;

import java.awt.CheckboxMenuItem;

public class
IndexedCheckboxMenuItem extends CheckboxMenuItem
{
   public  int         index;
   public  boolean     needsSelection= false;

   public
   IndexedCheckboxMenuItem(String text, boolean state, int index, boolean needsSelection)
   {
      super(text, state);
      this.index        = index;
      this.needsSelection = needsSelection;
   }

   /**
    * needsSelection keeps its default of false.
    */
   public
   IndexedCheckboxMenuItem(String text, boolean state, int index)
   {
      super(text, state);
      this.index        = index;
   }

   protected void finalize()
             throws Throwable
   {
   }
}
