package dorlatro.awt;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import dorlatro.PrivilegeManager;
import dorlatro.utilities.Utilities;

public class
FontUtilities
{
   /**
    * Fifty spaces. Every padding amount taken from it must stay at or below 50, or substring
    * throws.
    */
   static final String SPACES = "                                                  ";
   private Font        m_font = null;
   private Toolkit     m_tools = Toolkit.getDefaultToolkit();
   private FontMetrics m_metrics = null;
   private int[]       m_widths;

   /** Place each string at the column given by its width entry, or append it
    *  after a '/' when there is no entry or the text is already past it.
    */
   public static String
   format(String[] strings, int[] widths)
   {
      String text = "";
      for (int s=0, jj=-1; s<strings.length; s++) {
         // Spaces needed to reach this string's column, or -1 when widths has no entry. Example:
         // widths {0,10}, strings {"ab","cd"} gives "ab", then 10-2=8 spaces, then "cd" at column
         // 10. A negative result means the text already passed the column.
         jj = widths.length > s ? widths[s] - text.length() : -1;
         if (jj < 0) {
            text = text + "/" + strings[s];
         } else {
            text = text + SPACES.substring(0, jj) + strings[s];
         }
      }
      return text;
   }


   /** Format a table of Strings by padding the columns to align the table.
    */
   public static String
   format (String[][] strings)
   {
      return format(strings, 0, 2);
   }

   /** Format a part of a table of Strings by padding the columns
    *  to align the table.
    */
   public static String
   format (String[][] strings, int r, int padding)
   {
      String text = "";
      int widths[] = pad(strings, r, padding);
      // Rows end at the first row whose first cell is null. Within a row, cells end at the first
      // null cell.
      for (; r<strings.length && strings[r][0]!=null; r++) {
         for (int s=0; s<strings[0].length && strings[r][s]!=null; s++) {
            // Each cell is padded to its column's width, which is the longest cell plus padding. A
            // column's padded width must not exceed 50.
            text += strings[r][s] + SPACES.substring(0,widths[s]-strings[r][s].length());
         }
         text += "\n";
      }
      return text;
   }

   public String[]
   parseString(String text,
               int width)
   {
      return parseString(text, null, width, false, false, false, false, false);
   }

   public String[]
   parseString(String text,
               String tail,
               int width,
               boolean trim,
               boolean exclude,
               boolean join)
   {
      return parseString(text, tail, width, trim, false, false, exclude, join);
   }

   public String[]
   parseString(String text,
               String tail,
               int width,
               boolean trim,
               boolean space,
               boolean exclude,
               boolean join)
   {
      return parseString(text, tail, width, trim, false, space, exclude, join);
   }


   /**
    * Splits text into chunks that each fit width pixels. When tail is given, a chunk cut in
    * mid-text is shortened to leave room for the tail, and the tail is appended. Offsets and
    * widths work on the platform-default bytes of text, not on chars.
    */
   public String[]
   parseString(String text,
               String tail,
               int width,
               boolean trim,
               boolean crlf,
               boolean space,
               boolean exclude,
               boolean join)
   {
      Vector o     = new Vector();
      byte[] data  = text.getBytes();
      int tailW    = tail!=null ? stringWidth(tail) : 0;
      int offset   = 0;
      int breakPos = 0;
      int start    = 0;
      boolean good;
      boolean tailed;
      boolean utf8     = StandardCharsets.UTF_8.equals(Charset.defaultCharset());

      // loop through breaking the input string into chunks
      for (; offset<data.length; offset=breakPos) {
         breakPos = charOffset(data, offset, width, true, trim, space);
         // charOffset clamps its result into data, so breakPos indexes a real byte.
         good     = data[breakPos] == '\n' ? true : false;
         // No tail on the chunk that reaches the last byte, nor on a chunk that ends at a newline
         // while trimming.
         tailed   = tailW!=0 && ((trim && good) || breakPos==data.length-1) ? false : tailW!=0;

         if (tailed) {
            // Walk back from the break by the tail's pixel width. If that does not move, step back
            // one byte so the tail still has room.
            start    = charOffset(data, breakPos, tailW, false, false);
            if (start == breakPos && start > 0) {
               start--;
            }
            breakPos = start;
         }

         // breakPos becomes the exclusive end of the chunk. If the walk-back left it at or before
         // offset, the chunk keeps one byte, so every pass advances and no text is dropped.
         if (++breakPos <= offset) {
            breakPos = offset + 1;
         }

         // In UTF-8 a chunk must not end inside a character: step back over continuation bytes,
         // or forward past them when the first character alone is wider than width.
         while (utf8 && breakPos > offset + 1 && breakPos < data.length && (data[breakPos] & 0xC0) == 0x80) {
            breakPos--;
         }
         while (utf8 && breakPos < data.length && (data[breakPos] & 0xC0) == 0x80) {
            breakPos++;
         }

         // length of this chunk, less the newline when trimming
         start = (breakPos - offset);

         // With crlf, trim and a newline break, the newline is dropped from the chunk. Otherwise
         // it stays in the chunk.
         if (crlf && good && trim) {
            start--;
         }

         if (start < 0) {
            break;
         } else {
            o.addElement(new String(data, offset, start) + (tailed ? tail : ""));
         }
         // exclude keeps only the first chunk.
         if (exclude) {
            break;
         }
      }

      // return an array of the string results
      String[] r = new String[o.size()];
      o.copyInto(r);
      // join puts all chunks, concatenated, into r[0]. The array keeps its length and its other
      // entries.
      if (join && r.length > 0) {
         String s = new String("");
         for (int i=0; i<r.length; i++) {
            s = s.concat((String)r[i]);
         }
         r[0] = s;
      }
      return r;
   }

   /**
    * Caches the font's per-character advance widths for charOffset and charWidth.
    */
   public
   FontUtilities(Font font)
   {
      m_font    = font;
      m_metrics = m_tools.getFontMetrics(m_font);
      m_widths  = m_metrics.getWidths();
   }

   /**
    * Left-pads with zeros up to length; longer numbers come back unchanged. Example:
    * intToString(7,2) is "07".
    */
   public static String
   intToString(int number, int length)
   {
      String string = new String(""+number);
      while (string.length() < length) {
         string = new String("0" + string);
      }
      return string;
   }

   /**
    * Format time in milliseconds to MM:SS, prefixed with the hours when there are any.
    */
   public static String
   formatTime(long time)
   {
      // we'll do math in seconds instead of milliseconds
      long x = time / 1000;
      // Example: 3,725,000 ms gives x=3725, y=62, h=1, m=2, s=5, so "1:02:05". 65,000 ms gives
      // "01:05".
      long y = x / 60;
      long h = y / 60;
      long m = y % 60;
      long s = x % 60;
      String t = new String(  intToString((int)m,2) + ":" + intToString((int)s,2));
      if (h > 0) {
         t = intToString((int)h,1) + ":" + t;
      }
      return t;
   }


   /**
    * Set the icon of a frame.
    */
   public static void
   setIcon(Frame frame, String name)
   {
      frame.setIconImage(getImage(name));
   }

   /**
    * @return byte offset reached within the specified width, counting from
    * the beginning or the end of the string
    */
   public int
   stringOffset(String string, int width, boolean forward)
   {
      // A forward scan starts at byte 0, a backward one at the last byte. The result is a byte
      // index.
      return charOffset(string.getBytes(), width, forward);
   }

   /**
    * @return width of specified String in pixels.
    */
   public int
   stringWidth(String string)
   {
      return charWidth(string.getBytes(), 0, string.length());
   }

   protected void
   finalize()
      throws Throwable
   {
   }

   /**
    * Load an image.  If the <code>Object</code> is a <code>URL</code> it is
    * used directly.  If it is a <code>String</code> that needs a URL it is
    * turned into one, otherwise it is taken as a file name.
    *
    * @param  o  the URL, URL string or file name of the image
    * @return the image, or null if it could not be obtained
    */
   public static Image
   getImage(Object o)
   {
      // get an image from the passed object
      Image                   image = null;
      try {
         // The browser privilege is requested before any file or URL access, and only when running
         // under that browser.
         if (PrivilegeManager.netscapeBrowser()) {
            netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
         }
         Toolkit                 t = Toolkit.getDefaultToolkit();
         if        (o instanceof URL) {
            image = t.getImage((URL)o);
         } else if (o instanceof String) {
            // Strings that Utilities.needUrl accepts are opened as URLs, the rest as file names.
            image = Utilities.needUrl((String)o) ? t.getImage(new URL((String)o)) :
                                                       t.getImage((String)o) ;
         }
      } catch (Exception e) {
         // Any exception, such as a malformed URL, goes to the handler and null is returned.
         Utilities.exceptionHandler(e);
      }

      // return the new image
      return image;
   }

   public int
   charOffset(byte[] data,
              int width,
              boolean forward)
   {
      return forward ? charOffset(data, 0, width, true, false) :
         charOffset(data, data.length-1, width, false, false);
   }

   public static int[]
   pad(String[][] m, int r, int pad)
   {
      // this method is a support method for formatting with spaces
      int widths[] = new int[m[0].length];
      for (; r<m.length && m[r][0]!=null; r++) {
         for (int s=0; s<m[0].length && m[r][s]!=null; s++) {
            if (m[r][s].length() > widths[s]) widths[s] = m[r][s].length();
         }
      }
      // The padding is added to every column, even one that no counted row fills.
      for (int s=0; s<m[0].length; s++) {
         widths[s] += pad;
      }
      return widths;
   }


   public int
   charOffset(byte[] data, int offset, int width, boolean forward, boolean trim)
   {
      return charOffset(data, offset, width, forward, trim, false);
   }

   /**
    * Sums advance widths from offset, forward or backward, until width is exceeded. The result is
    * the last byte that fits, or the last space when space is set, or the newline's index when
    * trim meets one.
    */
   public int
   charOffset(byte[] data,
              int offset,
              int width,
              boolean forward,
              boolean trim,
              boolean space)
   {
      boolean cr;
      int i;
      int delta;
      int lastspace= offset;

      for (delta=0,cr=false,i=offset; (forward && i<data.length) || (!forward && i>=0); ) {

         // has a return character been found?: if yes, delta is the total
         // width acccumulated until that character
         if (trim && data[i] == '\n') {
            cr = true;
         } else {
            // Bytes are signed, so negative bytes index the width table by their absolute value.
            delta += m_widths[data[i]<0?-data[i]:data[i]];
            // Any byte from 0 to ' ' counts as a break point, including control bytes but not
            // negative bytes.
            if (space && data[i]>=0 && data[i]<=' ')
               lastspace = i;
         }
         // On exit, i points at the newline or at the byte that pushed past width.
         if (cr || delta > width) break;
         i = forward ? i+1 : i-1;
      }

      // past the width: go back to the last space or the previous character
      if (!cr && delta > width && i!=offset) {
         // Only a forward scan can record a space after offset. A backward scan always steps back
         // one byte.
         if (lastspace > offset) {
            i = lastspace;
         } else {
            i = forward ? i-1 : i+1;
         }
      }

      // keep the result within the bounds of the data
      if         (i < 0) {
         i = 0;
      } else if  (i>= data.length) {
         // For empty data this gives -1.
         i = data.length-1;
      }
      return i;
   }

   /**
    * @return width that the specified bytes of data will require.
    */
   public int
   charWidth(byte[] data, int offset, int length)
   {
      // Width is the sum of per-byte advance widths for length bytes from offset.
      int width = 0;
      for (int i=offset; i<offset+length; i++) {
         width += m_widths[data[i]<0?-data[i]:data[i]];
      }
      return width;
   }

}
