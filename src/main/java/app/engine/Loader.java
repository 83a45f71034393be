/*
 * Keeps a tree of display nodes, each with a fixed-point position (0x8000 per pixel), a pixel
 * size, a zoom, and either a sprite-sheet frame or a solid or gradient fill, plus a singly linked
 * list of children. updateState walks the tree, accumulating position and scale from parent to
 * child, and recomputes a node's screen clip rectangle only when its state hash changes. Before
 * and after that recomputation the clip is sent up the parent chain through propagateClip. paint
 * then walks the tree again, drawing each node into an int pixel buffer within its clip
 * intersected with its parent's. The append and centre helpers lay out children inside a parent,
 * growing the parent's width and height.
 */
package app.engine;

public class Loader extends FixedMath {
  /**
   * Pixels added on each side of a child's width by appendBelow().
   */
  public static int padding = 0;
  int opacity = 0x8000; // ranges from 0 (transparent) to 0x8000 (opaque)
  public Loader firstChild;
  public Loader parent;
  public Loader nextSibling;

  // Inserts s among the children, kept in descending zOrder;
  // ignored if s already has a parent.
  public final void addChild(Loader s) {
    if (s.parent != null) {
      return;
    }
    int zOrder = s.zOrder;
    Loader prev = null, current = firstChild;
    // Equal zOrder values keep going, so a new node goes after existing nodes of the same zOrder:
    // with children 5, 3, adding another 3 gives 5, 3, 3 (new).
    while (current != null && zOrder <= current.zOrder) {
      prev = current;
      current = current.nextSibling;
    }
    s.nextSibling = current;
    if (prev == null)
      firstChild = s;
    else
      prev.nextSibling = s;
    s.parent = this;
  }

  /** Add TextLayout at the end of the children of this sprite. */
  public final TextLayout addLine(String t) {
    TextLayout s = new TextLayout(t);
    appendBelow(s);
    return s;
  }

  public final TextLayout addInputLabel(String t, int capacity) {
    TextLayout s = new TextLayout(t);
    s.allocate(capacity);
    appendBelow(s);
    return s;
  }

  public final void appendBelow(Loader s) {
    addChildOnTop(s);
    // The parent's width only grows: with padding 2 and a 40-pixel child, the parent becomes at
    // least 44 wide. The child sits at the parent's old height, which then grows by the child's
    // height.
    int width = s.getWidth() + (padding << 1);
    if (width > this.width)
      this.width = width;
    s.moveTo(padding, height);
    height += s.getHeight();
  }

  public final void showCentered(Loader s) {
    addChildOnTop(s);
    // Both offsets are whole pixels, halved by shifting, and moveTo turns them into fixed point.
    s.moveTo((width - s.getWidth()) >> 1,
        (height - s.getHeight()) >> 1);
  }

  public final TextLayout addLabel(String t) {
    TextLayout s = new TextLayout(t);
    appendRightAligned(s);
    return s;
  }

  public final TextLayout addNumberLabel(String t, int capacity) {
    TextLayout s = new TextLayout(t);
    s.allocate(capacity);
    appendRightAligned(s);
    return s;
  }

  public final void appendRightAligned(Loader s) {
    appendBelow(s);
    // The x is in fixed point, and << 14 is half of << 15, so the child is centred horizontally:
    // parent 100 and child 40 give 60 << 14, which is 30 pixels.
    s.setPosition((width - s.getWidth()) << 14, s.getY());
  }

  public final void addChildOnTop(Loader s) {
    // Walks to the last child, so the node is appended regardless of zOrder, and its existing
    // parent is not checked.
    Loader current = firstChild, next;
    while (current != null) {
      next = current.nextSibling;
      if (next == null) break;
      current = next;
    }
    if (current == null)
      firstChild = s;
    else
      current.nextSibling = s;
    s.parent = this;
  }

  public final void translate(int dx, int dy) {
    posX += dx;
    posY += dy;
  }

  public final void centerIn(int x0, int y0, int x1, int y1) {
    // Horizontal centring is not clamped. Vertically the node is kept in 0..y1: y0 = 0, y1 = 50,
    // height 80 first centres to -15 and is then clamped to 0.
    x0 += (x1 - x0 - width) >> 1;
    y0 += (y1 - y0 - height) >> 1;
    if (y0 < 0)
      y0 = 0;
    else if (y0+height > y1)
      y0 = y1 - height;
    moveTo(x0, y0);
  }

