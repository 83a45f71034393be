package golf;

import app.engine.Compressor;
import app.engine.Config;
import app.engine.FontMetrics;
import app.engine.GameCore;
import app.engine.Host;
import app.engine.Loader;
import app.engine.Renderer;
import app.engine.SampleBuffer;
import app.engine.Scene;
import app.engine.SearchIndex;
import app.engine.Sprite;
import app.engine.SpriteSheet;
import app.engine.TextLayout;

public class Golf extends GameCore {
  byte[] saveData = new byte[40];
  int heading;
  int previewDistance;
  Loader ball;
  int lastDistance;
  int stuckCount;
  Loader ballShadow;
  Loader mapBall;
  Loader mapShadow;
  Compressor physics = new Compressor();
  SampleBuffer lastPosition = new SampleBuffer();
  Loader aimMarker;
  int cameraDistance;
  int clubIndex;
  SearchIndex terrain;
  Loader aboutBox;
  int courseSet;
  boolean touchAiming;
  boolean playable = true;
  Loader keyPanel;
  TextLayout keyField;
  Loader cupSprite;
  int powerMeter;
  Loader powerBar;
  Loader meterFill;
  Loader golfer;
  int playerSex = 32;
  int holeIndex;
  int pinAttempts;
  SpriteSheet spriteSheet;
  boolean menuHidden;
  Config swingMenu;
  Config clubSelectMenu;
  Config mainMenu;
  Config mapMenu;
  TextLayout messageLabel;
  Loader worldSprite;
  Loader hudLayer;
  TextLayout clubLabel;
  TextLayout holeLabel;
  TextLayout scoreLabel;
  TextLayout parLabel;
  TextLayout windLabel;
  TextLayout yardsLabel;
  int mapX;
  int mapY;
  String pinCode;
  boolean lowMemory;
  boolean resumeAvailable;
  StringBuffer textBuffer = new StringBuffer();
  int minZoom;
  int roundScore;
  Loader headerPanel;
  TextLayout holeScoreLabel;
  TextLayout strokesLabel;
  TextLayout roundLabel;
  TextLayout totalLabel;
  TextLayout resultLabel;
  TextLayout soundLabel;
  boolean soundOff;
  int strokes;
  Renderer terrainLoader = new Renderer();
  int gameState;
  Scene world;
  String courseKey;
  Loader[] trailSprites = new Loader[8];
  int trailIndex;
  int cameraMinY;
  SampleBuffer toCup = new SampleBuffer();
  TextLayout loadingLabel;
  int pendingWidth;
  int pendingHeight;
  int windAngle;
  int windAngleTarget;
  int windSpeed;
  int windSpeedTarget;
  Sprite windArrow;
  Renderer arrowLoader;

  static final String[] clubNames = {"1 1W-250", "2 3W-230", "3 3i-200", "4 4i-185", "5 5i-170", "6 6i-155", "7 7i-140",
      "8 8i-125", "9 9i-110", "# PW-60", "* PT-100"};

  // Pairs of maximum range and loft angle per club
  static final int[] clubData = {8191500, 1092, 7536180, 1365, 6553200, 1456, 6061710, 1820, 5570220, 2184, 5078730, 2548,
      4587240, 2912, 4095750, 3276, 3604260, 3640, 1965960, 5461, 1092200, 0};

  // Per hole: tee x/z, cup x/z, aim point x/z
  static final int[] holeData = {89, 436, 75, 76, 75, 76, 178, 95, 187, 252, 187, 252, 291, 461, 472, 56, 300, 167, 89, 441,
      94, 71, 94, 71, 193, 150, 190, 332, 190, 332, 282, 450, 459, 57, 303, 251, 175, 449, 88, 134, 161, 202, 272,
      268, 279, 380, 279, 380, 426, 444, 307, 61, 411, 304, 88, 436, 92, 94, 92, 94, 176, 196, 184, 386, 184, 386,
      447, 465, 236, 67, 427, 183, 75, 447, 150, 138, 90, 215, 191, 252, 190, 428, 203, 432, 289, 460, 462, 62,
      288, 169, 90, 402, 84, 97, 84, 97, 165, 152, 175, 385, 175, 388, 442, 457, 199, 56, 452, 216, 79, 465, 58,
      60, 58, 60, 170, 158, 174, 343, 174, 343, 409, 463, 187, 64, 420, 209, 62, 455, 127, 67, 127, 67, 199, 230,
      212, 418, 212, 418, 294, 454, 446, 64, 298, 225, 79, 464, 102, 63, 102, 63, 175, 189, 168, 400, 168, 400,
      408, 464, 198, 95, 404, 203, 66, 452, 134, 74, 50, 293, 203, 172, 197, 382, 197, 382, 304, 449, 417, 59,
      281, 204, 59, 448, 158, 71, 71, 192, 268, 291, 288, 449, 288, 449, 409, 465, 269, 60, 406, 262, 79, 461,
      194, 69, 83, 202, 170, 164, 179, 398, 179, 398, 266, 446, 430, 68, 260, 167, 93, 461, 212, 60, 77, 179, 192,
      151, 163, 307, 163, 307, 223, 463, 449, 61, 273, 248, 182, 465, 74, 79, 152, 180, 276, 154, 280, 333, 280,
      333, 444, 469, 215, 46, 398, 86, 69, 455, 74, 72, 99, 219, 227, 247, 225, 384, 225, 384, 438, 470, 185, 63,
      418, 105, 58, 400, 64, 63, 76, 196, 144, 200, 137, 457, 137, 457, 232, 464, 457, 48, 215, 106, 76, 460, 259,
      102, 82, 154, 197, 247, 196, 463, 196, 463, 283, 462, 155, 48, 386, 153, 65, 457, 63, 127, 64, 231, 151,
      231, 158, 366, 158, 366, 445, 453, 157, 93, 440, 120};

  static final String[] holeGroups = {"holes_1-3", "holes_1-3", "holes_1-3", "holes_4-6", "holes_4-6", "holes_4-6",
      "holes_7-9", "holes_7-9", "holes_7-9", "holes_10-12", "holes_10-12", "holes_10-12", "holes_13-15",
      "holes_13-15", "holes_13-15", "holes_16-18", "holes_16-18", "holes_16-18"};

  static final byte[] holePars = {4, 3, 5, 4, 3, 5, 4, 3, 5, 4, 3, 5, 4, 3, 5, 4, 3, 5};

  public Golf() {
  }

  private final void turnAim(int amount) {
    heading += amount;
    previewDistance = 0;
    int diff = heading - world.getHeading() & 0x7fff;
    if (diff > 16384) {
      diff = 32768 - diff;
    }
    if (diff > 1024) {
      world.rotatePitch(371348);
      world.setHeading(heading);
      world.rotatePitch(-371348);
      renderScene();
      clearInput();
    }
  }

  private final void swing() {
    int power = powerMeter >> 15;
    gameState = 0;
    playSound("hit");
    int windForce = multiply(windSpeed, 196836);
    physics.wind.set(multiply(windForce, sin(windAngle)), 0, -multiply(windForce, cos(windAngle)));
    stuckCount = 0;
    strokes++;
    int club = clubIndex << 1;
    int maxRange = clubData[club];
    int loft = clubData[club + 1];
    int range = maxRange * power / 200;
    int forward;
    int up;
    if (loft == 0) {
      forward = sqrt((long) (range * 12));
      up = 0;
    } else {
      int speed = sqrt(multiply(range, 29491) * 359834L / sin(loft << 1));
      up = multiply(sin(loft), speed);
      forward = multiply(cos(loft), speed);
    }
    int dirX = sin(heading);
    int dirZ = cos(heading);
    physics.setPosition(ball.getWorldX(), ball.getWorldY(), ball.getWorldZ());
    lastPosition.copy(physics.getPosition());
    physics.setVelocity(multiply(dirX, forward), up, multiply(-dirZ, forward));
  }

