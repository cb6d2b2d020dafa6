/*
 * A list entry holding display text, a lookup key that drives toString, equals and hashCode, an
 * optional data object, and color and style flags. Its colors form a blink cycle: setColor sets
 * the base color, and getBlinkColor alternates between it and blink2.
 */
package dorlatro.awt;

import java.awt.Color;
import java.util.Vector;

/** An item in a List.
 */

public class ListItem {

public  int[]       maxWidth= new int[1];
public  String[]    display = new String[1];
public  int[]       displayTabs = {2};
public  String      name    = null;
public  String      lookup  = null;
public  Object      data    = null;
public  Vector      images  = new Vector();
public  boolean     bold    = false;
public  boolean     italic  = false;
public  boolean     blinking= false;
public  boolean     selectable = true;
public  boolean     selected= false;
public  boolean     title   = false;
public  int         clickCount = 2;

public  Color       color   = Color.black;
public  Color       blink   = Color.black;
public  Color       blink1  = Color.black;
public  Color       blink2  = Color.lightGray;
public  Color       selectForeground = Color.white;
public  Color       selectBackground = Color.blue;

public String
toString()
{
   return lookup;
}

public
ListItem(String s)
{
   display[0]= s;
   name      = s;
   lookup    = s;
}

public
ListItem(String s, Object o)
{
   display[0]= s;
   name      = s;
   lookup    = s;
   data      = o;
}

public Color
setColor(Color color)
{
   Color returnValue = this.color;
   this.blink1       = color;
   this.blink        = this.blink1;
   this.color        = this.blink1;
   // selectForeground becomes white for black text, light gray when the color equals
   // selectBackground, and otherwise the color itself; for example, setColor(Color.red) gives red.
   selectForeground  = this.color.equals(Color.black)            ? Color.white :
                       this.color.equals(selectBackground)       ? Color.lightGray : this.color;
   return returnValue;
}

public
ListItem(String s, Object o, Color color)
{
   display[0]= s;
   name      = s;
   lookup    = s;
   setColor(color);
   data      = o;
}

public boolean
equals(Object o)
{
   // Compares lookup with o.toString(), so a plain String with the same text also counts as equal.
   return lookup.equals(o.toString());
}

public int
hashCode()
{
   // the hash of lookup, as equals compares it
   return lookup.hashCode();
}

protected void
finalize()
   throws Throwable
{
}

public Color
getBlinkColor()
{
   // Toggles by reference: after setColor(Color.red) the first call returns light gray and the
   // next returns red.
   blink = blink == blink1 ? blink2 : blink1;
   return blink;
}

}
