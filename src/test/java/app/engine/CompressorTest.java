package app.engine;

import static org.junit.Assert.*;

import org.junit.Test;

// The ball on a flat course (the placeholder course file) of one material.
public class CompressorTest {
  Compressor ball = new Compressor();
  SearchIndex ground = new SearchIndex();

  int roll(int friction) {
    new Renderer().load(ground, "c0_holes_1-3", 512, 512, 16900, 48, 0);
    ground.setShade(1, 64);
    ground.setMaterial(1, friction, 0);
    ground.build();
    ball.setTerrain(ground);
    Compressor.setGravity(-359834);
    ball.setPosition(100 << 15, ground.heightAt(100 << 15, 100 << 15) + 32768, 100 << 15);
    ball.setVelocity(20 << 15, -(2 << 15), 0);
    ball.step(32768); // one second
    return ball.velocity.length();
  }

  @Test public void theGroundHoldsTheBallAndItsFrictionSlowsIt() {
    int fast = roll(9830);
    assertEquals(64 << 12, ball.position.y); // on the ground: its height is the map's value times 4096
    assertTrue(ball.onGround);
    assertTrue(ball.velocity.y >= 0);
    assertTrue(fast > 0);
    assertTrue(roll(19660) < fast); // rougher ground, slower ball
  }

  @Test public void waterStopsTheBallDead() {
    assertEquals(0, roll(32768));
  }
}
