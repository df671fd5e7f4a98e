/*
 * Runs the sketch once for all tests and steps it on demand: a post hook checks a shared condition
 * after each frame and, once it holds, stops the loop and releases a semaphore that the test
 * thread waits on. The helpers build on that handshake to count frames, click and take snapshots,
 * while put and clear write the sketch's arrays and counts directly while it is paused.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import processing.event.MouseEvent;

// Runs the sketch in its P3D window and drives it with the mouse events a person's mouse makes.
// Between steps the sketch is paused, so the test reads and sets its fields without a race.
public class accretion_disk2Test {

static accretion_disk2 sketch;
/**
 * Written by the test thread and read on the animation thread, hence volatile; null lets the
 * sketch keep drawing.
 */
static volatile Callable<Boolean> until;
/**
 * Starts with no permits, so each tryAcquire in until matches exactly one release by Pause.
 */
static final Semaphore paused = new Semaphore(0);

// the sketch's "post" method: pauses it after the first frame that meets the test's condition
public static class Pause {
  public void post() throws Exception {
    if (until != null && until.call()) {
      // Clearing the condition before releasing means one call to until releases at most one
      // permit, even if another frame runs before noLoop takes hold.
      until = null;
      sketch.noLoop();
      paused.release();
    }
  }
}

static void until (Callable<Boolean> condition) throws InterruptedException {
  until = condition;
  sketch.loop();
  // The ten-second limit turns a hung sketch into a failure instead of a hang.
  assertTrue(paused.tryAcquire(10, TimeUnit.SECONDS), "the sketch stopped drawing");
}

static void frames (int n) throws InterruptedException {   // lets n frames of draw() run
  // Example: with it at 7 and n of 3, drawing resumes until it reaches 10.
  int end = sketch.it + n;
  until(() -> sketch.it >= end);
}

static void mouse (int action, int x, int y) {
  sketch.postEvent(new MouseEvent(null, sketch.millis(), action, 0, x, y, PConstants.LEFT, 1));
}

static void click (int x, int y) throws InterruptedException {   // leaves the sketch paused after the frame of the press
  // The press waits until the previous one is no longer held, and the release waits for a frame
  // that has seen this press.
  until(() -> !sketch.mouseHeld);
  mouse(MouseEvent.PRESS, x, y);
  until(() -> sketch.mouseHeld);
  mouse(MouseEvent.RELEASE, x, y);
}

static void put (int i, float r, float angle, float hue) {
  // Row 0 is the radius, row 1 the angle and row 2 the hue.
  sketch.pennies[0][i] = r;
  sketch.pennies[1][i] = angle;
  sketch.pennies[2][i] = hue;
}

static void clear () {
  // The running totals are left alone, so tests compare them against a value read before acting.
  sketch.npennies = 0;
  sketch.naccreted = 0;
}

@BeforeAll
static void start () throws InterruptedException {
  sketch = new accretion_disk2();
  sketch.registerMethod("post", new Pause());
  PApplet.runSketch(new String[] { "accretion_disk2" }, sketch);
  // A few frames let setup finish before any test reads the size or font.
  until(() -> sketch.it > 2);
}

@Test
void startsAndDraws () throws InterruptedException {
  assertEquals(400, sketch.width);
  assertNotNull(sketch.font);
  assertSame(sketch.font, sketch.g.textFont);
  assertEquals(12, sketch.g.textSize);
  frames(3);
}

static int[] view (int mouseY) throws InterruptedException {   // the picture drawn with the mouse at that height
  PImage[] shot = new PImage[1];
  mouse(MouseEvent.MOVE, 100, mouseY);
  frames(1);
  // get() runs inside the condition, on the animation thread, so the pixels come from the frame
  // just drawn.
  until(() -> (shot[0] = sketch.get()) != null);
  shot[0].loadPixels();
  return shot[0].pixels;
}

@Test
void mouseHeightTiltsTheFunnel () throws InterruptedException {
  clear();
  assertFalse(java.util.Arrays.equals(view(0), view(399)));
}

@Test
void dropOneTakesDistanceAndSideFromMouseX () throws InterruptedException {
  clear();
  int launched = sketch.npennies_t;
  click(260, 360);
  assertEquals(launched + 1, sketch.npennies_t);
  // With x at 260 and the centre at 200, the expected radius is 60 and the angle is PI/2 for the
  // right side; x of 170 gives radius 30 and angle 3PI/2 for the left.
  assertEquals(60, sketch.pennies[0][0], 1e-3);
  assertEquals(PConstants.PI/2, sketch.pennies[1][0], 1e-6);
  click(170, 360);
  assertEquals(2, sketch.npennies);
  assertEquals(30, sketch.pennies[0][1], 1e-3);
  assertEquals(3*PConstants.PI/2, sketch.pennies[1][1], 1e-6);
}