  private final boolean updateBall() {
    int step = this.frameTime;
    if (step <= 0 || step > 60) {
      step = 60;
    }
    int time = step << 5;
    physics.step(time);
    int x = physics.position.x;
    int y = physics.position.y;
    int z = physics.position.z;
    if (x >> 24 == 0 && z >> 24 == 0) {
      int ground = terrain.heightAt(x, z);
      Loader trail = trailSprites[trailIndex];
      if (y - ground > 10922) {
        // In the air: leave a trail sprite behind
        if (trail == null) {
          trail = new Loader();
          trailSprites[trailIndex] = trail;
          trail.setImage(spriteSheet, 30);
          trail.setOpacity(16384);
          trail.setScale(ball.getScale());
          trail.minScale = ball.minScale >> 1;
        }
        trail.setWorldPosition(ball.worldX, ball.worldY, ball.worldZ);
        if (!trail.isShown()) {
          world.addChildOnTop(trail);
        }
      } else {
        world.removeChild(trail);
      }
      trailIndex++;
      if (trailIndex == 8) {
        trailIndex = 0;
      }
      toCup.set(cupSprite.getWorldX() - x, cupSprite.getWorldY() - y, cupSprite.getWorldZ() - z);
      int cupDistance = toCup.length();
      boolean holed = false;
      if (cupDistance < 21844) {
        if (cupDistance <= 910) {
          holed = true;
        } else if (distanceToSegment(cupSprite.worldX, cupSprite.worldZ, ball.worldX, ball.worldZ, x, z) <= 910) {
          holed = true;
        }
      }
      ball.setWorldPosition(x, y, z);
      ballShadow.setWorldPosition(x, ground, z);
      mapBall.setPosition(x, z);
      mapShadow.setPosition(x, z + (y - ground >> 1));
      if (holed && physics.velocity.length() < 364000) {
        playSound("incup");
        physics.setVelocity(0, 0, 0);
        ball.remove();
        ballShadow.remove();
        aimMarker.remove();
        mapBall.remove();
        mapShadow.remove();
        finishHole();
        return false;
      }
      if (abs(cupDistance - lastDistance) < 910) {
        stuckCount++;
      } else {
        stuckCount = 0;
        lastDistance = cupDistance;
      }
      boolean stuck = stuckCount >= 20;
      SampleBuffer velocity = physics.velocity;
      if ((physics.onGround && velocity.x == 0 && velocity.y == 0 && velocity.z == 0 || stuck)
          && terrain.surfaceAt(x, z) == 3) {
        // Ball came to rest in water
        playSound("water");
        strokes++;
        if (gameState == 0) {
          aimAtCup();
          showMap(5);
        }
        ball.setWorldPosition(lastPosition.x, lastPosition.y, lastPosition.z);
        int hole = (courseSet * 18 + holeIndex) * 6;
        if (lastPosition.x >> 15 == holeData[hole] && lastPosition.z >> 15 == holeData[hole + 1]) {
          aimAt(holeData[hole + 4] << 15, holeData[hole + 5] << 15);
        } else {
          aimAtCup();
        }
        mapShadow.moveTo(-1000, -1000);
        gameState = 5;
        return true;
      }
      return !stuck;
    }
    strokes++;
    if (gameState == 0) {
      showMap(4);
    }
    showMessage("Out of bounds");
    ball.setWorldPosition(lastPosition.x, lastPosition.y, lastPosition.z);
    aimAtCup();
    gameState = 4;
    return true;
  }

  private final void setClub(int index) {
    clubIndex = index;
    clubLabel.setText(clubNames[index].substring(2));
    if (index == 10) {
      golfer.setFrame(playerSex + 17);
    } else {
      golfer.setFrame(playerSex);
    }
  }

  private final void selectClub(int distance) {
    if (distance < 1965960) {
      int surface = terrain.surfaceAt(ball.worldX, ball.worldZ);
      if (surface != 4 && (surface != 2 || distance >= 109220)) {
        setClub(9);
      } else {
        setClub(10);
      }
    } else {
      for (int i = 0; i < 18; i += 2) {
        if (clubData[i] < distance) {
          int club = i >> 1;
          if (club != 0) {
            club--;
          }
          setClub(club);
          return;
        }
      }
      setClub(8);
    }
  }

  private static final int distanceToSegment(int pX, int pZ, int v1x, int v1z, int v2x, int v2z) {
    int dx = v2x - v1x;
    int dz = v2z - v1z;
    int len2 = multiply(dx, dx) + multiply(dz, dz);
    if (len2 == 0) {
      return Integer.MAX_VALUE;
    }
    int inverse = 1073741824 / len2;
    int t = multiply(multiply(pX - v1x, dx) + multiply(pZ - v1z, dz), inverse);
    if (t >= 0 && t <= 32768) {
      int nearX = v1x + multiply(t, dx);
      int nearZ = v1z + multiply(t, dz);
      int offX = nearX - pX;
      int offZ = nearZ - pZ;
      return multiply(offX, offX) + multiply(offZ, offZ);
    }
    return Integer.MAX_VALUE;
  }

  private final boolean isTrial() {
    int seed = readSave(6);
    int key = readSave(8);
    int diff = (key & 0x3fff) - seed;
    if (diff >= -1 && diff < 15) {
      return false;
    }
    return key != 55205;
  }

  private final void clearInput() {
    while (readKey() != '\0') {}
    touchX = 0;
    touchY = 0;
    dragX = 0;
    dragY = 0;
  }

  private final void handlePower() {
    char key = readKey();
    if (key == '\u0006') {
      removeChild(powerBar);
      gameState = 6;
      return;
    }
    int step = this.frameTime;
    if (step > 50) {
      step = 50;
    }
    int increment = step << 11;
    if (clubIndex != 10) {
      increment += increment >> 1;
    }
    // 6553600 = full power
    int power = powerMeter + increment;
    if (power > 6553600) {
      power = 6553600;
    }
    if (powerMeter != 0 && (powerMeter >= 6553600 || isActionKey(key))) {
      removeChild(powerBar);
      if (!isActionKey(key)) {
        playSound("bad");
        int slice = randomRange(910, 1365);
        if (randomFraction() < 16384) {
          slice = -slice;
        }
        heading += slice;
      }
      if (clubIndex == 10) {
        gameState = 13;
      } else {
        gameState = 12;
      }
    } else {
      powerMeter = power;
      int percent = power >> 16;
      meterFill.setSize(16, percent);
      meterFill.moveTo(0, 100 - percent);
      meterFill.setColor(-32704);
    }
  }

  private final void playSwingFrame(int frame) {
    if (!isRunning()) {
      return;
    }
    if (gameState != 0 && gameState != 13 && gameState != 12) {
      return;
    }
    if (spriteSheet.getSlot(frame) != null) {
      golfer.resetFrame();
      golfer.setFrame(frame);
    }
    int time = 96;
    if (physics.velocity.length() != 0) {
      for (int i = 0; i < 6; i++) {
        if (gameState == 0) {
          updateBall();
        }
        repaint();
        sleep(16);
        time -= frameTime;
        if (time < 0) {
          return;
        }
      }
      return;
    }
    repaint();
    sleep(time);
  }

  private final void showHelp() {
    dragY = 0;
    mainMenu.remove();
    TextLayout label = new TextLayout();
    label.setColor(-2147450752);
    int textWidth = 228;
    if (textWidth > width) {
      textWidth = width - 12;
    }
    label.setSize(textWidth, 0);
    label.loadText("help.txt");
    textWidth += 12;
    label.setSize(textWidth, label.getHeight());
    showCentered(label);
    int arrowX = (label.getX() >> 15) + textWidth - 12;
    Loader closeIcon = new Loader();
    closeIcon.setImage(spriteSheet, 18);
    closeIcon.moveTo(arrowX, 6);
    addChild(closeIcon);
    Loader upArrow = new Loader();
    upArrow.setImage(spriteSheet, 14);
    upArrow.moveTo(arrowX, 64);
    Loader downArrow = new Loader();
    downArrow.setImage(spriteSheet, 15);
    downArrow.moveTo(arrowX, height - 10);
    int textX = width - textWidth << 14;
    int scrollY = 0;
    label.setPosition(textX, scrollY);
    int lineHeight = TextLayout.getFont().getLineHeight();
    int page = (height / lineHeight - 1) * lineHeight << 15;
    while (isRunning() && !handleResize()) {
      if (scrollY < 0) {
        if (!upArrow.isShown()) {
          addChild(upArrow);
        }
      } else {
        upArrow.remove();
      }
      int bottom = (scrollY >> 15) + label.getHeight();
      if (bottom > height) {
        if (!downArrow.isShown()) {
          addChild(downArrow);
        }
      } else {
        downArrow.remove();
      }
      repaint();
      sleep(16);
      char key = readKey();
      if (touchX != 0) {
        if (key == '\u0005') {
          boolean hit = touchX > arrowX - 24 && touchX < arrowX + 32;
          if (hit && upArrow.isShown() && touchY >= upArrow.clipTop && touchY < upArrow.clipBottom + 24) {
            key = '\u0003';
          } else if (hit && downArrow.isShown() && touchY >= downArrow.clipTop - 24 && touchY < downArrow.clipBottom + 24) {
            key = '\u0004';
          } else if (!hit || touchY < closeIcon.clipTop - 6 || touchY >= closeIcon.clipBottom + 24) {
            key = '\0';
          }
        }
        touchX = 0;
        if (key != '\0') {
          dragY = 0;
        }
      }
      if (key == '2' || key == '\u0003') {
        // Up key
        if (scrollY < 0) {
          scrollY += page;
          if (scrollY > 0) {
            scrollY = 0;
          }
        }
        label.setPosition(textX, scrollY);
        continue;
      }
      if (key == '8' || key == '\u0004') {
        // Down key
        if (bottom > height) {
          scrollY -= page;
        }
        label.setPosition(textX, scrollY);
        continue;
      }
      if (dragY != 0) {
        scrollY += dragY << 15;
        int minScroll = height - label.getHeight() << 15;
        if (scrollY > 0) {
          scrollY = 0;
        } else if (scrollY < minScroll) {
          scrollY = minScroll;
        }
        label.setPosition(textX, scrollY);
        dragX = 0;
        dragY = 0;
        continue;
      }
      if (key != '\0') {
        break;
      }
    }
    removeChild(label);
    closeIcon.remove();
    upArrow.remove();
    downArrow.remove();
  }

