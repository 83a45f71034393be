package app.engine;

// A vertical list of items where the focused item is drawn opaque
// and the others half transparent. With iconSize set it is a menu of
// icon buttons that layout() puts along the left, bottom and right
// edges of the screen.

public class Config extends Loader {
  static int defaultFillColor;

  // The first char is the item's key; with trimPrefix a leading
  // "key space" prefix is removed from the text.
  public final TextLayout addItem(String s) {
    char key = s.charAt(0);
    if (trimPrefix && s.charAt(1) == ' ') s = s.substring(2);
    return createKeyedText(s, key);
  }

  // Like addItem(String); the icon can stand in for the text.
  public final TextLayout addIconItem(String s, int icon) {
    TextLayout t = addItem(s);
    t.iconId = icon;
    return t;
  }

  // A button of iconSize x iconSize pixels with the icon centred in it.
  public final void addButton(int key, int icon) {
    Loader b = new Loader();
    b.tag = key;
    b.iconId = icon;
    b.setSize(iconSize, iconSize);
    Loader image = new Loader(b, spriteSheet, icon, 0, 0);
    image.moveTo(((iconSize - image.width) >> 1) + image.anchorX,
        ((iconSize - image.height) >> 1) + image.anchorY);
    addItem(b);
  }

  public final void clearItems() {
    removeAllChildren();
    focused = null;
    hidden = null;
  }

  // Hides all buttons but the first until the next layout().
  public final void collapse() {
    if (firstChild == null || hidden != null) return;
    hidden = firstChild.nextSibling;
    firstChild.nextSibling = null;
    for (Loader s = hidden; s != null; s = s.nextSibling) {
      s.invalidate();
      s.parent = null;
    }
  }

  // Puts the buttons along the left, bottom and right edges of a w x h
  // screen, in bands iconSize wide, as low as they fit: the bottom row
  // takes as many as fit in w, the rest stand in a column on the left
  // and one on the right, the left one at least as tall, so the first
  // button is the topmost. The order runs down the left column, along
  // the bottom (packed from both corners) and up the right column.
  // The menu becomes w wide and only as high as the buttons need, so
  // h (the height left free by the HUD) does not shape it.
  public final void layout(int w, int h) {
    Loader s = firstChild;
    if (s == null) return;
    while (s.nextSibling != null) s = s.nextSibling;
    s.nextSibling = hidden;
    for (; s != null; s = s.nextSibling) s.parent = this;
    hidden = null;
    fillColor = 0; // the buttons stand alone over the view
    int size = iconSize, step = size + spacing, n = 0;
    for (s = firstChild; s != null; s = s.nextSibling) n++;
    int bottom = (w + spacing) / step;
    if (bottom < 1) bottom = 1;
    if (bottom > n) bottom = n;
    int right = (n - bottom) >> 1, left = n - bottom - right;
    int fromLeft = (bottom + 1) >> 1;
    height = left * step + size;
    width = w;
    int y = height - size, i = 0;
    for (s = firstChild; s != null; s = s.nextSibling, i++) {
      if (i < left)
        s.moveTo(0, i * step);
      else if (i < left + fromLeft)
        s.moveTo((i - left) * step, y);
      else if (i < left + bottom)
        s.moveTo(w - size - (left + bottom - 1 - i) * step, y);
      else
        s.moveTo(w - size, y - (i - left - bottom + 1) * step);
    }
  }

  public final TextLayout createKeyedText(String s, int key) {
    TextLayout t = new TextLayout();
    t.setText(s);
    t.setTag(key);
    addItem(t);
    return t;
  }

  public final void addItem(Loader child) {
    if (focused == null)
      focused = child;
    else
      shade(child, transparency);
    appendBelow(child);
  }

  private final void unfocus() {
    shade(focused, transparency);
  }

  // An item and its parts (a button's image and label) take the opacity.
  private final void shade(Loader item, int opacity) {
    item.setOpacity(opacity);
    for (Loader s = item.firstChild; s != null; s = s.nextSibling) s.setOpacity(opacity);
  }

  public final Loader getSelected() {
    return focused;
  }

  // The focused item's label: the item itself or its TextLayout child
  // (a styled button); null for an icon button.
  public final TextLayout getSelectedLabel() {
    if (focused instanceof TextLayout) return (TextLayout)focused;
    Loader s = focused == null ? null : focused.firstChild;
    while (s != null && !(s instanceof TextLayout)) s = s.nextSibling;
    return (TextLayout)s;
  }

  // '\u0005' focuses the item at (x, y), '\u0003' the previous and
  // '\u0004' the next one; other keys focus the item with that tag.
  public final char handleInput(char key, int x, int y) {
    if (key == '\u0005'
        && (x != 0 || y != 0)
        && x >= clipLeft && x < clipRight) {
      Loader s = firstChild;
      while (s != null) {
        if (iconSize != 0 ? s.contains(x, y)
            : y >= s.clipTop && y < s.clipBottom) {
          unfocus();
          focused = s;
          focus();
          break;
        }
        s = s.nextSibling;
      }
      if (s == null && iconSize != 0) return '\0'; // a tap between the buttons chooses none
    }
    if (key == '\u0003') {
      unfocus();
      Loader s = firstChild, next = s.nextSibling;
      while (next != focused && next != null) {
        s = next;
        next = next.nextSibling;
      }
      focused = s;
      focus();
      return '\0';
    }
    if (key == '\u0004') {
      unfocus();
      focused = focused.nextSibling;
      if (focused == null) focused = firstChild;
      focus();
      return '\0';
    }
    if (key != '\u0005' && key != '\n') {
      if (key != '\u0001' && key != '\u0002') {
        if (key != '\0') {
          Loader s = firstChild;
          while (s != null) {
            if (s.tag == key) {
              unfocus();
              focused = s;
              focus();
              return key;
            }
            s = s.nextSibling;
          }
        }
      } else if (getSelectedLabel() != null
          && getSelectedLabel().text.indexOf(':') != -1) {
        return (char)focused.tag;
      }
      return key;
    }
    return (char)focused.tag;
  }

  public final void focus() {
    if (focused == null) focused = firstChild;
    shade(focused, 0x8000);
  }

  public final void selectKey(int key) {
    Loader current = firstChild;
    while (current != null) {
      if (current.tag == key && current != focused) {
        if (focused != null) unfocus();
        focused = current;
        focus();
      }
      current = current.nextSibling;
    }
  }

  public final void selectIndex(int index) {
    if (focused != null) unfocus();
    Loader current = firstChild;
    int i = 0;
    while (current != null) {
      if (i == index) {
        focused = current;
        focus();
        break;
      }
      current = current.nextSibling;
      i++;
    }
  }

  public final int getSelectedIndex() {
    int result = 0;
    Loader current = firstChild;
    while (current != null && current != focused) {
      current = current.nextSibling;
      result++;
    }
    return result;
  }

  public static final void setDefaultColor(int c) {
    defaultFillColor = c;
  }

  public Loader focused; /* currently opacity 0x8000 */
  public static boolean trimPrefix;
  public static boolean drawWholeScreen; // the canvas takes pointer events
  public static boolean touchEnabled;
  public static SpriteSheet spriteSheet; // the icons of addButton()
  public int iconSize; // 0 for a text menu, else the button size in pixels
  public int spacing; // pixels between buttons left by layout()
  public int transparency = 0x4000; // the opacity of items not focused
  Loader hidden; // the buttons collapse() took away, still linked

  public Config() {
    fillColor = defaultFillColor;
  }
}