@Test
void pennyOrbitsWithinOneTurn () throws InterruptedException {
  clear();
  put(0, 100, 2*PConstants.PI - .01f, .5f);
  sketch.npennies = 1;
  frames(1);
  // Starting 0.01 short of a full turn, one step crosses 2PI, so the expected angle is wrapped
  // back by 2PI.
  float expected = 2*PConstants.PI - .01f + sketch.stepsize*sketch.mySpeed(100) - 2*PConstants.PI;
  assertEquals(expected, sketch.pennies[1][0], 1e-4);
}

@Test
void dropTen () throws InterruptedException {
  clear();
  int launched = sketch.npennies_t;
  click(150, 20);
  assertEquals(launched + 10, sketch.npennies_t);
  assertEquals(10, sketch.npennies);
}

@Test
void resetClearsObjectsAndCounters () throws InterruptedException {
  // The counts are made nonzero first, so the click has something to clear.
  put(0, 100, 0, .5f);
  sketch.npennies = 1;
  sketch.naccreted = 1;
  sketch.ncoll = 3;
  click(20, 20);
  assertArrayEquals(new int[5], new int[] { sketch.npennies, sketch.naccreted,
    sketch.npennies_t, sketch.naccreted_t, sketch.ncoll });
}

@Test
void collisionPushesOuterOutAndInnerIn () throws InterruptedException {
  clear();
  put(0, 100, 1, .1f);
  // Radii 5 apart at the same angle are close enough for one collision in one frame.
  put(1, 95, 1, .2f);
  sketch.npennies = 2;
  int ncoll = sketch.ncoll;
  frames(1);
  assertEquals(ncoll + 1, sketch.ncoll);
  assertTrue(sketch.pennies[0][0] > 100 && sketch.pennies[0][1] < 95);
}

@Test
void pennyAtCentreIsAccreted () throws InterruptedException {
  clear();
  put(0, 50, 1, .3f);
  sketch.npennies = 1;
  int accreted = sketch.naccreted_t;
  click(200, 360);   // dropped at radius 0
  assertEquals(1, sketch.npennies);
  assertEquals(50, sketch.pennies[0][0]);
  assertEquals(1, sketch.naccreted);
  assertEquals(accreted + 1, sketch.naccreted_t);
  assertEquals(sketch.myCurve(0), sketch.accreta[0][0]);
}

@Test
void penniesStaySortedOutermostFirst () throws InterruptedException {
  clear();
  put(0, 40, 0, .1f);
  put(1, 120, 2, .2f);
  put(2, 80, 4, .3f);
  sketch.npennies = 3;
  frames(1);
  // Input radii of 40, 120 and 80 come out as 120, 80 and 40, with each hue moving along with its
  // radius.
  assertArrayEquals(new float[] { 120, 80, 40 }, java.util.Arrays.copyOf(sketch.pennies[0], 3));
  assertArrayEquals(new float[] { .2f, .3f, .1f }, java.util.Arrays.copyOf(sketch.pennies[2], 3));
}

@Test
void dropsStopWhenTheDiskIsFull () throws InterruptedException {
  clear();
  for (int i=0;i<sketch.maxpennies;i++) put(i, 30 + i, i*.5f, .5f);   // spread out: no collisions
  // This leaves nine slots free, one fewer than a group of ten needs.
  sketch.npennies = sketch.maxpennies - 9;
  int launched = sketch.npennies_t;
  click(150, 20);   // one drops, the ten do not
  assertEquals(launched + 1, sketch.npennies_t);
  // With no slot free, even a single drop is refused.
  sketch.npennies = sketch.maxpennies;
  click(300, 360);
  assertEquals(launched + 1, sketch.npennies_t);
  assertEquals(sketch.maxpennies, sketch.npennies);
}

@Test
void accretaFallOffBottomAndWrapAtMaxacc () throws InterruptedException {
  clear();
  put(0, 100, 1, .5f);
  sketch.npennies = 1;
  sketch.accreta[0][0] = 500.2f;
  sketch.accreta[0][1] = 300;
  sketch.naccreted = 2;
  // After one frame, the accretum at 500.2 is expected to be gone, and the one at 300 is expected
  // in slot 0, moved by 0.5.
  frames(1);
  assertEquals(1, sketch.naccreted);
  assertEquals(300.5f, sketch.accreta[0][0]);

  for (int k=0;k<sketch.maxacc;k++) sketch.accreta[0][k] = 200;
  // One short of maxacc, one more accretion at the centre is expected to bring the count to 100.
  sketch.naccreted = sketch.maxacc - 1;
  click(200, 360);
  assertEquals(100, sketch.naccreted);
}
}