  final void prepareHole() {
    buildHole();
    renderScene();
    if (!menuHidden && !swingMenu.isShown()) {
      if (swingMenu.iconSize == 0) {
        swingMenu.selectKey(53);
      }
      showMenu(swingMenu);
    }
    clearInput();
  }

  final void buildHole() {
    holeLabel.setNumber(holeIndex + 1);
    if (parLabel != null) {
      StringBuffer sb = getTextBuffer("Par ");
      sb.append(holePars[holeIndex]);
      sb.append(" - ");
      parLabel.setText(sb.toString());
    }
    strokes = 0;
    gameState = 6;
    if (world != null) {
      world.removeAllChildren();
      removeChild(world);
    }
    if (worldSprite != null) {
      worldSprite.removeAllChildren();
      removeChild(worldSprite);
    }
    StringBuffer sb;
    if (courseSet == 0) {
      sb = getTextBuffer("c0_");
    } else if (courseSet == 1) {
      sb = getTextBuffer("c1_");
    } else {
      sb = getTextBuffer("c2_");
    }
    sb.append(holeGroups[holeIndex]);
    String name = sb.toString();
    if (!name.equals(courseKey)) {
      loadCourse(name);
    } else {
      worldSprite.addChild(terrain);
    }
    addChild(world);
    int index = (courseSet * 18 + holeIndex) * 6;
    int ballX = holeData[index];
    int ballY = holeData[index + 1];
    int cupX = holeData[index + 2];
    int cupY = holeData[index + 3];
    ballShadow = createSprite(31, ballX, ballY, 3640, 20480);
    ballShadow.setOpacity(16384);
    ball = createSprite(30, ballX, ballY, 3640, 20480);
    aimMarker = createSprite(30, ballX, ballY, 3640, 1);
    aimMarker.setOpacity(24576);
    mapShadow = addMapSprite(worldSprite, 31, ballX, ballY, 0, 20480);
    mapShadow.setScale(8192);
    mapShadow.setOpacity(16384);
    mapBall = addMapSprite(worldSprite, 30, ballX, ballY, 0, 20480);
    mapBall.setScale(8192);
    cupSprite = createSprite(25, cupX, cupY, 65532, 8192);
    cupSprite.shadow = true;
    cupSprite.snapToGrid = true;
    Loader mapCup = addMapSprite(worldSprite, 25, cupX, cupY, 0, 5461);
    mapCup.snapToGrid = true;
    mapCup.setScale(5461);
    golfer = createSprite(49, ballX, ballY, 65532, 32768);
    golfer.setMaxScale(32768);
    golfer.shadow = true;
    aimAt(holeData[index + 4] << 15, holeData[index + 5] << 15);
    // Scenery placed relative to the tee
    int offset = 98298;
    if (courseSet == 1) {
      createDecoration(28, -offset, -76454, 174752, 1, false);
      createDecoration(29, offset - 10922, -43688, 54610, 1, true);
    } else if (courseSet == 0) {
      createDecoration(26, -offset, -76454, 174752, 1, true);
      createDecoration(26, offset, -76454, 163830, 1, true);
    } else {
      createDecoration(27, -offset - 21844, -76454, 174752, 1, true);
      createDecoration(27, offset, -76454, 163830, 1, true);
    }
    loadingLabel.remove();
  }

  private final void aimAtCup() {
    aimAt(cupSprite.getWorldX(), cupSprite.getWorldZ());
  }

  private final void aimAt(int targetX, int targetZ) {
    int ballX = ball.getWorldX();
    int ballY = ball.getWorldY();
    int ballZ = ball.getWorldZ();
    golfer.setWorldPosition(ballX, ballY, ballZ);
    int dist = hypot(ballX - targetX, ballZ - targetZ);
    int cupX = cupSprite.getWorldX();
    int cupZ = cupSprite.getWorldZ();
    if (cupX != targetX || cupZ != targetZ) {
      dist += hypot(cupX - targetX, cupZ - targetZ);
    }
    world.setWorldPosition(ballX, ballY, ballZ);
    world.lookAt(targetX, targetZ);
    int turn;
    if (holeIndex == 0 && strokes == 0) {
      turn = 0;
    } else {
      turn = ((platform.getTimeMillis() & 0xf) - 9) * 45;
    }
    world.setHeading(world.getHeading() + turn);
    world.setDistance(cameraDistance);
    cameraMinY = world.worldY;
    world.rotatePitch(-371348);
    heading = world.getHeading();
    gameState = 6;
    selectClub(dist);
    if (parLabel != null) {
      parLabel.setNumber(strokes + 1);
      scoreLabel.setNumber(roundScore + strokes);
    }
    if (clubIndex == 10 && dist < 1092200) {
      yardsLabel.setText("Feet ");
      yardsLabel.setNumber(dist / 10922);
    } else {
      yardsLabel.setText("Yards ");
      yardsLabel.setNumber(dist / 32766);
    }
  }

  public final void attach(Host host) {
    super.attach(host);
    gameState = 9;
  }

  final boolean isActionKey(char key) {
    return key == '\u0005' || key == '5' || key == ' ' || key == '\n';
  }

  private final void handleRotate() {
    for (char key = readKey(); key != '\0'; key = readKey()) {
      switch (key) {
        case '\u0001':
        case '4':
          world.setHeading(world.getHeading() - 512);
          break;
        case '\u0002':
        case '6':
          world.setHeading(world.getHeading() + 512);
          break;
        case '\u0003':
        case '2':
          world.rotatePitch(32768);
          break;
        case '\u0004':
        case '8':
          world.rotatePitch(-32768);
          break;
        case '\u0006':
        case '\u0007':
          gameState = 6;
          break;
        default:
          break;
      }
    }
  }

  private final void handleMapView() {
    updateWind();
    while (true) {
      char key = readKey();
      if (mapMenu.iconSize != 0 && menuHidden && key == '\u0005' && touchX > 0 && mapMenu.contains(touchX, touchY)) {
        mapMenu.selectKey(57);
        key = '0';
      }
      if (!menuHidden) {
        if (!mapMenu.isShown()) {
          mapMenu.selectKey(57);
          showMenu(mapMenu);
        }
        if (key == '\u0005' && touchX > 0 && hudLayer.contains(touchX, touchY)) {
          key = '0';
        }
        key = menuInput(mapMenu, key);
        if (key == '9') {
          hideMenu(mapMenu);
        } else if (key == '\u0006' || key == '0') {
          collapseMenu(mapMenu);
          key = '\0';
        }
      }
      Loader camera = worldSprite;
      if (dragX != 0 || dragY != 0) {
        camera.translate(dragX << 15, dragY << 15);
        clampMap();
        dragX = 0;
        dragY = 0;
      }
      if (key == '\0') {
        return;
      }
      int zoom = camera.getScale();
      if (key == '\u0006' && !menuHidden) {
        key = '\u0007';
      }
      switch (key) {
        case '\u0001':
        case '4':
          camera.translate(1048576, 0);
          clampMap();
          continue;
        case '\u0002':
        case '6':
          camera.translate(-1048576, 0);
          clampMap();
          continue;
        case '\u0003':
        case '2':
          camera.translate(0, 1048576);
          clampMap();
          continue;
        case '\u0004':
        case '8':
          camera.translate(0, -1048576);
          clampMap();
          continue;
        case '\u0006':
        case '0':
          menuHidden = false;
          showMenu(mapMenu);
          continue;
        case '\u0007':
        case '7':
        case '9':
          if (messageLabel != null) {
            removeChild(messageLabel);
            messageLabel = null;
          }
          gameState = 6;
          showScene();
          return;
        case '+':
        case '1':
          if (zoom < 262144) {
            zoomMap(49152);
          }
          continue;
        case '-':
        case '3':
          if (zoom > 4096) {
            zoomMap(21845);
          }
          continue;
        default:
          continue;
      }
    }
  }

