/*
 * A menu item tagged with a public index and needsSelection flag. Its static helpers read these
 * fields from either this class or IndexedCheckboxMenuItem and return false or -1 for any other
 * object.
 */
package dorlatro.awt;

import java.awt.MenuItem;

public class
IndexedMenuItem extends MenuItem
{
   public  int         index;
   public  boolean     needsSelection= false;

   public
   IndexedMenuItem(String text, int index, boolean needsSelection)
   {
      super(text);
      this.index        = index;
      this.needsSelection = needsSelection;
   }

   public
   IndexedMenuItem(String text, int index)
   {
      // needsSelection keeps its default of false.
      super(text);
      this.index        = index;
   }

   /**
    * @return the needsSelection flag of an indexed menu item, false otherwise.
    */
   public static boolean
   needsSelection(Object o)
   {
      boolean selected = false;
      if (o != null) {
         // The checkbox variant extends CheckboxMenuItem, not this class, so each type needs its
         // own test and cast; null and other objects keep false.
         if        (o instanceof IndexedCheckboxMenuItem) {
            selected= ((IndexedCheckboxMenuItem)o).needsSelection;
         } else if (o instanceof IndexedMenuItem) {
            selected= ((IndexedMenuItem        )o).needsSelection;
         }
      }
      return selected;
   }

   /**
    * @return the index of an indexed menu item, -1 otherwise.
    */
   public static int
   getIndex(Object o)
   {
      int index = -1;
      if (o != null) {
         // Same two-way test as needsSelection; null and other objects keep -1.
         if        (o instanceof IndexedCheckboxMenuItem) {
            index = ((IndexedCheckboxMenuItem)o).index;
         } else if (o instanceof IndexedMenuItem) {
            index = ((IndexedMenuItem        )o).index;
         }
      }
      return index;
   }

   protected void finalize()
             throws Throwable
   {
   }
}