  protected int computeStateHash(int x, int y, int scale) {
    // Packs position, scale, size, frame, colour and opacity into one int, which updateState
    // compares with stateHash to decide whether to recompute the transform.
    return (x + (y << 10) + scale + width + (height << 10)
      + frame + fillColor + opacity);
  }

  public static final Loader create(String t) {
    // Returns null on any failure, such as an unknown class, no usable no-arg constructor, or a
    // class that is not a Loader.
    try {
      Class c = Class.forName(t);
      if (c == null)
        throw new Exception("null forName " + t);
      return (Loader)c.newInstance();
    } catch (Exception e) {
      return null;
    }
  }

  // pixels[] is the frame buffer; x0, y0, x1, y1 is the clip rectangle,
  // already intersected with the rectangles of the parents.
  void paint(int[] pixels, int scanWidth, int base,
      int x0, int y0, int x1, int y1) {
    // The high half of zOrder (zOrder >> 15) and the opacity are passed with the frame to the
    // sheet, which does the drawing.
    if (sheet != null)
      sheet.renderSlot(
          frame, pixels, scanWidth, base, x0, y0, x1, y1,
          offsetX, offsetY, currentScale, zOrder >> 15, opacity);
    else {
      if (gradientColor != 0) {
        // Needs a non-zero height. With height 16, scale is 2048, and a row 8 pixels below clipTop
        // gets t = 16384, halfway between the two colours.
        int scale = 0x8000 / height;
        for (int y = y0; y < y1; y++) {
          blendRect(pixels, scanWidth, base, x0, y, x1, y + 1,
              blendColor(fillColor, gradientColor, (y - clipTop) * scale));
        }
      } else
        blendRect(pixels, scanWidth, base, x0, y0, x1, y1, fillColor);
    }
    Loader child = firstChild;
    while (child != null) {
      // Zero-width children never get a clip from updateState, so they are drawn with the parent's
      // clip.
      if (child.width == 0)
        child.paint(pixels, scanWidth, base, x0, y0, x1, y1);
      else {
        int newX0 = child.clipLeft;
        int newY0 = child.clipTop;
        int newX1 = child.clipRight;
        int newY1 = child.clipBottom;
        // Intersects the child's clip with the incoming one and skips the child if the result is
        // empty.
        if (newX0 < x0) newX0 = x0;
        if (newY0 < y0) newY0 = y0;
        if (newX1 > x1) newX1 = x1;
        if (newY1 > y1) newY1 = y1;
        if (newX0 < newX1 && newY0 < newY1)
          child.paint(pixels, scanWidth, base, newX0, newY0, newX1, newY1);
      }
      child = child.nextSibling;
    }
  }

  final void blendRect(int[] pixels, int scanWidth, int base,
      int x0, int y0, int x1, int y1, int color) {

    // The top byte of the colour is its alpha. 0 draws nothing, and 255 and 128 have faster paths.
    int alpha = unsignedShift(color, 24);
    if (alpha == 0) return;
    int index = base + y0 * scanWidth + x0;
    int width = x1 - x0;
    if (alpha == 255) {
      // Fills the first row, then copies it onto each following row.
      for (int i = 0; i < width; i++)
        pixels[index+i] = color;
      int current = index;
      int next = current;
      for (int y = y0+1; y < y1; y++) {
        next += scanWidth;
        System.arraycopy(pixels, current, pixels, next, width);
      }
    }
    else if (alpha == 128) {
      // Halves both colours per channel and adds them, dropping the low bit: channel 200 over 100
      // gives 100 + 50 = 150.
      color = (color >> 1 & 0x7f7f7f);
      for (int y = y0; y < y1; y++) {
        for (int x = 0; x < width; x++) {
          int i = index+x;
          pixels[i] = (pixels[i] >> 1 & 0x7f7f7f) + color;
        }
        index += scanWidth;
      }
    }
    else {
      // Each channel becomes roughly c * alpha / 256 by keeping the high byte. Red 255 at alpha 64
      // gives 16320 & 0xff00 = 16128, shifted to red 63. The background is then weighted by 255 -
      // alpha.
      int red = ((color >> 16) & 0xff) * alpha & 0xff00;
      int green = ((color >> 8) & 0xff) * alpha & 0xff00;
      int blue = (color & 0xff) * alpha;
      color = ((red<<8) | green | ((blue&0xff00) >> 8));
      alpha = 255-alpha;
      for (int y = y0; y < y1; y++) {
        for (int x = 0; x < width; x++) {
          int i = index+x;
          int c = pixels[i];
          red = ((c >> 16) & 0xff) * alpha & 0xff00;
          green = ((c >> 8) & 0xff) * alpha & 0xff00;
          blue = (c & 0xff) * alpha;
          pixels[i] = color + ((red<<8) | green | (blue>>8));
        }
        index += scanWidth;
      }
    }
  }

