/*
 * Simulates coloured balls orbiting in a funnel and drawn in 3D, with an angular speed that drops
 * with radius. The mouse drops them in, one at a time or ten at once. Each throttled draw() frame
 * draws the on-screen controls and the funnel rings, then advances every ball's angle and handles
 * launches. It then calls detectCollisions, which nudges close pairs apart radially and calls
 * sortPennies. That sort keeps the balls ordered outermost first and moves any that reach radius
 * zero or below into the accreta list. Accreta sink a little each frame and are dropped past a
 * fixed depth.
 */
import processing.core.PApplet;
import processing.core.PFont;

public class accretion_disk2 extends PApplet {

/**
 * Accumulated rotation angle, used only when RotateFunnel is set.
 */
float arot;
PFont font;
int maxpennies, npennies;
/**
 * Parallel rows per ball: [0] radius, [1] angle in radians, [2] hue; only columns below npennies
 * are live.
 */
float[][] pennies;
int maxacc, naccreted;
/**
 * Parallel rows per accreted ball: [0] vertical offset, [1] hue.
 */
float[][] accreta;
/**
 * Lets a held mouse button launch only once: a launch needs mousePressed true while this is still
 * false from the previous frame.
 */
boolean mouseHeld;
float stepsize;
int ballsize, nsides, nlevels;
int lastTime; 
/**
 * Ring radii, largest first, filled in setup.
 */
float[] level;
/**
 * The _t counters and ncoll are totals shown on screen; they only grow until the reset button
 * zeroes them.
 */
int it, npennies_t, naccreted_t, ncoll;

// height of the funnel surface at radius r
public float myCurve (float r) {
  // With height 400, height/3 is 133 by integer division, so r=100 gives 33 and r=0 gives 133.
  return height/3 - 10.0f*sqrt(r);
}

// angular speed of an orbit at radius r
public float mySpeed(float r) {
  // Falls as r to the power -3/2, so r=100 gives 2 and r=400 gives 0.25.
  return 2000.0f/sqrt(r*r*r);
}

boolean IncludeCone, IncludeWalls, IncludeFlats, UseColor, UseLight, UseWireFrame, RotateFunnel;

public accretion_disk2() {
  // Runs before setup, so maxpennies, maxacc and nlevels are set when setup sizes its arrays.
  initDefaults();
}

public void settings () {
  size(400,400,P3D);
}

public void setup () {
  
  arot = 0;  
  npennies = 0;
  pennies = new float[3][maxpennies];
  naccreted = 0;
  accreta = new float[2][maxacc];
  mouseHeld = false;
  stepsize = PI/100; // controls how fast the pennies circle the center

  level = new float[nlevels];
  for (int i=0;i<nlevels;i++) {
    // Quadratic spacing: with nlevels 25, level[0] is 180 and level[24] is 180/625, about 0.29.
    level[i] = (nlevels-i)*(nlevels-i)*180.0f/(nlevels*nlevels);
  }

  // Each colour channel runs 0 to 1, so a random hue in [0,1) can be passed straight to fill.
  colorMode(HSB, 1.0f, 1.0f, 1.0f);
  font = loadFont("AmericanTypewriter-24.vlw");
  textFont(font,12);
}


public void draw () {   // refresh screen at regular time intervals
  int millis;
  // Skips the frame unless more than 50 ms have passed; lastTime is set only at the end of a frame
  // that is not skipped.
  if ((millis=millis()) <= (lastTime+50)) return;
  println(millis-lastTime);

  it++;
  background (0);
  if (UseLight) lights();

  noFill();
  stroke(.4f,.4f,.4f);
  // Launch rail, 2*level[0] wide and centred, so a click's distance from centre matches a funnel
  // radius.
  rect(width/2 - level[0], 9*height/10, 2*level[0], 2);

  noStroke();
  fill(1,0,1);
  rect(mouseX-ballsize/4, 9*height/10-2*ballsize, ballsize/2, 3*ballsize);
  triangle(mouseX, 9*height/10 - 3*ballsize, mouseX-ballsize, 9*height/10-2*ballsize,mouseX+ballsize, 9*height/10-2*ballsize);
  ellipse(mouseX, 9*height/10, 2*ballsize, 2*ballsize);

  noFill();
  stroke(.4f,.4f,.4f);
  rect(width/40, height/40, width/20, height/20);
  line(width/40, height/40, 3*width/40, 3*height/40);
  line(3*width/40, height/40, width/40, 3*height/40);

  
  noFill();
  stroke(.4f,.4f,.4f);
  triangle(width/2 - 125-width/40, height/20, width/2 - 125 + width/40, height/20, width/2 -125, 3*height/40);
  triangle(width/2 - 100-width/40, height/20, width/2 - 100 + width/40, height/20, width/2 -100, 3*height/40);
  triangle(width/2 - 75-width/40, height/20, width/2 - 75 + width/40, height/20, width/2 -75, 3*height/40);
  triangle(width/2 - 50-width/40, height/20, width/2 - 50 + width/40, height/20, width/2 -50, 3*height/40);
  triangle(width/2 - 25-width/40, height/20, width/2 - 25 + width/40, height/20, width/2 -25, 3*height/40);
  triangle(width/2 - width/40, height/20, width/2 + width/40, height/20, width/2 , 3*height/40);
  text("click here to drop 10 objects", width/2-130, 3*height/80);
  
  text("click anywhere to drop one object",width/2-130,19*height/20);
  text("launched: " + npennies_t, 7*width/10, height/20);
  text("accreted: " + naccreted_t, 7*width/10,height/10);
  text("collisions: " + ncoll, 7*width/10,3*height/20);
  
  // Moves the origin to the window centre and turns the funnel side-on; dragging mouseY tilts it
  // by up to PI/2.
  translate(width/2, height/2);
  rotateY(PI/2);
  rotateZ(map(mouseY, 0, height, 0, -PI/2));  // azimuth viewing angle
  noStroke();       
  fill(255,255,255);
  translate(0,-40f,0);

  // draw the discrete sections (instead of continuous as myCurve will draw)
  // note there are fixed lines/rings as well as rotating ones
  arot = arot + stepsize*(millis-lastTime)/50.0f;
  if (RotateFunnel) {
    // Draws bands between level pairs 0-1, 2-3 … 22-23, leaving gaps between them, then a cap from
    // level[24] to the centre.
    for (int i=0;i<nlevels-1;i=i+2) {
      drawCylinder (level[i],level[i+1], arot*mySpeed(level[i]));
    }
    drawCylinder (level[nlevels-1],0, arot*mySpeed(level[nlevels-1]));
  }
  else {
    for (int i=0;i<nlevels-1;i=i+2) {
      drawCylinder (level[i],level[i+1], PI/nsides);
    }
    drawCylinder (level[nlevels-1],0, PI/nsides);
  }

  for (int i=0;i<npennies;i++) {
    pushMatrix();
    drawPenny (i); 
    popMatrix();
    // Angle steps a fixed stepsize times the radius speed each frame, then wraps into [0, 2π].
    pennies[1][i] = pennies[1][i] + stepsize*mySpeed(pennies[0][i]);  // speed changes in comp to radius
    while (pennies[1][i] > 2*PI) pennies[1][i] = pennies[1][i]-2*PI;
  }

  for (int i=0;i<naccreted;i++) {
    pushMatrix();
    drawAccreta (i);
    popMatrix();
    accreta[0][i] = accreta[0][i]+ .5f;
  }

  if (mousePressed && !mouseHeld && npennies<maxpennies) {
    // The input and output ranges of map match, so the radius is just |mouseX - width/2|; mouseX
    // 300 on a 400-wide window gives 100.
    pennies[0][npennies] = map(abs(mouseX-width/2),0,level[0],0,level[0]);  // distance from center
    // Starts on the side of the funnel the click was on.
    if (mouseX > width/2) pennies[1][npennies] = PI/2;
    else pennies[1][npennies] = 3*PI/2;     // angle
    pennies[2][npennies] = random(1);
    println(mouseX + " " + mouseY + " = " + pennies[0][npennies]+ " " + pennies[1][npennies]);
    pushMatrix();
    // Drawn once at size 10 as a launch marker.
    drawPenny (npennies,10); 
    popMatrix();
    // Runs before the count grows, so the new ball is sorted in by the sortPennies call at the end
    // of detectCollisions.
    sortPennies();
    npennies++;
    npennies_t ++;
    // A click here first launches a ball, then clears everything.
    if (mouseX > width/40 && mouseY>height/40 && mouseX < 3*width/40 && mouseY<3*height/40){      // reset button -- screen dims are hard coded
    npennies = 0;
    naccreted = 0;
    npennies_t = 0;
    naccreted_t=0;
    ncoll=0;
    } 
    // Throws ten: the single ball just added is dropped, so the total grows by nine. The
    // npennies+9 check keeps all ten inside the arrays.
    if (mouseY < height/10 && mouseX > width/2-125-width/40 && mouseX < width/2 + width/40 && npennies + 9 <= maxpennies) {  // throw ten
      npennies = npennies-1;
      for (int i=npennies;i<npennies+10;i++) {
        // Up to 5 of random jitter on the radius, and a random angle.
        pennies[0][i] = abs(width/2-mouseX+random(5)) ;  // distance from center
        pennies[1][i] =TWO_PI*random(1);
        pennies[2][i] = random(1);
      }
      npennies = npennies +10;
      npennies_t = npennies_t + 9;
      sortPennies();
    }
  }

  // Updated after the launch check so the next frame sees whether the button is still held.
  if (mousePressed) {
    mouseHeld = true;
  }
  else {
    mouseHeld = false;
  }

  detectCollisions();

  lastTime = millis;
}

public void drawAccreta (int i) {
  translate(0,accreta[0][i],0);
  fill(accreta[1][i],1,.8f);
  noStroke();
  sphere (5);
}

public void drawPenny (int i) {
  translate(pennies[0][i]*cos(pennies[1][i]),
  myCurve(pennies[0][i]),
  pennies[0][i]*sin(pennies[1][i]));
  
  fill(pennies[2][i],1,.8f);
  noStroke();
  sphere(5);
}


public void drawPenny (int i, int radius) {            // draws the penny with the given sphere radius
  translate(pennies[0][i]*cos(pennies[1][i]),
  myCurve(pennies[0][i]),
  pennies[0][i]*sin(pennies[1][i]));
  
  fill(pennies[2][i],1,.8f);
  noStroke();
  sphere(radius);
}

/**
 * Bubble sort that swaps all three rows together, outermost first, so the innermost ball is always
 * last.
 */
public void sortPennies () {
  if (npennies<=0) return;

  // bubble sort by distance from center, outermost first
  int done = 1;
  while (done!=0) {
    done = 0;
    for (int i=0;i<npennies-1;i++) {
      if (pennies[0][i] < pennies[0][i+1]) {
        float tmpdist = pennies[0][i];
        pennies[0][i] = pennies[0][i+1];
        pennies[0][i+1] = tmpdist;
        float tmpangle = pennies[1][i];
        pennies[1][i] = pennies[1][i+1];
        pennies[1][i+1] = tmpangle;
        float tmphue = pennies[2][i];
        pennies[2][i] = pennies[2][i+1];
        pennies[2][i+1] = tmphue;
        done = 1;
      }       
    }
  }

  if (npennies <= 0) return;
  // Pops from the end while the last ball's radius is zero or less, storing its hue with a start
  // height of myCurve(0).
  do {
    if (pennies[0][npennies-1] <= 0) {            // any penny that hits the center......
      npennies--;

      accreta[0][naccreted] = myCurve (0);
      accreta[1][naccreted] = pennies[2][npennies];
      naccreted++;
      naccreted_t++;
      if (naccreted >= maxacc) naccreted = 100;
      println("accreted! to " + naccreted + " " + accreta[0][naccreted]);
    }
    else break;
  } 
  while (npennies>0);

  if (naccreted > 0) {
    // Index 0 is the oldest and lowest. Starting near 133 and sinking 0.5 a frame, it passes 500
    // after about 734 frames, and the rest shift down.
    while ((accreta[0][0]>500) && naccreted>0) {  // fell off bottom
      naccreted--;
      println("fell off bottom");
      for (int j=0;j<naccreted;j++) {
        accreta[0][j] = accreta[0][j+1];
        accreta[1][j] = accreta[1][j+1];
      }
    }
  }
}


/**
 * Joins radius r1 at y0 to r2 at y0+dy. sides+1 vertex pairs make the strip close on itself.
 */
public void drawCylinder (float r1, float r2, float dy, int sides, float y0, float theta0) {

  float theta = theta0;
  float dtheta = 2*PI/sides;

  beginShape(QUAD_STRIP);
  for (int k=0;k<sides+1;k++) {
    vertex(r1*cos(theta),y0,r1*sin(theta));
    vertex(r2*cos(theta),y0+dy,r2*sin(theta));
    theta = theta + dtheta;
  }
  endShape();
}

/**
 * Heights come from myCurve. theta carries on from one section into the next rather than
 * restarting at theta0.
 */
public void drawCylinder (float r1, float r2, float theta0) {

  float theta = theta0;
  int sides = nsides;
  float dtheta = 2*PI/sides;
  float y0 = myCurve(r1);
  float dy = myCurve(r2) - myCurve(r1);   

  // first for the cones:
  if (UseWireFrame){
    stroke(.4f,.4f,.4f);
    noFill();
  }
  if (IncludeCone) {
  beginShape(QUAD_STRIP);
  for (int k=0;k<sides+1;k++) {
    // k%3 cycles the grey through .4, .6 and .8.
    if (UseColor) fill(.4f+.2f*(k%3),.4f+.2f*(k%3),.4f+.2f*(k%3));     
    vertex(r1*cos(theta),y0,r1*sin(theta));
    vertex(r2*cos(theta),y0+dy,r2*sin(theta));
    theta = theta + dtheta;
  }
  endShape();
  }
    // now for the profile at the edge
  if (IncludeWalls) {
  beginShape(QUAD_STRIP);
  y0 = myCurve(r1);
  dy = myCurve(r2) - myCurve(r1);
  for (int k=0;k<sides+1;k++) {
    if (UseColor) fill(.4f+.2f*(k%3),.4f+.2f*(k%3),.4f+.2f*(k%3));
    // Vertical wall at the outer radius level[0].
    vertex(level[0]*cos(theta),y0,level[0]*sin(theta));
    vertex(level[0]*cos(theta),y0+dy,level[0]*sin(theta));
    theta = theta + dtheta;
  }
  endShape();
  }

  // fill in the top:
  if (IncludeFlats) {
  beginShape(QUAD_STRIP);
  y0 = myCurve(r1);
  dy = myCurve(r2) - myCurve(r1);
  for (int k=0;k<sides+1;k++) {
    if (UseColor) fill(.4f+.2f*(k%3),.4f+.2f*(k%3),.4f+.2f*(k%3));
    // Flat ring from r1 out to the rim at height y0.
    vertex(r1*cos(theta),y0,r1*sin(theta));
    vertex(level[0]*cos(theta),y0,level[0]*sin(theta));
    theta = theta + dtheta;
  }
 endShape();
  }
}

/**
 * Pairs i<j count as close when the angle gap times radius i is under 10 and their radii differ by
 * under 10.
 */
public void detectCollisions () {    // pushes pennies apart radially if within hardcoded bubble of other pennies
  for (int i=0;i<npennies-1;i++) {
    for (int j=i+1;j<npennies;j++) {
      if (j>npennies-1) continue;
      if (abs(pennies[1][i]-pennies[1][j])*pennies[0][i] < 10) {
        if ( abs(pennies[0][i]-pennies[0][j])<10 ) {
          pushMatrix();
          translate(pennies[0][i]*cos(pennies[1][i]),
          myCurve(pennies[0][i]),
          pennies[0][i]*sin(pennies[1][i]));
          fill(10,1,1);
          noStroke();
          sphere(5);
          popMatrix();

          ncoll++; 

          // The push is (2..7)/sqrt(1+25/r); at r=100 that is 1.79 to 6.26. Outer ball i moves out
          // and j moves in, which can take j to radius zero or below.
          float dr = (random(5)+2.0f)/sqrt(1.0f+pow(5/sqrt(pennies[0][i]), 2)); 
         
         pennies[0][i] += dr;
         pennies[0][j] -= dr;         
         

          pushMatrix();
          drawPenny(i,8);
          popMatrix();
          pushMatrix();
          drawPenny(j,8);
          popMatrix();
        }

      }
    }  
  }
  // Re-sorts after the radius changes, which also runs the accretion step.
  sortPennies ();
}



private final void initDefaults() {
  maxpennies = 150;
  maxacc = 150;
  naccreted = 0;
  ballsize = 5;

  nsides = 16;
  nlevels = 25;
  lastTime = 0;
  it = 0;
  npennies_t = 0;
  naccreted_t = 0;
  ncoll=0;

  IncludeCone = true;
  IncludeWalls = false;
  IncludeFlats = false;
  UseColor = false;
  UseLight = false;
  UseWireFrame = true;
  RotateFunnel = false;
}


static public void main(String[] args) {
    // Starts the sketch by its class name.
    PApplet.main(new String[] { "accretion_disk2" });
}

}
