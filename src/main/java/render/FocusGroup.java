package render;

// A vertical list of items where the focused item is drawn opaque
// and the others half transparent.

public class FocusGroup extends Sprite {
  static int defaultFillColor;

  // The first char is the item's key; with trimPrefix a leading
  // "key space" prefix is removed from the text.
  public final TextWrapper addKeyedText(String s) {
    char key = s.charAt(0);
    if (trimPrefix && s.charAt(1) == ' ') s = s.substring(2);
    return createKeyedText(s, key);
  }

  public final TextWrapper createKeyedText(String s, int style) {
    TextWrapper t = new TextWrapper();
    t.setText(s);
    t.setTag(style);
    addItem(t);
    return t;
  }

  public final void addItem(Sprite child) {
    if (focused == null)
      focused = child;
    else
      child.setOpacity(0x4000);
    appendHorizontal(child);
  }

  private final void unfocus() {
    focused.setOpacity(0x4000);
  }

  public final Sprite getFocused() {
    return focused;
  }

  public final TextWrapper getFocusedText() {
    return (TextWrapper)focused;
  }

  // '\u0005' focuses the item at (x, y), '\u0003' the previous and
  // '\u0004' the next one; other keys focus the item with that tag.
  public final char handleKey(char key, int x, int y) {
    if (key == '\u0005'
        && (x != 0 || y != 0)
        && x >= clipLeft && x < clipRight) {
      Sprite s = firstChild;
      while (s != null) {
        if (y >= s.clipTop && y < s.clipBottom) {
          unfocus();
          focused = s;
          focus();
          break;
        }
        s = s.nextSibling;
      }
    }
    if (key == '\u0003') {
      unfocus();
      Sprite s = firstChild, next = s.nextSibling;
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
          Sprite s = firstChild;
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
      } else if (getFocusedText().text.indexOf(':') != -1) {
        return (char)focused.tag;
      }
      return key;
    }
    return (char)focused.tag;
  }

  public final void focus() {
    if (focused == null) focused = firstChild;
    focused.setOpacity(0x8000);
  }

  public final void focusByKey(int key) {
    Sprite current = firstChild;
    while (current != null) {
      if (current.tag == key && current != focused) {
        if (focused != null) unfocus();
        focused = current;
        focus();
      }
      current = current.nextSibling;
    }
  }

  public final void focusByIndex(int index) {
    if (focused != null) unfocus();
    Sprite current = firstChild;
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

  public final int getFocusIndex() {
    int result = 0;
    Sprite current = firstChild;
    while (current != null && current != focused) {
      current = current.nextSibling;
      result++;
    }
    return result;
  }

  public static final void setDefaultFillColor(int c) {
    defaultFillColor = c;
  }

  Sprite focused; /* currently opacity 0x8000 */
  public static boolean trimPrefix;

  public FocusGroup() {
    fillColor = defaultFillColor;
  }
}