  public final void invalidate() {
    // Reports the current area as needing redraw and changes stateHash so that the next
    // updateState differs from the computed hash and recomputes. Recurses into every descendant.
    pushClip();
    stateHash++;
    Loader child = firstChild;
    while (child != null) {
      child.invalidate();
      child = child.nextSibling;
    }
  }

  public final int getOpacity() {
    return opacity;
  }

  public final int getHeight() {
    return height;
  }

  public final int getTag() {
    return tag;
  }

  public final int getScale() {
    return zoom;
  }

  public final int getWidth() {
    return width;
  }

  public final int getWorldX() {
    return worldX;
  }

  public final int getWorldY() {
    return worldY;
  }

  public final int getWorldZ() {
    return worldZ;
  }

  public final int getX() {
    return posX;
  }

  public final int getY() {
    return posY;
  }

  public final boolean isShown() {
    return parent != null;
  }

  public final void remove() {
    if (parent != null) parent.removeChild(this);
  }

  public final boolean contains(int x, int y) {
    int left = clipLeft;
    // For a shadow sprite, this adds back the half-height that setTransform() moved clipLeft left
    // by, so hits ignore that extension.
    if (shadow) left += (clipBottom - clipTop) >> 1;
    // Checks this node first, then any descendant, recursively.
    if (x >= left && x < clipRight && y >= clipTop && y < clipBottom)
      return true;
    Loader child = firstChild;
    while (child != null) {
      if (child.contains(x, y)) return true;
      child = child.nextSibling;
    }
    return false;
  }

  final void pushClip() {
    propagateClip(clipLeft, clipTop, clipRight, clipBottom);
  }

  // Passes a non-empty clip rectangle up to the parents.
  void propagateClip(int clipLeft, int clipTop, int clipRight, int clipBottom) {
    // Only rectangles with right > left are forwarded; the method is not final, so subclasses can
    // override it to collect them.
    if (parent != null && clipRight > clipLeft)
      parent.propagateClip(clipLeft, clipTop, clipRight, clipBottom);
  }

  public final void resetFrame() {
    // Needs a non-null sheet.
    sheet.getSlot(frame).used = false;
    // Frees the slot and points the sheet's cursor back at it.
    sheet.cursor = frame;
  }

  public final void removeChild(Loader child) {
    if (child == null || !child.isShown()) return;
    // Invalidated while parent is still set, so its clip area still travels up the chain.
    child.invalidate();
    Loader previous = null, current = firstChild;
    while (current != null) {
      if (current == child) {
        Loader next = current.nextSibling;
        if (previous == null)
          firstChild = next;
        else
          previous.nextSibling = next;
        child.parent = null;
        child.nextSibling = null;
        return;
      }
      previous = current;
      current = current.nextSibling;
    }
  }

  public final void removeAllChildren() {
    // removeChild finds the first child immediately, so each pass unlinks one node.
    while (firstChild != null)
      removeChild(firstChild);
  }

  void updateState(int x, int y, int scale) {
    // 0x8000 is a scale of 1, so the multiplies are skipped. Otherwise a child at posX 10 pixels
    // under scale 0x4000 is offset by 5 pixels.
    if (scale == 0x8000) {
      x += posX;
      y += posY;
      scale = zoom;
    } else {
      x += multiply(posX, scale);
      y += multiply(posY, scale);
      scale = multiply(scale, zoom);
    }
    if (width != 0) {
      int hash = computeStateHash(x, y, scale);
      if (hash != stateHash) {
        stateHash = hash;
        // The old clip is pushed before the transform and the new clip after, so both the vacated
        // and the newly covered areas reach the parents.
        pushClip();
        setTransform(x, y, scale);
        pushClip();
      }
    }
    Loader child = firstChild;
    while (child != null) {
      child.updateState(x, y, scale);
      child = child.nextSibling;
    }
  }