  private final void handleAiming() {
    updateWind();
    int banner = swingMenu.iconSize;
    while (true) {
      char key = readKey();
      if (key == '\u0005' && touchX > 0) {
        touchAiming = false;
        if (banner != 0 && menuHidden && swingMenu.contains(touchX, touchY)) {
          swingMenu.remove();
          swingMenu.selectKey(57);
          key = '0';
        } else if (!menuHidden && hudLayer.contains(touchX, touchY)) {
          key = '0';
        } else if (menuHidden
            || banner != 0 && (touchY < swingMenu.firstChild.clipTop
                || touchX > banner && touchX < width - banner && touchY < height - banner)
            || banner == 0 && (touchX < swingMenu.clipLeft || touchY < swingMenu.clipTop)) {
          touchAiming = true;
          if (golfer.contains(touchX, touchY)) {
            key = '5';
            if (banner != 0) {
              hideMenu(swingMenu);
            }
          } else if (touchX < ball.clipLeft) {
            key = '4';
          } else {
            key = '6';
          }
        }
      }
      if (!menuHidden) {
        if (!swingMenu.isShown()) {
          if (banner == 0) {
            swingMenu.selectKey(53);
          }
          showMenu(swingMenu);
        }
        key = menuInput(swingMenu, key);
        if (isActionKey(key)) {
          hideMenu(swingMenu);
        } else if (key == '\u0006' || key == '0') {
          collapseMenu(swingMenu);
          key = '\0';
        }
      } else if (banner != 0) {
        if (swingMenu.isShown()) {
          if (isActionKey(key)) {
            hideMenu(swingMenu);
          }
        } else if (!isActionKey(key)) {
          addChildOnTop(swingMenu);
          dockMenu(swingMenu);
        }
      }
      if (key == '\0') {
        if (dragX != 0) {
          if (touchAiming) {
            turnAim(dragX * 64);
          }
        } else {
          if (dragY == 0) {
            // Idle: move the aim marker out along the aim line
            if (previewDistance >= 163830) {
              previewDistance = 0;
            }
            int step = this.frameTime;
            if (step < 0 || step > 100) {
              step = 100;
            }
            previewDistance += step * 303;
            int markerX = ball.getWorldX() + multiply(sin(heading), previewDistance);
            int markerZ = ball.getWorldZ() - multiply(cos(heading), previewDistance);
            if (!aimMarker.isShown()) {
              world.addChild(aimMarker);
            }
            int ground = terrain.heightAt(markerX, markerZ);
            aimMarker.setWorldPosition(markerX, ground + 3640, markerZ);
            return;
          }
          if (touchAiming) {
            int cameraY = world.getWorldY() + dragY * 5461;
            if (cameraY < cameraMinY) {
              cameraY = cameraMinY;
            }
            world.setWorldPosition(world.getWorldX(), cameraY, world.getWorldZ());
            renderScene();
          }
        }
        dragX = 0;
        dragY = 0;
      }
      switch (key) {
        case '\u0001':
        case '4':
          turnAim(-128);
          continue;
        case '\u0002':
        case '6':
          turnAim(128);
          continue;
        case '\u0003':
        case '2':
          world.setWorldPosition(world.getWorldX(), world.getWorldY() + 10922, world.getWorldZ());
          renderScene();
          continue;
        case '\u0004':
        case '8':
          {
            int cameraY = world.getWorldY() - 10922;
            if (cameraY < cameraMinY) {
              cameraY = cameraMinY;
            }
            world.setWorldPosition(world.getWorldX(), cameraY, world.getWorldZ());
            renderScene();
            continue;
          }
        case '\u0005':
        case '\n':
        case ' ':
        case '5':
          {
            previewDistance = 0;
            aimMarker.remove();
            int barY = height - 8;
            if (barY > ball.clipBottom) {
              barY = ball.clipBottom;
            }
            barY -= 100;
            powerBar.moveTo((width >> 1) + (width >> 2) - 8, barY);
            addChild(powerBar);
            physics.setVelocity(0, 0, 0);
            powerMeter = 0;
            sleep(0);
            handlePower();
            gameState = 11;
            return;
          }
        case '\u0006':
        case '0':
          if (menuHidden) {
            menuHidden = false;
            showMenu(swingMenu);
          }
          continue;
        case '\u0007':
        case '9':
          hideMenu(swingMenu);
          gameState = 9;
          return;
        case '1':
          hideMenu(swingMenu);
          chooseClub();
          if (!menuHidden) {
            if (swingMenu.iconSize == 0) {
              swingMenu.selectKey(53);
            }
            showMenu(swingMenu);
          }
          continue;
        case '7':
          hideMenu(swingMenu);
          showMap(4);
          return;
        default:
          continue;
      }
    }
  }

  private final boolean dismissPressed() {
    char key = readKey();
    return key != '\0' && key != '\u0003' && key != '\u0004' && key != '\u0001' && key != '\u0002';
  }

  private final void setCenteredText(TextLayout l, String s) {
    l.setText(s);
    Loader item = l.parent;
    if (item == null) {
      return;
    }
    Loader bg = item.firstChild;
    if (bg == null) {
      return;
    }
    l.moveTo(bg.width - l.width >> 1, l.posY >> 15);
  }

  // Turns a text menu into a column of image buttons on touch screens
  private final void styleMenu(Config m) {
    if (Config.touchEnabled && width > 176 && height > 176) {
      boolean compact = !(width >= 320 && height >= 320);
      Loader text = m.getSelected();
      Loader l = m.firstChild;
      m.firstChild = null;
      m.spacing = 0;
      int menuWidth = m.width;
      int index = 23;
      if (menuWidth > 60) {
        index = 24;
      }
      int available = height;
      int scale = (available << 15) / m.height;
      if (scale > 98304) {
        scale = 98304;
      }
      Loader next;
      for (; l != null; l = next) {
        Loader copy = new Loader();
        copy.tag = l.tag;
        m.addChildOnTop(copy);
        if (l == text) {
          text = null;
          m.focused = copy;
        }
        Loader mask = new Loader();
        mask.setImage(spriteSheet, index);
        int buttonWidth = mask.width;
        m.width = mask.width;
        copy.width = buttonWidth;
        copy.height = mask.height;
        int y = multiply(scale, l.posY);
        copy.setPosition(0, y);
        m.height = (y >> 15) + mask.height;
        next = l.nextSibling;
        int iconId = l.iconId;
        int offset = 0;
        if (iconId != -1) {
          // Replace the text with its icon
          int actionId = l.actionId;
          l.parent = null;
          int keyCode = l.tag;
          l = new Loader();
          l.tag = keyCode;
          l.setImage(spriteSheet, iconId);
          l.actionId = actionId;
        } else if (compact) {
          offset = 1;
        }
        l.moveTo(buttonWidth - l.width >> 1, (mask.height - l.height + 1 >> 1) + offset);
        mask.setTag(1);
        copy.addChild(mask);
        l.parent = null;
        copy.addChild(l);
      }
      return;
    }
  }

  private final void chooseClub() {
    clubSelectMenu.selectIndex(clubIndex);
    showMenu(clubSelectMenu);
    while (isRunning()) {
      if (handleResize()) {
        showMenu(clubSelectMenu);
      }
      repaint();
      sleep(16);
      char key = menuInput(clubSelectMenu, readKey());
      if (key == '\0') {
        continue;
      }
      if (key != '0') {
        setClub(clubSelectMenu.getSelectedIndex());
      }
      break;
    }
    hideMenu(clubSelectMenu);
  }

  private final void enterKey() {
    showCentered(keyPanel);
    TextLayout label = keyField;
    StringBuffer sb = getTextBuffer("_");
    label.setBuffer(sb);
    int index = 0;
    while (isRunning()) {
      if (handleResize()) {
        removeChild(keyPanel);
        showCentered(keyPanel);
      }
      char key = readKey();
      if (key == '\u0005' && touchX != 0) {
        for (Loader b = keyPanel.firstChild; b != null; b = b.nextSibling) {
          int buttonId = b.iconId;
          if (buttonId != -1 && b.containsWithin(touchX, touchY, 12)) {
            switch (buttonId) {
              case 12:
                key = '\u0002';
                break;
              case 13:
                key = '\u0001';
                break;
              case 14:
                key = '\u0003';
                break;
              case 15:
                key = '\u0004';
                break;
              default:
                break;
            }
          }
        }
        touchX = 0;
      }
      boolean up = key == '\u0003';
      if (!up && key != '\u0004') {
        if (key == '\u0002') {
          key = '0';
        }
      } else if (index > 0) {
        // Up/down cycles the previous digit
        index--;
        char ch = sb.charAt(index);
        sb.deleteCharAt(index);
        if (up) {
          if (ch == '9') {
            key = '0';
          } else {
            key = (char) (ch + 1);
          }
        } else if (ch == '0') {
          key = '9';
        } else {
          key = (char) (ch - 1);
        }
      } else {
        key = '0';
      }
      if (key >= '0' && key <= '9') {
        if (index == 6) {
          sb.deleteCharAt(0);
          index--;
        }
        sb.insert(index++, key);
        label.setBuffer(sb);
      } else if (key != '\u0001' && key != '\b' && key != '\u007f' && key != '\u0007') {
        if (key == '\u0005' || key == '\n') {
          if (index > 1) {
            sb.deleteCharAt(index);
            int entered = Integer.parseInt(sb.toString());
            if (entered == readSave(8)) {
              pinAttempts++;
            } else {
              pinAttempts = 1;
              writeSave(8, entered);
            }
            save();
          }
          break;
        }
        if (key == '\u0006') {
          break;
        }
      } else if (index > 0) {
        index--;
        sb.deleteCharAt(index);
        label.setBuffer(sb);
      }
      repaint();
      sleep(16);
    }
    removeChild(keyPanel);
    if (!isTrial()) {
      mainMenu.clearItems();
      mainMenu.setSize(0, 0);
      buildMainMenu(mainMenu);
      mainMenu.selectKey(78);
    } else if (pinAttempts != 0) {
      Loader l2 = new Loader();
      l2.setColor(-2147450752);
      l2.addLine("The key and PIN");
      l2.addLine("do not agree.");
      l2.addLine("Both must match");
      l2.addLine("purchase info.");
      showCentered(l2);
      repaint();
      while (!dismissPressed() && isRunning() && !handleResize()) {
        sleep(16);
      }
      removeChild(l2);
      l2.removeAllChildren();
    }
  }

