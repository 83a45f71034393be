/*
 * Lays out and draws a block of text in 17.15 fixed point (one pixel is 32768), made of a String
 * that may hold newlines and tabs, followed on its last line by a byte buffer of characters stored
 * in reverse order. setText, setBuffer and setNumber each end in measure, which recomputes width,
 * height and the character sum that computeStateHash adds in. wrapText turns spaces into newlines
 * to fit the current width, and loadText feeds a resource through it. allocate must run before
 * setBuffer or setNumber, which write into chars.
 */
package app.engine;

import java.io.IOException;
import java.io.InputStream;

public
class TextLayout
  extends Loader
{
  public
  TextLayout ()
  {
    // The static defaults are copied here, so a later setFont or setDefaultColor does not change
    // an existing instance.
    metrics = defaultMetrics;
    textColor = defaultColor;
  }

  public
  TextLayout (String text)
  {
    metrics = defaultMetrics;
    textColor = defaultColor;
    setText (text);
  }

  public
  final void allocate (int capacity)
  {
    this.capacity = capacity;
    chars = new byte [capacity];
    // This reserves room for capacity '0' glyphs only until the next measure replaces width.
    width += capacity * metrics.charWidth ('0');
  }

  int charSum;

  protected
  final void paint(int [] pixels,
                int scanWidth,
                int base,
                int x0, int y0,
                int x1, int y1)
  {
    final int textColor = this.textColor;
    blendRect
      (pixels,
       scanWidth,
       base,
       x0,
       y0,
       x1,
       y1,
       fillColor);
    final int len = text == null ? 0 : text.length ();

    // Starting one pixel right of offsetX matches measure, whose line widths start at 1.
    int x = offsetX + 32768;
    int y = offsetY;
    final int dy = metrics.height << 15;
    // lines ending above the top of the clip are skipped
    final int y0fix = (y0 << 15) - dy;
    for (int i = 0; i < len; ++ i)
      {
        char ch = text.charAt (i);
        if (ch == '\n')
          {
            y += dy;
            x = offsetX + 32768;
            // Drawing stops once the top of the next line falls below y1.
            if ((y >> 15) > y1)
              break;
          }
        else if (ch == '\t')
          {
            // The tab stop comes from the column in whole pixels, and its width is then shifted
            // back to fixed point.
            x += metrics.tabWidth ((x - offsetX) >> 15) << 15;
          }
        else
          {
            int dx = metrics.charWidth (ch);
            // A zero-width character is skipped without advancing x.
            if (dx == 0)
              continue;
            if (ch != ' ')
              {
                // The glyph is drawn only if its span, clipped to x0..x1, is not empty.
                int cx0 = x >> 15;
                int cx1 = cx0 + dx;
                if (cx0 < x0) cx0 = x0;
                if (cx1 > x1) cx1 = x1;
                if (cx0 < cx1)
                  if (y > y0fix)
                    metrics.drawChar (ch,
                               pixels,
                               scanWidth,
                               base,
                               x0,
                               y0,
                               x1,
                               y1,
                               x,
                               y,
                               textColor,
                               opacity);
              }
            x += dx << 15;
          }
      }
    // the stored characters are kept in reverse order
    for (int i = count - 1; i >= 0; -- i)
      {
        // The buffer carries on from the x and y where the text ended, with no clip test of its
        // own.
        char ch = (char) chars [i];
        int dx = metrics.charWidth (ch) << 15;
        if (dx != 0)
          {
            if (ch != ' ')
              {
                metrics.drawChar (ch,
                           pixels,
                           scanWidth,
                           base,
                           x0,
                           y0,
                           x1,
                           y1,
                           x,
                           y,
                           textColor,
                           opacity);
              }
          }
        x += dx;
      }
  }

  byte chars [];

  int count;

  int capacity;

  static
  FontMetrics defaultMetrics;

  public static
  int defaultColor;

  public static
  final FontMetrics getFont ()
  {
    return defaultMetrics;
  }

  FontMetrics metrics;

  protected
  final int computeStateHash (int x, int y, int z)
  {
    return super.computeStateHash (x, y, z) + (charSum << 3);
  }

  private
  void measure ()
  {
    // charSum is reset before the early returns, but width and height then keep their old values.
    charSum = 0;
    if (text == null) return;
    if (metrics == null) return;
    int mw = 0;
    int hh = metrics.height;
    int w = 1;
    int h = hh;
    if (text != null)
      {
        int len = text.length ();

        for (int i = 0; i < len; ++ i)
          {
            char ch = text.charAt (i);
            charSum += ch;
            if (ch == '\n')
              {
                h += hh;
                // Example with 6-pixel glyphs: for "ab\nc", w reaches 13 and is saved in mw, then
                // restarts at 1 and ends at 7, so width is 13 and height is two line heights.
                if (w > mw) mw = w;
                  w = 1;
              }
            else if (ch == '\t')
              w += metrics.tabWidth (w);
            else
              w += metrics.charWidth (ch);
          }
      }
    for (int i = count - 1; i >= 0; -- i)
      {
        char ch = (char) chars [i];
        charSum += ch;
        w += metrics.charWidth (ch);
      }
    if (w > mw) mw = w;
    width = mw;
    height = h;
  }

  public
  final void wrapText (StringBuffer s)
  {
    if (metrics == null) metrics = defaultMetrics;
    final int mw = width;
    int w = 1;
    int pw = 0;
    final int len = s.length ();
    int previousSpacePos = -1;
    for (int i = 0; i < len; ++ i)
      {
        char ch = s.charAt (i);
        if (ch == '\n')
          {
            w = 1;
            previousSpacePos = -1;
            pw = 0;
            continue;
          }
        // pw is the line width up to and including the last space. Example with width 20 and
        // 6-pixel glyphs: in "ab cd", w hits 25 at 'd', so the space becomes a newline and w drops
        // to 6.
        w += metrics.charWidth (ch);
        if (ch == ' ')
          {
            previousSpacePos = i;
            pw = w;
          }
        if (w > mw)
          {
            w -= pw;
            // With no space on the line, pw is 0, and no break is made.
            if (previousSpacePos != -1)
              s.setCharAt (previousSpacePos, '\n');
            previousSpacePos = -1;
            pw = 0;
          }
      }
    setText (s.toString ());
  }



  String text;

  public
  final void setText (String s)
  {
    text = s;
    measure ();
  }

  int textColor;

  public static
  final void setFont (FontMetrics fontMetrics)
  {
    defaultMetrics = fontMetrics;
  }

  public static
  final void setDefaultColor (int textColor)
  {
    defaultColor = textColor;
  }

  public final void setBuffer (StringBuffer s)
  {
    count = 0;
    if (s == null) return;
    // Reading from the end keeps the last capacity characters, and the reversed order is undone
    // when paint and measure read from count - 1. Each char keeps only its low 8 bits.
    for (int i = s.length () - 1; i >= 0; -- i)
      {
        chars [count ++] = (byte) s.charAt (i);
        if (count == capacity) break;
      }
    measure ();
  }

  public
  final void setNumber (int n)
  {
    // digits are stored least significant first
    count = 0;
    // A do loop, so 0 still stores one '0'. Example: 305 gives '5', '0', '3', which is painted as
    // "305".
    do
      {
        chars [count ++] = (byte) ('0' + n % 10);
        n /= 10;
      }
    while (n != 0 && count < capacity);
    measure ();
  }

  public
  final void loadText (String filename)
  {
    final String resourcePrefix = "/";
    StringBuffer buffer = new StringBuffer (resourcePrefix);
    buffer.append (filename);
    final String resourceName = buffer.toString ();

    InputStream inputStream =
      getClass ().getResourceAsStream (resourceName);
    if (inputStream == null) return;
    StringBuffer stringBuffer = new StringBuffer ();
    try
      {
        for (;;)
          {
            int value = inputStream.read ();
            if (value == -1) break;
            // Each byte becomes one char. On an IOException the text read so far is still wrapped.
            stringBuffer.append ((char) value);
          }
        inputStream.close ();
      }
    catch (IOException e) {}
    wrapText (stringBuffer);
  }

  public
  final String toString ()
  {
    // Only the String part is returned, not the buffer.
    return text;
  }
}
