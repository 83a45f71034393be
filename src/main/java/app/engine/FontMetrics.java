package app.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// A 1-bit bitmap font. The resource holds:
//   byte height (line height in pixels), byte first char code, byte char count;
//   then for each char: byte width w, followed by height rows of (w + 7) / 8 bytes each,
//   most significant bit = leftmost pixel, 1 = ink.
// Characters outside first .. first + count - 1 have width 0.

public
class FontMetrics
{
  public
  int height;

  // first char code, char count, the file bytes, and the offset of each char's width byte
  int first;

  int count;

  byte [] data;

  int [] offsets;

  public
  FontMetrics ()
  {
  }

  public
  final void load (String name)
  {
    // A missing or short resource leaves the font empty or with only the complete glyphs.
    height = 0;
    count = 0;
    InputStream in = getClass ().getResourceAsStream ("/" + name);
    if (in == null) return;
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    try
      {
        byte [] b = new byte [512];
        int r;
        while ((r = in.read (b)) > 0)
          out.write (b, 0, r);
        in.close ();
      }
    catch (IOException e) {}
    final byte [] d = out.toByteArray ();
    if (d.length < 3) return;
    final int h = d [0] & 0xff;
    final int n = d [2] & 0xff;
    data = d;
    offsets = new int [n];
    first = d [1] & 0xff;
    int p = 3;
    int i = 0;
    while (i < n && p < d.length)
      {
        int next = p + 1 + h * (((d [p] & 0xff) + 7) >> 3);
        if (next > d.length) break;
        offsets [i ++] = p;
        p = next;
      }
    count = i;
    height = h;
  }

  public
  final int getLineHeight ()
  {
    return height;
  }

  public
  final int charWidth (char ch)
  {
    final int i = ch - first;
    if (i < 0 || i >= count) return 0;
    return data [offsets [i]] & 0xff;
  }

  public
  final int stringWidth (String s)
  {
    // Same sum as TextLayout.measure for one line: 1, plus each char, tabs to the next stop.
    int w = 1;
    final int len = s.length ();
    for (int i = 0; i < len; ++ i)
      {
        char ch = s.charAt (i);
        if (ch == '\t')
          w += tabWidth (w);
        else
          w += charWidth (ch);
      }
    return w;
  }

  public
  final int tabWidth (int column)
  {
    // Stops every 5 line heights; a column on a stop goes on to the next one.
    final int stop = 5 * height;
    if (stop <= 0) return 0;
    return stop - column % stop;
  }

  public
  final void drawChar (char ch,
                       int [] buffer,
                       int stride,
                       int base,
                       int clipLeft,
                       int clipTop,
                       int clipRight,
                       int clipBottom,
                       int penX,
                       int penY,
                       int color,
                       int opacity)
  {
    // Pen is fixed point (15 fraction bits); the top byte of each written pixel is kept.
    final int i = ch - first;
    if (i < 0 || i >= count || opacity <= 0) return;
    final int off = offsets [i];
    final int w = data [off] & 0xff;
    final int bpr = (w + 7) >> 3;
    final int x0 = penX >> 15;
    final int y0 = penY >> 15;
    int c0 = clipLeft - x0;
    int c1 = clipRight - x0;
    int r0 = clipTop - y0;
    int r1 = clipBottom - y0;
    if (c0 < 0) c0 = 0;
    if (c1 > w) c1 = w;
    if (r0 < 0) r0 = 0;
    if (r1 > height) r1 = height;
    for (int r = r0; r < r1; ++ r)
      {
        final int row = off + 1 + r * bpr;
        final int line = base + (y0 + r) * stride + x0;
        for (int c = c0; c < c1; ++ c)
          {
            if (((data [row + (c >> 3)] << (c & 7)) & 0x80) == 0)
              continue;
            final int d = buffer [line + c];
            if (opacity >= 32768)
              {
                buffer [line + c] = (d & 0xff000000) | (color & 0xffffff);
                continue;
              }
            buffer [line + c] =
              (d & 0xff000000) | (FixedMath.blendColor (d, color, opacity) & 0xffffff);
          }
      }
  }
}