  private final void collapseMenu(Config m) {
    menuHidden = true;
    if (m.iconSize != 0) {
      m.collapse();
      dockMenu(m);
    } else {
      m.remove();
    }
    hudLayer.remove();
  }

  private final void dockMenu(Config m) {
    int inset = m.iconSize;
    int offset = m.firstChild.posX >> 15;
    m.firstChild.moveTo(offset, 0);
    m.setSize(inset, inset);
    m.moveTo(0, height - inset - offset);
  }

  private final char menuInput(Config m, char key) {
    char result = m.handleInput(key, touchX, touchY);
    if (touchX != 0 || touchY != 0) {
      touchX = 0;
      touchY = 0;
      repaint();
    }
    return result;
  }

  private final void handleMainMenu() {
    if (!mainMenu.isShown()) {
      boolean title = world == null;
      if (title) {
        // First run: show the splash screen while loading
        setColor(-16754283);
        setGradientColor(-13395457);
        Loader l = new Loader();
        l.setImage(spriteSheet, 0);
        addChild(l);
        int y = height - aboutBox.getHeight();
        if (height > 240) {
          y -= 32;
        }
        aboutBox.moveTo(width - aboutBox.getWidth() >> 1, y);
        addChildOnTop(aboutBox);
        l.centerIn(0, 0, width, y);
        loadingLabel = new TextLayout("Loading...");
        addChildOnTop(loadingLabel);
        loadingLabel.centerIn(0, y - loadingLabel.height + 4, width, y);
        repaint();
        sleep(0);
        playSound("music");
        if (width != pendingWidth || height != pendingHeight) {
          super.setSize(pendingWidth, pendingHeight);
          int newY = height - aboutBox.getHeight();
          l.centerIn(0, 0, width, newY);
          loadingLabel.centerIn(0, newY - loadingLabel.height + 4, width, newY);
          aboutBox.moveTo(width - aboutBox.getWidth() >> 1, newY);
          repaint();
        }
        spriteSheet.releaseImage(0);
        removeAllChildren();
        setColor(0);
        setGradientColor(0);
        createScene();
        holeIndex = readSave(0);
        roundScore = readSave(2);
        courseSet = readSave(10);
        if (isTrial()) {
          holeIndex = 0;
          roundScore = 0;
        }
        buildHole();
        mainMenu.selectKey(82);
        gameState = 9;
        sleep(1000);
        clearInput();
      }
      if (resumeAvailable == (holeIndex == 0 && strokes == 0 && title)) {
        resumeAvailable = !resumeAvailable;
        mainMenu.clearItems();
        mainMenu.setSize(0, 0);
        buildMainMenu(mainMenu);
        if (resumeAvailable) {
          mainMenu.selectKey(82);
        } else {
          mainMenu.selectKey(78);
        }
      }
      showCentered(mainMenu);
    }
    char key = menuInput(mainMenu, readKey());
    boolean done = false;
    if (key == '\u0007' && mainMenu.getSelected().getTag() != 69) {
      mainMenu.selectKey(69);
      key = '\0';
    }
    switch (key) {
      case '\u0006':
      case '\u0007':
      case '9':
      case 'R':
        if (world.isShown()) {
          gameState = 6;
          done = true;
          break;
        }
        if (isTrial()) {
          holeIndex = 0;
          roundScore = 0;
          courseSet = 0;
        } else {
          holeIndex = readSave(0);
          roundScore = readSave(2);
          courseSet = readSave(10);
        }
        gameState = 2;
        done = true;
        break;
      case 'A':
        removeChild(mainMenu);
        aboutBox.setColor(-2147450752);
        showCentered(aboutBox);
        repaint();
        while (!dismissPressed() && isRunning() && !handleResize()) {
          sleep(16);
        }
        removeChild(aboutBox);
        break;
      case 'E':
        platform.exit();
        break;
      case 'H':
        showHelp();
        break;
      case 'N':
        mainMenu.remove();
        done = showNewGameMenu();
        break;
      case 'S':
        setSound(soundOff);
        break;
      case 'U':
        mainMenu.remove();
        enterKey();
        break;
      default:
        break;
    }
    if (done) {
      mainMenu.remove();
      repaint();
      setColor(0);
      setGradientColor(0);
    }
  }

  private final void init() {
    Loader.padding = 2;
    TextLayout.setDefaultColor(-1);
    Config.spriteSheet = spriteSheet;
    int iconSize = 0;
    if (Config.drawWholeScreen && width >= 240) {
      Config.touchEnabled = true;
      if (width >= 176 && height >= 176) {
        if (width >= 294 && height >= 294) {
          iconSize = 72;
        } else {
          iconSize = 48;
        }
      }
    }
    if (platform.loadRecord("par72golf", saveData)) {
      int flags = readSave(4);
      if ((flags & 1) != 0) {
        soundOff = true;
      }
      if ((flags & 2) != 0) {
        playerSex = 55;
      } else {
        playerSex = 32;
      }
      resumeAvailable = holeIndex != 0;
    }
    int seed = readSave(6);
    if (seed == 0) {
      seed = (int) (System.currentTimeMillis() / 86400000L) & 0xffff;
      writeSave(6, seed);
    }
    if (platform.getPlatform().length() == 0) {
      String.valueOf(seed).length();
    }
    pinCode = "BirchwoodSoft";
    FontMetrics font = new FontMetrics();
    boolean smallScreen = !(height > 160 && width > 176);
    if (smallScreen) {
      font.load("f10.bin");
    } else if (width >= 320 && height >= 320) {
      font.load("f16.bin");
    } else {
      font.load("f13.bin");
    }
    TextLayout.setFont(font);
    Config.setDefaultColor(-2147450752);
    TextLayout.setDefaultColor(-1);
    buildMainMenu(new Config());
    Config menu = new Config();
    swingMenu = menu;
    if (iconSize != 0) {
      menu.iconSize = iconSize;
      Config.spriteSheet = spriteSheet;
      menu.spacing = 0;
      menu.transparency = 24576;
      menu.addButton(57, 17);
      menu.addButton(49, 19);
      menu.addButton(55, 20);
      menu.addButton(52, 13);
      menu.addButton(54, 12);
      menu.addButton(53, 16);
    } else {
      menu.addItem("1 Club");
      menu.addIconItem("4 Left", 13);
      menu.addItem("5 Swing");
      menu.addIconItem("6 Right", 12);
      menu.addItem("7 Above");
      menu.addItem("9 Back");
      styleMenu(menu);
    }
    menu = new Config();
    mapMenu = menu;
    if (iconSize != 0) {
      menu.iconSize = iconSize;
      Config.spriteSheet = spriteSheet;
      menu.spacing = 0;
      menu.transparency = 28672;
      menu.addButton(57, 17);
      menu.addButton(50, 14);
      menu.addButton(49, 22);
      menu.addButton(56, 15);
      menu.addButton(51, 21);
      menu.addButton(52, 13);
      menu.addButton(54, 12);
    } else {
      menu.addItem("1 In");
      menu.addItem("3 Out");
      menu.addIconItem("2 Up", 14);
      menu.addIconItem("8 Down", 15);
      menu.addIconItem("4 Left", 13);
      menu.addIconItem("6 Right", 12);
      menu.addItem("9 Back");
      styleMenu(menu);
    }
    menu = new Config();
    clubSelectMenu = menu;
    for (int i = 0; i < 11; i++) {
      menu.addItem(clubNames[i]);
    }
    Loader l = new Loader();
    headerPanel = l;
    l.setColor(-2147450752);
    resultLabel = l.addLabel("Double Eagle!");
    holeScoreLabel = l.addLabel("Hole 18:\t+000");
    strokesLabel = l.addNumberLabel("Strokes:\t ", 3);
    roundLabel = l.addLabel("Round:\t+000");
    totalLabel = l.addNumberLabel("Score:\t ", 4);
    l = new Loader();
    hudLayer = l;
    l.moveTo(2, 2);
    l.setColor(-2147450752);
    holeLabel = l.addNumberLabel("Hole ", 2);
    parLabel = l.addNumberLabel("Par 3 -", 2);
    scoreLabel = l.addNumberLabel("Score ", 3);
    yardsLabel = l.addNumberLabel("Yards ", 3);
    clubLabel = l.addLabel("PT-100");
    windLabel = l.addNumberLabel("Wind ", 2);
    windArrow = new Sprite();
    windArrow.angle = 16384;
    arrowLoader = new Renderer();
    windArrow.setSize(24, 24);
    windArrow.setPosition(windLabel.getX() + (windLabel.getWidth() - 10 << 15),
        windLabel.getY() - (smallScreen ? 262144 : 196608));
    l.addChildOnTop(windArrow);
    updateWind();
    Loader bar = new Loader();
    powerBar = bar;
    meterFill = new Loader();
    bar.addChild(meterFill);
    bar.addChild(new Loader(0, 0, 16, 25, -2132746016));
    bar.addChild(new Loader(0, 25, 16, 25, -2136956768));
    bar.addChild(new Loader(0, 50, 16, 25, -2141167520));
    bar.addChild(new Loader(0, 75, 16, 25, -2145378272));
    l = new Loader();
    keyPanel = l;
    l.setColor(-2147450752);
    l.setSize(TextLayout.getFont().stringWidth("www.birchwoodsoft.example") + (Loader.padding << 1), 0);
    l.addLine("Trial Version");
    l.addLine("1 of 18 Holes");
    StringBuffer sb = getTextBuffer("PIN: ");
    sb.append(pinCode);
    l.addLine(sb.toString());
    keyField = l.addInputLabel("Enter key: ", 7);
    if (Config.touchEnabled) {
      // Arrow buttons for entering the key by touch
      int y = l.height + 16;
      l.height = y + 64;
      int panelWidth = l.width;
      int x = (panelWidth >> 1) - 4;
      new Loader(l, spriteSheet, 14, x, y + 8);
      new Loader(l, spriteSheet, 15, x, y + 64 - 16);
      y += 24;
      new Loader(l, spriteSheet, 13, 32, y);
      new Loader(l, spriteSheet, 12, panelWidth - 32 - 8, y);
    }
    l = new Loader();
    aboutBox = l;
    l.width = 200;
    l.addLine("Par 72 Golf 2.03");
    l.addLine(" Copyright 2008");
    l.addLine("BirchwoodSoft");
    l.addLine("All rights reserved");
  }

