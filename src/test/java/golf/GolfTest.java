package golf;

import static org.junit.Assert.*;

import app.engine.Config;
import app.engine.Loader;
import app.engine.TextLayout;
import org.junit.After;
import org.junit.Test;

// Runs the game on its own thread, on TestHost, and plays it by keys.
public class GolfTest {
  TestHost host = new TestHost();
  Golf game;
  Thread loop;

  interface Condition {
    boolean holds();
  }

  void start(int width, int height) {
    game = new Golf();
    game.attach(host);
    game.resize(width, height);
    loop = new Thread() {
      public void run() {
        game.runLoop();
      }
    };
    loop.start();
    waitFor(() -> game.mainMenu != null && game.mainMenu.isShown());
  }

  @After public void stop() throws InterruptedException {
    game.paused = true;
    loop.join(5000);
  }

  void waitFor(Condition c) {
    for (int i = 0; i < 1000 && !c.holds(); i++) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
      }
    }
    assertTrue("timed out in state " + game.gameState, c.holds());
  }

  void press(char key) {
    game.pressKey(key);
    try {
      Thread.sleep(150);
    } catch (InterruptedException e) {
    }
  }

  void newGame() {
    press('N');
    press('1');
    waitFor(() -> game.gameState == 6 && game.swingMenu.isShown());
  }

  // A child of the game that is a TextLayout starting with text.
  TextLayout shown(String text) {
    for (Loader l = game.firstChild; l != null; l = l.nextSibling) {
      if (l instanceof TextLayout && l.toString().startsWith(text)) {
        return (TextLayout) l;
      }
      for (Loader c = l.firstChild; c != null; c = c.nextSibling) {
        if (c instanceof TextLayout && c.toString().startsWith(text)) {
          return (TextLayout) c;
        }
      }
    }
    return null;
  }

  void swing(int millis) throws InterruptedException {
    press('5');
    waitFor(() -> game.gameState == 11);
    Thread.sleep(millis);
    press('5');
    waitFor(() -> game.gameState != 11);
  }

  @Test public void mainMenuTakesKeysAndExits() {
    start(176, 208);
    assertEquals("New Game", game.mainMenu.getSelectedLabel().toString());
    press('\u0004');
    assertEquals("Sound: on", game.mainMenu.getSelectedLabel().toString());
    press('S');
    assertEquals("Sound: off", game.soundLabel.toString());
    assertEquals(1, game.saveData[4]); // saved
    press('E');
    waitFor(() -> host.exited);
  }

  void tap(Loader l) {
    game.touchX = (l.clipLeft + l.clipRight) >> 1;
    game.touchY = (l.clipTop + l.clipBottom) >> 1;
    press('\u0005');
  }

  Config lastMenu() {
    Config menu = null;
    for (Loader l = game.firstChild; l != null; l = l.nextSibling) {
      if (l instanceof Config) {
        menu = (Config) l;
      }
    }
    return menu;
  }

  @Test public void onATouchScreenMenusAreButtonsThatTapsChoose() {
    Config.drawWholeScreen = true; // as MidpCanvas sets it for a pointer
    try {
      start(240, 320);
      assertFalse(game.mainMenu.getSelected() instanceof TextLayout); // an image button
      assertEquals("New Game", game.mainMenu.getSelectedLabel().toString());
      tap(game.mainMenu.getSelected());
      waitFor(() -> lastMenu() != game.mainMenu && lastMenu().firstChild.clipRight > 0);
      tap(lastMenu().firstChild); // course 1
      waitFor(() -> game.gameState == 6 && game.swingMenu.isShown());
      assertEquals(48, game.swingMenu.iconSize);
      tap(game.swingMenu.firstChild.nextSibling); // the club button
      waitFor(() -> game.clubSelectMenu.isShown());
    } finally {
      Config.drawWholeScreen = false;
      Config.touchEnabled = false;
    }
  }

  @Test public void aboutOpensAndClosesOnAKey() {
    start(176, 208);
    press('A');
    waitFor(() -> game.aboutBox.isShown());
    press('5');
    waitFor(() -> !game.aboutBox.isShown() && game.mainMenu.isShown());
  }

  @Test public void helpScrollsAPageAndClosesOnAnotherKey() {
    start(176, 150);
    press('H');
    waitFor(() -> shown("Keys") != null);
    TextLayout help = shown("Keys");
    press('8');
    waitFor(() -> help.getY() < 0);
    press('2');
    waitFor(() -> help.getY() == 0);
    press('5');
    waitFor(() -> !help.isShown() && game.mainMenu.isShown());
  }

  @Test public void aimTurnsTheViewAboutTheBallAndTheCameraKeepsAboveItsFloor() {
    start(176, 208);
    newGame();
    assertEquals(0xff, game.backBuffer[game.width / 2] >>> 24); // the sky: the camera sees over the ground
    int dx = game.world.getWorldX() - game.ball.getWorldX();
    int dz = game.world.getWorldZ() - game.ball.getWorldZ();
    int heading = game.world.getHeading();
    for (int i = 0; i < 9; i++) {
      press('4');
    }
    waitFor(() -> game.world.getHeading() != heading);
    int dx2 = game.world.getWorldX() - game.ball.getWorldX();
    int dz2 = game.world.getWorldZ() - game.ball.getWorldZ();
    assertTrue(dx2 != dx || dz2 != dz);
    assertEquals(Golf.hypot(dx, dz), Golf.hypot(dx2, dz2), 4000); // the sine is approximate
    int y = game.world.getWorldY();
    press('8');
    assertEquals(y, game.world.getWorldY());
    press('2');
    waitFor(() -> game.world.getWorldY() == y + 10922);
  }

  @Test public void mapOpensPansAndGoesBack() {
    start(176, 208);
    newGame();
    press('7');
    waitFor(() -> game.gameState == 4 && game.worldSprite.isShown() && !game.world.isShown());
    press('1');
    int x = game.worldSprite.getX();
    press('6');
    waitFor(() -> game.worldSprite.getX() < x);
    press('9');
    waitFor(() -> game.gameState == 6 && game.world.isShown());
  }

  @Test public void aSwingSendsTheBallTowardsTheCupAndItComesToRest() throws InterruptedException {
    start(176, 208);
    newGame();
    int before = game.ball.getWorldZ();
    swing(600);
    waitFor(() -> game.gameState == 6);
    assertEquals(1, game.strokes);
    assertTrue(game.ball.getWorldZ() < before - (20 << 15)); // the cup lies north of the tee
  }

  @Test public void aBallOffTheMapCostsAStrokeAndComesBack() throws InterruptedException {
    start(176, 208);
    newGame();
    int x = game.ball.getWorldX();
    game.heading = -6000; // west by north, off the map
    swing(1500);
    waitFor(() -> game.messageLabel != null && game.gameState == 4);
    assertEquals("Out of bounds", game.messageLabel.toString());
    assertEquals(2, game.strokes);
    assertEquals(x, game.ball.getWorldX());
    press('9');
    waitFor(() -> game.gameState == 6 && game.messageLabel == null);
  }

  @Test public void aBallAtRestInWaterCostsAStrokeAndComesBack() throws InterruptedException {
    start(176, 208);
    newGame();
    game.terrain.setTexture(1, game.spriteSheet, 3); // the whole course turns to water
    game.terrain.setMaterial(1, 32768, 0);
    int z = game.ball.getWorldZ();
    swing(400);
    waitFor(() -> game.gameState == 5);
    assertEquals(2, game.strokes);
    waitFor(() -> game.gameState == 6);
    assertEquals(z, game.ball.getWorldZ());
  }

  @Test public void aHoledBallShowsTheScorecardThenTheRefusedKey() throws InterruptedException {
    start(176, 208);
    newGame();
    Loader cup = game.cupSprite;
    game.ball.setWorldPosition(cup.getWorldX(), cup.getWorldY(), cup.getWorldZ() + 300);
    game.clubIndex = 10;
    game.strokes = 2; // holed in three on a par 4
    swing(0);
    waitFor(() -> game.gameState == 10 && game.headerPanel.isShown());
    assertEquals("Birdie!", game.resultLabel.toString());
    assertEquals(3, game.roundScore);
    assertEquals(1, game.saveData[0]); // the next hole is saved
    assertNotNull(host.records.get("par72golf"));
    press('5');
    waitFor(() -> game.keyPanel.isShown());
    press('1');
    press('2');
    press('3');
    press('\u0005');
    waitFor(() -> shown("The key and PIN") != null);
    press('5');
    waitFor(() -> game.gameState == 6 && game.holeIndex == 0); // still in trial: hole 1 again
  }

  @Test public void thePlayerChoiceIsSavedAndReadBack() {
    start(176, 208);
    press('N');
    press('P');
    waitFor(() -> game.playerSex == 55);
    stop0();
    start(176, 208);
    assertEquals(55, game.playerSex);
  }

  void stop0() {
    try {
      stop();
    } catch (InterruptedException e) {
    }
  }
}