  public final void setTransform(int x, int y, int scale) {
    // Clears the fractional bits, rounding the position down to a whole pixel.
    if (snapToGrid) { x &= ~0x7fff; y &= ~0x7fff; }
    if (scale < minScale) scale = minScale;
    if (scale > maxScale) scale = maxScale;
    // A fixed-point scale times a pixel size gives a fixed-point length: width 10 at scale 0x8000
    // is 10 pixels.
    int w = scale * width;
    currentScale = scale;
    int ax = scale * anchorX;
    int ay = scale * anchorY;
    int h = scale * height;
    x -= ax;
    y -= ay;
    offsetX = x;
    offsetY = y;
    // Adding 0x7fff before >> 15 rounds up. At scale 0x8000 with anchorX 5, width 10 and x at 20
    // pixels, clipLeft is 15 and clipRight is 25.
    x += 0x7fff;
    y += 0x7fff;
    clipLeft = x >> 15;
    clipTop = y >> 15;
    clipRight = (x + w) >> 15;
    clipBottom = (y + h) >> 15;
    if (shadow)
      clipLeft -= h >> 16;
  }

  public final void setOpacity(int i) {
    opacity = i;
  }

  public final void setColor(int i) {
    fillColor = i;
  }

  public final void setGradientColor(int i) {
    gradientColor = i;
  }

  public final void setTag(int i) {
    tag = i;
  }

  public final void setFrame(int i) {
    setImage(sheet, i);
  }

  public final void setImage(SpriteSheet images, int imageId) {
    // Size and anchor are reloaded only when sheet or frame changes. With a null sheet they
    // are kept.
    if (images != sheet || imageId != frame) {
      sheet = images;
      frame = imageId;
      if (sheet != null) {
        // Takes the frame's size and anchor from the sheet's slot.
        FrameInfo si = sheet.getSlot(imageId);
        setSize(si.width, si.height);
        anchorX = si.offsetX;
        anchorY = si.offsetY;
      }
    }
  }

  public final void setScale(int i) {
    zoom = i;
  }

  public final void setMaxScale(int i) {
    maxScale = i;
  }

  public final void setMinScale(int i) {
    minScale = i;
  }

  public void setSize(int w, int h) {
    width = w;
    height = h;
  }

  public final void setWorldPosition(int x, int y, int z) {
    worldX = x;
    worldY = y;
    worldZ = z;
  }

  public final void moveTo(int posX, int posY) {
    // Takes whole pixels and stores fixed point; setPosition below stores its arguments unchanged.
    this.posX = posX << 15;
    this.posY = posY << 15;
  }

  public final void setPosition(int posX, int posY) {
    this.posX = posX;
    this.posY = posY;
  }

  public final void setZOrder(int i) {
    zOrder = i;
  }

  int zOrder; // children are kept in descending zOrder by addChild()
  public int posX, posY; // fixed-point position, 0x8000 per pixel
  /**
   * 0x8000 means no zoom.
   */
  int zoom = 0x8000;
  /**
   * setTransform clamps the accumulated scale into minScale..maxScale, so by default it stays at
   * least 1.
   */
  public int minScale = 1;
  int maxScale = Integer.MAX_VALUE;
  /**
   * Scale from the last setTransform, passed to the sheet when painting.
   */
  int currentScale;
  /**
   * Fixed-point top-left after subtracting the scaled anchor, as passed to the sheet.
   */
  int offsetX, offsetY;
  public int width, height; // image or formatted text, without zoom
  public int worldX, worldY, worldZ, occluded;

  int frame, gradientColor, fillColor;
  public int tag;
  public int anchorX, anchorY; // scaled and subtracted from the position
                               // to get the origin of the image
  public int clipLeft, clipRight, clipTop, clipBottom; // clipping rectangle
  SpriteSheet sheet;

  public boolean shadow;

  public boolean snapToGrid;

  /**
   * Last hash from computeStateHash, or a changed value after invalidate.
   */
  int stateHash;

  public String toString() { return "Sprite image " + frame; }

  public Loader() { }

  public Loader(int x, int y, int w, int h, int color) {
    moveTo(x, y);
    setSize(w, h);
    setColor(color);
  }

  // An image node added to parent; its iconId is the image.
  public Loader(Loader parent, SpriteSheet sheet, int imageId, int x, int y) {
    // setImage runs first so size and anchor are loaded before the node is linked in. addChild
    // runs last and links it into parent's children by zOrder.
    setImage(sheet, imageId);
    moveTo(x, y);
    iconId = imageId;
    parent.addChild(this);
  }

  public int iconId = -1; // an item's icon image, -1 for none
  public int actionId;

  public final boolean containsWithin(int x, int y, int margin) {
    // Widens this node's own clip by margin pixels on every side. Children and the shadow
    // adjustment are not considered.
    return x >= clipLeft - margin && x < clipRight + margin
        && y >= clipTop - margin && y < clipBottom + margin;
  }
}