  private final void buildMainMenu(Config m) {
    mainMenu = m;
    m.addItem("New Game");
    if (resumeAvailable) {
      m.addItem("Resume");
    }
    if (platform.supportsWav()) {
      if (soundOff) {
        soundLabel = m.addItem("Sound: off");
      } else {
        soundLabel = m.addItem("Sound: on");
      }
    }
    m.addItem("Help");
    m.addItem("About");
    if (isTrial()) {
      m.addItem("Unlock");
    }
    m.addItem("Exit");
    styleMenu(m);
  }

  private final boolean showNewGameMenu() {
    Config m = new Config();
    m.addItem("1 Par 72 Classic");
    m.addItem("2 Desert Palms");
    m.addItem("3 Maritime Moors");
    m.selectKey(49 + courseSet);
    if (playerSex == 32) {
      m.addItem("Player: Male");
    } else {
      m.addItem("Player: Female");
    }
    m.addItem("Back");
    styleMenu(m);
    showCentered(m);
    while (true) {
      if (handleResize()) {
        m.remove();
        showCentered(m);
      }
      char c = menuInput(m, readKey());
      if (!isRunning()) {
        c = '9';
      }
      switch (c) {
        case '\u0006':
        case '\u0007':
        case '9':
        case 'B':
          m.remove();
          m.clearItems();
          return false;
        case '1':
        case '2':
        case '3':
          courseSet = c - 49;
          holeIndex = 0;
          roundScore = 0;
          gameState = 2;
          save();
          m.remove();
          m.clearItems();
          return true;
        case 'P':
          {
            TextLayout l = m.getSelectedLabel();
            if (playerSex == 32) {
              playerSex = 55;
              setCenteredText(l, "Player: Female");
            } else {
              playerSex = 32;
              setCenteredText(l, "Player: Male");
            }
            save();
            if (golfer != null) {
              if (clubIndex == 10) {
                golfer.setFrame(playerSex + 17);
                break;
              }
              golfer.setFrame(playerSex);
            }
            break;
          }
        default:
          break;
      }
      repaint();
      sleep(16);
    }
  }

  private final void hideMenu(Config m) {
    m.remove();
    hudLayer.remove();
  }

  private final void showMenu(Config m) {
    if (m.width != 0) {
      m.remove();
    }
    if (!m.isShown()) {
      if (m.iconSize != 0) {
        m.layout(width, height - hudLayer.height + 16);
      }
      addChildOnTop(m);
    }
    int x = 0;
    if (m.iconSize == 0) {
      x = width - m.width;
    }
    m.moveTo(x, height - m.height);
    addChildOnTop(hudLayer);
  }

  private final void showMessage(String s) {
    messageLabel = new TextLayout(s);
    showCentered(messageLabel);
  }

  private final void hideMapView() {
    hideMenu(mapMenu);
    removeChild(worldSprite);
  }

  // Keeps the map inside the screen, centring it when smaller
  private final void clampMap() {
    Loader l = worldSprite;
    int zoom = l.getScale();
    int x = l.getX();
    int y = l.getY();
    int right = x + zoom * 512;
    int bottom = y + zoom * 512;
    int screenWidth = width << 15;
    int screenHeight = height << 15;
    if (x > 0 && right > screenWidth) {
      right -= x;
      x = 0;
    }
    if (right < screenWidth && x < 0) {
      x += screenWidth - right;
      right = screenWidth;
    }
    if (x >= 0 && right < screenWidth) {
      int span = right - x;
      x = screenWidth - span >> 1;
    }
    if (y > 0 && bottom > screenHeight) {
      bottom -= y;
      y = 0;
    }
    if (bottom < screenHeight && y < 0) {
      y += screenHeight - bottom;
      bottom = screenHeight;
    }
    if (y >= 0 && bottom < screenHeight) {
      int span = bottom - y;
      y = screenHeight - span >> 1;
    }
    l.setPosition(x, y);
    if (x != mapX || y != mapY) {
      mapX = x;
      mapY = y;
      if (!Config.touchEnabled) {
        invalidate();
      }
    }
  }

  private final void showMap(int mode) {
    this.gameState = mode;
    mapBall.setPosition(ball.getWorldX(), ball.getWorldZ());
    removeChild(world);
    addChild(worldSprite);
    mapX--;
    fitMap();
    if (!menuHidden && mode == 4) {
      if (mapMenu.iconSize == 0) {
        mapMenu.selectKey(57);
      }
      showMenu(mapMenu);
    } else if (this.gameState == 4 && mapMenu.iconSize != 0 && !mapMenu.isShown()) {
      addChildOnTop(mapMenu);
      collapseMenu(mapMenu);
    }
    sleep(0);
  }

  // Zooms the map so that both ball and cup are visible
  private final void fitMap() {
    int minX = cupSprite.getWorldX();
    int minZ = cupSprite.getWorldZ();
    int maxX = ball.getWorldX();
    int maxZ = ball.getWorldZ();
    if (minX > maxX) {
      int swap = minX;
      minX = maxX;
      maxX = swap;
    }
    if (minZ > maxZ) {
      int swap = minZ;
      minZ = maxZ;
      maxZ = swap;
    }
    int margin = 1048576;
    int left = minX - margin;
    int right = maxX + margin;
    int top = minZ - margin;
    int bottom = maxZ + margin;
    int spanX = right - left;
    int spanZ = bottom - top;
    int zoom;
    if (spanX > spanZ) {
      zoom = (width << 15) / (spanX >> 15);
    } else {
      zoom = (height << 15) / (spanZ >> 15);
    }
    if (zoom < minZoom) {
      zoom = minZoom;
    }
    if (zoom > 65536) {
      zoom = 65536;
    }
    int centerX = multiply(zoom, left + right >> 1) >> 15;
    int centerZ = multiply(zoom, top + bottom >> 1) >> 15;
    worldSprite.moveTo((width >> 1) - centerX, (height >> 1) - centerZ);
    worldSprite.setScale(zoom);
    if (gameState == 8) {
      worldSprite.removeChild(mapBall);
      worldSprite.removeChild(mapShadow);
      clampMap();
      worldSprite.addChild(mapShadow);
      worldSprite.addChild(mapBall);
    } else {
      clampMap();
    }
  }

  private final void zoomMap(int factor) {
    Loader l = worldSprite;
    int zoom = l.getScale();
    int inverse = 1073741824 / zoom;
    int x = ((width >> 1) - (l.getX() >> 15)) * inverse;
    int y = ((height >> 1) - (l.getY() >> 15)) * inverse;
    int newZoom = multiply(factor, zoom);
    if (newZoom < minZoom) {
      newZoom = minZoom;
    }
    l.setScale(newZoom);
    l.setPosition((width << 14) - multiply(x, newZoom), (height << 14) - multiply(y, newZoom));
    clampMap();
  }

  private final void showScene() {
    hideMapView();
    for (int i = 0; i < 8; i++) {
      if (trailSprites[i] != null) {
        trailSprites[i].remove();
      }
    }
    addChild(world);
    renderScene();
    if (!menuHidden) {
      showMenu(swingMenu);
    } else if (swingMenu.iconSize != 0 && !swingMenu.isShown()) {
      addChildOnTop(swingMenu);
      dockMenu(swingMenu);
    }
    clearInput();
  }

  private final int readSave(int pos) {
    return (saveData[pos] & 0xff) + ((saveData[pos + 1] & 0xff) << 8);
  }

  private final void save() {
    int saveFlags = 0;
    if (soundOff) {
      saveFlags |= 1;
    }
    if (playerSex == 55) {
      saveFlags |= 2;
    }
    writeSave(0, holeIndex);
    writeSave(10, courseSet);
    writeSave(2, roundScore);
    writeSave(4, saveFlags);
    platform.saveRecord("par72golf", saveData);
  }

  private final void writeSave(int pos, int val) {
    saveData[pos] = (byte) val;
    saveData[pos + 1] = (byte) (val >> 8);
  }

  private final void loadFrames(int first, int last) {
    if (!lowMemory && !spriteSheet.loadRange(first, last)) {
      // Out of memory: drop the other golfer's frames
      lowMemory = true;
      spriteSheet.releaseRange(33, 48);
      spriteSheet.releaseRange(50, 54);
      spriteSheet.releaseRange(56, 71);
      spriteSheet.releaseRange(73, 77);
    }
  }

  public final void run() {
    if (spriteSheet == null) {
      spriteSheet = new SpriteSheet(platform, "golf", 0);
      init();
    }
    while (isRunning()) {
      handleResize();
      switch (gameState) {
        case 0: // Ball in flight
          {
            boolean ballVisible = ball.occluded == 0 && ball.clipRight > 0 && ball.clipLeft < width && ball.clipTop > -20
                || ballShadow.occluded == 0 && isOnScreen(ballShadow);
            char key = readKey();
            if (key != '\u0005' && key != '7' && key != ' ' && ballVisible) {
              if (!updateBall() && gameState != 10) {
                aimAtCup();
                renderScene();
              }
              break;
            }
            showMap(8);
            break;
          }
        case 1:
          createScene();
          gameState = 2;
          continue;
        case 2:
          prepareHole();
          break;
        case 4:
          handleMapView();
          break;
        case 5: // Ball sinking in water
          {
            int scale = mapBall.getOpacity() - 512;
            if (scale >= 0) {
              mapBall.setOpacity(scale);
              mapBall.setPosition(mapBall.getX(), mapBall.getY() + 2048);
              break;
            }
            mapBall.setOpacity(32768);
            gameState = 6;
            showScene();
            break;
          }
        case 6:
          handleAiming();
          break;
        case 8: // Ball in flight, map view
          if (!updateBall()) {
            if (gameState != 10) {
              aimAtCup();
              world.refresh();
              gameState = 6;
              showScene();
            }
            break;
          }
          if (!isOnScreen(mapBall) && !isOnScreen(mapShadow)) {
            fitMap();
          }
          break;
        case 9:
          handleMainMenu();
          break;
        case 10: // Scorecard
          if (dismissPressed()) {
            removeChild(headerPanel);
            if (holeIndex == 0) {
              showTopScores();
              courseSet++;
              if (courseSet == 3) {
                courseSet = 0;
              }
              gameState = 2;
            } else {
              if (holeIndex % 3 == 0) {
                showCentered(loadingLabel);
                repaint();
              }
              if (isTrial()) {
                enterKey();
                if (isTrial()) {
                  holeIndex = 0;
                  roundScore = 0;
                }
              }
              removeChild(worldSprite);
              gameState = 2;
            }
            clearInput();
            continue;
          }
          break;
        case 11:
          handlePower();
          break;
        case 12: // Full swing
          {
            int f = playerSex - 1;
            loadFrames(f + 2, f + 17);
            playSwingFrame(f + 2);
            playSwingFrame(f + 3);
            playSwingFrame(f + 4);
            playSwingFrame(f + 5);
            playSwingFrame(f + 6);
            playSwingFrame(f + 7);
            playSwingFrame(f + 8);
            playSound("swing");
            playSwingFrame(f + 9);
            playSwingFrame(f + 10);
            if (!isRunning()) {
              break;
            }
            swing();
            playSwingFrame(f + 11);
            playSwingFrame(f + 12);
            playSwingFrame(f + 13);
            playSwingFrame(f + 14);
            playSwingFrame(f + 15);
            playSwingFrame(f + 16);
            playSwingFrame(f + 17);
            break;
          }
        case 13: // Putt
          {
            int f = playerSex + 16;
            loadFrames(f + 2, f + 6);
            playSwingFrame(f + 2);
            swing();
            playSwingFrame(f + 3);
            playSwingFrame(f + 4);
            playSwingFrame(f + 5);
            playSwingFrame(f + 6);
            break;
          }
        case 14:
          handleRotate();
          break;
        default:
          break;
      }
      repaint();
      sleep(16);
    }
  }

  private final StringBuffer getTextBuffer(String s) {
    textBuffer.setLength(0);
    textBuffer.append(s);
    return textBuffer;
  }

  private final void finishHole() {
    gameState = 10;
    String s;
    switch (holePars[holeIndex] - strokes) {
      case 0:
        s = "Par";
        break;
      case 1:
        s = "Birdie!";
        break;
      case 2:
        s = "Eagle!";
        break;
      case 3:
        s = "Double Eagle!";
        break;
      default:
        s = "Scorecard";
        break;
    }
    showScorecard(s);
    roundScore += strokes;
    repaint();
    holeIndex++;
    if (holeIndex == 18) {
      recordScore();
      holeIndex = 0;
      roundScore = 0;
    }
    save();
    playSound("music");
  }

  private final void showScorecard(String message) {
    byte par = holePars[holeIndex];
    resultLabel.setText(message);
    resultLabel.moveTo(headerPanel.getWidth() - resultLabel.getWidth() >> 1, 0);
    StringBuffer sb = getTextBuffer("Hole ");
    sb.append(holeIndex + 1);
    int holeScore = strokes - par;
    if (holeScore < 0) {
      sb.append(":\t-");
      sb.append(-holeScore);
    } else {
      sb.append(":\t+");
      sb.append(holeScore);
    }
    holeScoreLabel.setText(sb.toString());
    strokesLabel.setNumber(strokes);
    int totalPar = 0;
    for (int i = 0; i <= holeIndex; i++) {
      totalPar += holePars[i];
    }
    int roundOverPar = roundScore + strokes - totalPar;
    StringBuffer sb2 = getTextBuffer("Round:\t");
    if (roundOverPar < 0) {
      sb2.append('-');
      sb2.append(-roundOverPar);
    } else {
      sb2.append('+');
      sb2.append(roundOverPar);
    }
    roundLabel.setText(sb2.toString());
    totalLabel.setNumber(roundScore + strokes);
    showCentered(headerPanel);
  }

  private final boolean handleResize() {
    boolean resized = false;
    while (true) {
      if (width != pendingWidth || height != pendingHeight) {
        resized = true;
        Config m = swingMenu;
        if (m.isShown()) {
          m.remove();
        } else {
          m = mapMenu;
          if (m.isShown()) {
            m.remove();
          } else {
            m = null;
          }
        }
        mainMenu.remove();
        clubSelectMenu.remove();
        hudLayer.remove();
        super.setSize(pendingWidth, pendingHeight);
        world.setSize(pendingWidth, pendingHeight);
        setupCamera();
        if (pendingWidth > pendingHeight) {
          worldSprite.setScale(64 * pendingWidth);
        } else {
          worldSprite.setScale(64 * pendingHeight);
        }
        clampMap();
        if (m != null && m.iconSize != 0) {
          if (menuHidden) {
            showMenu(m);
            collapseMenu(m);
          } else {
            hudLayer.remove();
            showMenu(m);
          }
        }
      }
      if (!ready || !isRunning()) {
        return resized;
      }
      repaint();
      sleep(16);
    }
  }

  public final void setSize(int w, int h) {
    if ((w & 1) != 0) {
      w++;
    }
    if (w == width && h == height) {
      return;
    }
    minZoom = w << 6;
    int zoomByHeight = h << 6;
    if (zoomByHeight > minZoom) {
      minZoom = zoomByHeight;
    }
    if (width != 0) {
      // Applied later from the game loop
      pendingWidth = w;
      pendingHeight = h;
      return;
    }
    pendingWidth = w;
    pendingHeight = h;
    super.setSize(w, h);
  }

  private final void createScene() {
    if (world != null) {
      removeChild(world);
      world.release();
    }
    world = new Scene(width, height, false);
    courseKey = null;
    setupCamera();
    world.setTag(8388607);
  }

  private final void setupCamera() {
    int y = height;
    if (swingMenu.iconSize != 0) {
      y >>= 2;
      cameraDistance = y * 1706;
    } else if (y > 400) {
      y -= 380;
      cameraDistance = 218440;
    } else if (y >= 294) {
      y -= 220;
      cameraDistance = 141986;
    } else if (y > 160) {
      y -= 160;
      cameraDistance = 101028;
    } else {
      y -= 128;
      if (y < 0) {
        y = 0;
      }
      cameraDistance = 81915;
    }
    world.rotatePitch(371348);
    world.setDistance(cameraDistance);
    cameraMinY = world.worldY;
    world.rotatePitch(-371348);
    world.setHorizon(y);
    world.setSkyColors(-16754283, -13395457);
  }

  private final void playSound(String key) {
    if (!soundOff && isRunning() && !platform.playSound(key)) {
      soundOff = true;
    }
  }

  private final void setSound(boolean soundOn) {
    soundOff = !soundOn;
    if (soundLabel != null) {
      if (soundOn) {
        soundLabel.setText("Sound: on");
      } else {
        soundLabel.setText("Sound: off");
      }
    }
    save();
  }

  private final Loader addMapSprite(Loader l, int imageId, int x, int y, int zOrder, int minScale) {
    Loader sprite = new Loader();
    sprite.setImage(spriteSheet, imageId);
    sprite.moveTo(x, y);
    sprite.setZOrder(zOrder);
    sprite.setMinScale(minScale);
    l.addChild(sprite);
    return sprite;
  }

  private final Loader createSprite(int imageId, int x, int z, int size, int minScale) {
    Loader sprite = new Loader();
    initSprite(sprite, imageId, x << 15, z << 15, size, minScale);
    return sprite;
  }

  private final Loader createDecoration(int spriteID, int tileX, int tileY, int size, int minScale, boolean castsShadow) {
    int refX = ball.getWorldX();
    int refZ = ball.getWorldZ();
    int tX = refX + world.rotateX(tileX, tileY);
    int tZ = refZ + world.rotateZ(tileX, tileY);
    Loader sprite = new Loader();
    initSprite(sprite, spriteID, tX, tZ, size, minScale);
    sprite.shadow = castsShadow;
    return sprite;
  }

  private final void initSprite(Loader l, int imageId, int pX, int pZ, int size, int minScale) {
    l.setImage(spriteSheet, imageId);
    l.setScale(divide(size, l.getHeight() << 15));
    l.setMinScale(minScale);
    l.setWorldPosition(pX, terrain.heightAt(pX, pZ), pZ);
    world.addChild(l);
  }

  private final void loadCourse(String s) {
    if (s.equals(courseKey)) {
      return;
    }
    courseKey = s;
    SearchIndex ground = terrain;
    if (ground == null) {
      ground = new SearchIndex();
    } else {
      ground.remove();
    }
    physics.setTerrain(ground);
    Compressor.setGravity(-359834);
    terrain = ground;
    world.terrain = ground;
    world.textures = spriteSheet;
    ground.setTag(8388607);
    int screenWidth = width;
    int screenHeight = height;
    terrainLoader.load(ground, s, 512, 512, 16900, 48, 0);
    // The colour of each terrain material selects its texture and physics
    int[] colors = ground.colors;
    for (int i = 0; i < ground.colorCount; i++) {
      int color = colors[i];
      int red = color >> 16 & 0xff;
      int green = color >> 8 & 0xff;
      int blue = color & 0xff;
      int friction = 16384;
      int bounce = 0;
      int texture;
      int shade;
      if (red == 0 && green == 0 && blue != 0) {
        friction = 32768;
        bounce = 0;
        world.waterMaterial = i;
        texture = 3;
        shade = blue;
      } else if (red == 0 && green != 0 && blue == 0) {
        friction = 9830;
        texture = 2;
        shade = green;
      } else if (red != 0 && green == 0 && blue == 0) {
        friction = 19660;
        texture = 1;
        shade = red;
      } else if (red == 0 && green != 0 && blue != 0) {
        friction = 9830;
        texture = 4;
        shade = blue;
      } else if (red != 0 && green == 0 && blue != 0) {
        if (courseSet == 0) {
          texture = 8;
        } else if (courseSet == 2) {
          texture = 10;
        } else {
          texture = 5;
        }
        shade = blue;
      } else if (red != 0 && green != 0 && blue == 0) {
        friction = 22937;
        texture = 6;
        shade = red;
      } else {
        if (courseSet == 0) {
          texture = 9;
        } else if (courseSet == 2) {
          texture = 11;
        } else {
          texture = 7;
        }
        if (color == 0 && courseSet == 2) {
          shade = 64;
        } else {
          shade = blue;
        }
      }
      ground.setTexture(i, spriteSheet, texture);
      ground.setShade(i, shade);
      ground.setMaterial(i, friction, bounce);
    }
    ground.build();
    worldSprite = new Loader();
    worldSprite.setTag(8388607);
    ground.setScale(32768);
    worldSprite.addChild(ground);
    if (screenWidth > screenHeight) {
      worldSprite.setScale(64 * screenWidth);
    } else {
      worldSprite.setScale(64 * screenHeight);
    }
  }

  // Inserts the finished round into the top score table
  private final void recordScore() {
    int score = this.roundScore;
    int course = courseSet;
    for (int rank = 0; rank < 7; rank++) {
      int offset = rank << 2;
      int best = readSave(12 + offset);
      int bestCourse = readSave(12 + offset + 2);
      if (score <= best || best == 0) {
        writeSave(12 + offset, score);
        writeSave(12 + offset + 2, course);
        while (++rank < 7) {
          offset += 4;
          int nextScore = readSave(12 + offset);
          int nextCourse = readSave(12 + offset + 2);
          writeSave(12 + offset, best);
          writeSave(12 + offset + 2, bestCourse);
          best = nextScore;
          bestCourse = nextCourse;
        }
      }
    }
  }

  private final void showTopScores() {
    Loader table = new Loader();
    table.setColor(-2147450752);
    table.setSize(TextLayout.getFont().stringWidth("\tMaritime Moors"), 0);
    table.addLine("Top Scores");
    StringBuffer s = this.textBuffer;
    for (int i = 0; i < 7; i++) {
      int score = readSave(12 + (i << 2));
      if (score == 0) {
        table.addLabel("--\t--");
      } else {
        int course = readSave(12 + (i << 2) + 2);
        s.setLength(0);
        s.append(score);
        s.append('\t');
        if (course == 0) {
          s.append("Par 72 Classic");
        } else if (course == 1) {
          s.append("Desert Palms");
        } else if (course == 2) {
          s.append("Maritime Moors");
        }
        table.addLabel(s.toString());
      }
    }
    showCentered(table);
    while (isRunning()) {
      if (handleResize()) {
        table.remove();
        showCentered(table);
      }
      char c = readKey();
      if (c == '\u0005' || c == '\u0006' || c == '\u0007' || c == '\n' || c == '5' || c == ' ') {
        break;
      }
      repaint();
      sleep(16);
    }
    table.remove();
    table.removeAllChildren();
  }

  // Drifts wind speed and direction towards random targets
  private final void updateWind() {
    int speedDiff = windSpeedTarget - windSpeed >> 7;
    if (speedDiff == 0) {
      windSpeedTarget = platform.getTimeMillis() & 0x3ffff;
    } else if (speedDiff > 0) {
      windSpeed += 128;
    } else {
      windSpeed -= 128;
    }
    int angleDiff = windAngleTarget - windAngle >> 7;
    if (angleDiff == 0) {
      windAngleTarget = platform.getTimeMillis() & 0x7fff;
    } else if (angleDiff > 0) {
      windAngle += 2;
    } else {
      windAngle -= 2;
    }
    windLabel.setNumber(windSpeed + 16384 >> 15);
    int angle = windAngle;
    if (gameState != 4 && world != null) {
      angle += world.getHeading();
    }
    int frame = angle & 0x7c00;
    if (frame != windArrow.angle) {
      windArrow.angle = frame;
      arrowLoader.load(windArrow, "arrow", 24, 24, 48, 2, frame);
    }
  }
}
