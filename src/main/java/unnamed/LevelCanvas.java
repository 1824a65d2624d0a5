/*
 * Runs a side-scrolling coconut-throwing level on a full-screen FullCanvas. A background thread
 * steps a state machine through the level screen, story text, camera pan, power meter, throw,
 * roll, result, questions and endings, while keyPressed moves the waiting states on. All drawing
 * goes into an off-screen buffer through backGraphics, and paint copies that buffer to the screen.
 * Level geometry comes from loadLevel, position is kept in fixed point, and updatePhysics turns
 * slopes and ground friction into speed. Progress is shared through fields of the midlet and
 * stored in one record store record. The constructor starts the thread paused, loadResources must
 * run before any drawing, beginLevel loads a level, and startGame or resumeGame unpauses.
 */
package unnamed;

import com.lanredex.neopets.client.midp.NeopetsMIDlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The Runnable body is the game loop, so one object is the view, the key handler and the
 * simulation, and state is read and written from both the loop thread and the event thread.
 */
public class LevelCanvas
        extends FullCanvas
        implements Runnable {

  // physics tuning values; replaced by the midlet's values in the constructor
  public int slideAccel = 133;
  /**
   * dragSand, dragMud and dragWater are taken off the speed on every rolling frame over ground
   * types 1, 3 and 4 (see updatePhysics).
   */
  public int dragSand = 35;
  public int dragMud = 70;
  public int dragWater = 80;


  private NeopetsMIDlet midlet = null;
  private Image coconutImage = null;
  /**
   * Allocated one column (30 px) wider than the screen; paint clips to the screen, so only the
   * top-left screen-sized part is shown.
   */
  private Image backBuffer = null;
  private Image powerBarImage = null;
  private Image spareImage = null;
  private Image treeImage = null;
  private Image playerImage = null;
  private Image tilesImage = null;
  private Image groundImage = null;
  private Image lavaImage = null;
  /**
   * Null until loadResources runs and set back to null by releaseImages, so no draw method may run
   * between those two calls.
   */
  private Graphics backGraphics = null;

  private Thread gameThread = null;

  /**
   * Current state. The loop exits on 255, and 100 and 200 are also set and tested directly as bare
   * values besides the named constants.
   */
  private int state = 1;
  /**
   * Kept by changeState; the options screen redraws this state, and drawHud checks it so the
   * distance bar stays visible under the options screen.
   */
  private int previousState;
  private boolean pendingFlag = false;
  /**
   * While true the loop only sleeps in 150 ms steps; it starts true and is cleared by startGame
   * and resumeGame.
   */
  private boolean paused = false;
  /**
   * Set in the new-level step when the midlet's stage is already 15; it picks the ending text and
   * whether the ending ends after one page.
   */
  private boolean finalLevel = false;

  private final static int STATE_LEVEL_SCREEN = 1;
  private final static int STATE_PRE_LEVEL = 2;

  /**
   * One entry per coconut sprite frame: minY, maxY, then one pair of first and last visible x per
   * row from minY to maxY.
   */
  private byte[][] coconutMask = null;
  /**
   * Exactly three layer images, indexed by the values in parallaxTable.
   */
  private Image[] parallaxLayers = null;

  /**
   * One row per level, picked with levelNumber - 1. Column 0 is overwritten in loadResources with
   * the total pixel width of the row's strip; columns 1 onward are layer indices (0 to 2) drawn
   * left to right.
   */
  private short[][] parallaxTable = {
      {-1, 1, 2, 2, 1, 2, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1},
      {-1, 1, 0, 1, 2, 2, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1},
      {-1, 0, 2, 1, 1, 0, 1, 1, 2, 1, 1, 0, 1, 0, 1, 0, 0, 0, 1},
      {-1, 0, 0, 1, 1, 2, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1},
      {-1, 2, 1, 1, 0, 1, 1, 0, 0, 1, 1, 2, 0, 0, 1, 0, 0, 0, 1},
      {-1, 1, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 0, 0, 1},
      {-1, 0, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 0, 0, 1, 0, 0, 0, 1},
      {-1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 2, 2, 1, 0, 1, 0, 0, 0, 1},
      {-1, 1, 2, 1, 1, 0, 1, 1, 0, 1, 2, 2, 1, 0, 1, 0, 0, 0, 1},
      {-1, 0, 1, 0, 0, 1, 1, 2, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1},
      {-1, 2, 1, 1, 0, 1, 1, 2, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1},
      {-1, 0, 1, 2, 1, 2, 1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 1},
      {-1, 1, 1, 1, 2, 2, 1, 1, 1, 0, 1, 2, 2, 0, 1, 0, 0, 0, 1},
      {-1, 1, 2, 1, 1, 0, 1, 2, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1},
      {-1, 1, 0, 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1}
  };


  private final static int STATE_PANNING = 3;
  private final static int STATE_SET_UP_THROW = 4;
  private final static int STATE_POWER_READY = 5;
  private final static int STATE_POWER_METER = 6;
  private final static int STATE_LAUNCH = 7;
  private final static int STATE_THROWING = 8;
  private final static int STATE_ROLLING = 9;
  private final static int STATE_POST_LEVEL = 10;
  private final static int STATE_CODE_QUESTION = 11;
  public final static int STATE_CODE = 12;
  public final static int STATE_RETRY_QUESTION = 13;
  public final static int STATE_NEW_LEVEL = 14;
  private final static int STATE_OPTIONS = 15;
  private final static int STATE_FINAL = 16;
  private final static int STATE_FINAL2 = 17;
  private final static int STATE_FINAL3 = 18;
  private final static int STATE_LOADING_RANKED = 19;


  /**
   * Six arrays from loadLevel: [0] column heights in 15 px steps, [1] ground type per column (one
   * fewer than heights), [2] the start and end target columns, [4] tree positions in half-column
   * units.
   */
  private byte[][] levelData = null;
  /**
   * One-based; levelNumber - 1 indexes parallaxTable rows and the midlet's score table.
   */
  private byte levelNumber = 1;
  private byte petIndex = 0;

  /**
   * Left edge of the coconut in world pixels, taken from scrollFixed >> 9. The camera follows once
   * this passes centerX.
   */
  private int scrollX = 0;
  private int coconutY = 0;
  /**
   * Game action of the key held down, or -1 after keyReleased matches it.
   */
  private int lastKeyAction = -1;
  /**
   * Row in the player sprite sheet, where each row is a 40 px frame (see drawFrame).
   */
  private int playerFrame = 0;
  /**
   * Kept within 0 to 7 by updateCoconutMotion; it picks both the mask entry and the 20 px row of
   * the coconut sheet.
   */
  private int coconutFrame = 0;
  /**
   * Frames left before the next coconut sprite step. The sign gives the turning direction, and 0
   * means a new delay is chosen.
   */
  private int rollDelay = 0;


  // scrollX in fixed point with 9 fractional bits
  private int scrollFixed = 0;
  /**
   * Added to scrollFixed each frame, so 512 is one pixel per frame; 7500 is about 14.6 px per
   * frame.
   */
  private int velocity = 0;
  /**
   * Speed after the previous physics step, compared with the new speed to catch a change of sign
   * on flat ground.
   */
  private int lastVelocity = 0;

  /**
   * Swept between about 1000 and 10000 by the meter state; at launch it becomes the starting
   * velocity.
   */
  private int powerLevel = 0;
  private boolean powerRising = true;
  /**
   * Direction of the camera pan; it turns false once the pan reverses at the far end.
   */
  private boolean movingForward = true;

  /**
   * Which answer the Yes/No prompts have selected; FIRE acts on it.
   */
  private boolean menuYes = true;

  /**
   * When true, a rolling frame skips motion and drawing and only ends the roll once velocity is
   * zero.
   */
  private boolean inAir;

  /**
   * World width of a terrain column, which matches the tile width cut from the tile sheet.
   */
  private final static int COLUMN_WIDTH = 30;

  private long frameStart = 0;
  private long frameEnd = 0;
  private long lastPowerTime = 0;
  private long powerTime = 0;

  /**
   * Milliseconds the current frame's work took; it is taken off the frame period before sleeping,
   * to keep a steady rate.
   */
  private int frameTime = 0;
  private int centerX;
  /**
   * Added to scrollX to get the coconut's centre, which is used for the column lookup, distance
   * and scoring.
   */
  private int coconutHalfWidth;

  /**
   * Enough columns to cover partial columns at both edges; a 176 px wide screen gives 176 / 30 =
   * 5, plus 2 = 7.
   */
  private int visibleColumns;

  private int screenWidth;
  private int screenHeight;


  /**
   * From levelData[2]. Stopping between startColumn and endColumn gives medal 2; stopping past
   * endColumn but before the last column gives medal 1.
   */
  private int startColumn;
  private int endColumn;
  /**
   * Result of the last roll: 1 far zone, 2 near zone, 3 short of the zone, 4 off the end.
   */
  private byte medal;

  /**
   * Pixels from the coconut centre to the left edge of the last column, never below 0.
   */
  private short distanceToGo;

  /**
   * Counts 5 down to 0 while rolling; the top bar is refreshed only on frames where it is 0.
   */
  private byte blinkCounter;
  /**
   * Frames left before the idle player animation toggles between frames 0 and 5.
   */
  private byte countdown;

  /**
   * Only set above 0 in ranked mode: 0 to 499 in the near zone and 500 to 999 in the far zone.
   */
  private int score;
  private boolean rankedMode;

  /**
   * Question text kept so UP and DOWN can rebuild the prompt with the selection on the other
   * answer.
   */
  private String pendingMessage;


  /**
   * Reads the screen size, loads saved progress and the physics values into the midlet and this
   * object, allocates the back buffer, then starts the loop thread already paused, so nothing
   * moves until startGame or resumeGame.
   */
  public LevelCanvas(NeopetsMIDlet parent) {
    midlet = parent;

    pendingMessage = "";

    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth >> 1;
    // The extra two columns cover the part-columns that can show at the left and right edges while
    // scrolling.
    visibleColumns = (screenWidth / COLUMN_WIDTH) + 2;
    loadProgress();
    slideAccel = midlet.loadPhysicsValue(0);
    dragSand = midlet.loadPhysicsValue(1);
    dragMud = midlet.loadPhysicsValue(2);
    dragWater = midlet.loadPhysicsValue(3);
    // The buffer is one column wider than the screen; backGraphics is only taken from it later, in
    // loadResources.
    backBuffer = Image.createImage(getWidth() + COLUMN_WIDTH, getHeight());
    paused = true;
    gameThread = new Thread(this);
    gameThread.start();
  }


  /**
   * Loads all images except the player sprite, takes the buffer's Graphics, and fills in the
   * parallax widths. If any load throws, the error is printed and the images after it stay null;
   * the draw methods check for null.
   */
  public void loadResources() {

    try {
      tilesImage = Image.createImage("/tiles/tiles.png");
      groundImage = Image.createImage("/tiles/ground.png");
      backGraphics = backBuffer.getGraphics();

      // A saved stage above 14 switches to the second coconut sprite and its matching mask.
      if (midlet.stage > 14) {
        coconutMask = loadMask("coconut2.msk");
        coconutImage = Image.createImage("/coconut2.png");
      }
      else {
        coconutImage = Image.createImage("/coconut.png");
        coconutMask = loadMask("coconut.msk");
      }
      coconutHalfWidth = coconutImage.getWidth() >> 1;
      lavaImage = Image.createImage("/lava1.png");
      powerBarImage = Image.createImage("/powerbar.png");
      treeImage = Image.createImage("/tree50.png");

      parallaxLayers = new Image[3];
      parallaxLayers[0] = Image.createImage("/tiles/para1.png");
      parallaxLayers[1] = Image.createImage("/tiles/para2.png");
      parallaxLayers[2] = Image.createImage("/tiles/para3.png");


      // Column 0 is cleared first so that calling loadResources again does not add the widths on
      // top of the old sums.
      for (int i = 0; i < parallaxTable.length; i++) {
        parallaxTable[i][0] = 0;
      }

      // Sums the widths of each row's layers into column 0, which drawParallax uses to set how
      // fast the strip scrolls.
      for (int i = 0; i < parallaxTable.length; i++) {
        for (int j = 1; j < parallaxTable[i].length; j++) {

          if (parallaxLayers != null) {
            parallaxTable[i][0] += parallaxLayers[parallaxTable[i][j]].getWidth();
          }
        }
      }
    }
    catch (Exception e) {

      System.out.println("Error: " + e);
    }
  }


  /**
   * Drops image references so they can be collected. loadResources must run again before drawing,
   * and resumeGame or beginLevel reload the player sprite.
   */
  public void releaseImages() {

    backGraphics = null;
    coconutImage = null;
    powerBarImage = null;
    treeImage = null;
    playerImage = null;
    tilesImage = null;
    groundImage = null;
    lavaImage = null;

    if (parallaxLayers != null) {
      for (int i = 0; i < parallaxLayers.length; i++) {
        parallaxLayers[i] = null;
      }
    }

    parallaxLayers = null;
  }


  public void drawCurrentState() {

    drawState(state);
  }


  /**
   * Each state redraws only the layers it needs into the back buffer. States such as POWER_READY
   * skip the sky and terrain and draw on top of the frame already in the buffer.
   */
  public void drawState(int currentState) {

    if (currentState == STATE_LEVEL_SCREEN) {
      drawHud(backGraphics);
    }
    else if (currentState == STATE_PRE_LEVEL) {
      drawHud(backGraphics);
      drawSky(backGraphics);
      drawTerrain(backGraphics);
    }
    else if (currentState == STATE_PANNING) {
      drawHud(backGraphics);
      drawSky(backGraphics);
      drawTerrain(backGraphics);
      drawPlayer(backGraphics);
    }
    else if (currentState == STATE_SET_UP_THROW) {
      drawHud(backGraphics);
      drawSky(backGraphics);
      drawTerrain(backGraphics);
      drawPlayer(backGraphics);
      drawCoconut(backGraphics);
      drawPowerMeter(backGraphics);
    }
    else if (currentState == STATE_POWER_READY) {
      drawPowerMeter(backGraphics);
      drawPlayer(backGraphics);
      drawCoconut(backGraphics);
    }
    else if (currentState == STATE_POWER_METER) {
      // The parallax strip is drawn from y 14, which covers the bar area, so the old indicator is
      // painted over before the meter and the new indicator are drawn.
      drawParallax(backGraphics);
      drawPowerMeter(backGraphics);
      drawPowerIndicator(backGraphics);
      drawPlayer(backGraphics);
      drawCoconut(backGraphics);
    }
    else if (currentState == STATE_LAUNCH) {
      drawHud(backGraphics);
    }
    else if (currentState == STATE_THROWING) {
      drawSky(backGraphics);
      drawTerrain(backGraphics);
      drawPlayer(backGraphics);
      drawCoconut(backGraphics);
    }
    else if (currentState == STATE_ROLLING) {

      drawSky(backGraphics);
      drawTerrain(backGraphics);
      drawPlayer(backGraphics);
      drawCoconut(backGraphics);
      drawLava(backGraphics);


      // The top 14 px are outside what the sky and parallax repaint, so the bar keeps its last
      // contents; it is refreshed one rolling frame in six.
      if (blinkCounter == 0) {
        drawHud(backGraphics);
      }
    }
    else if (currentState == STATE_POST_LEVEL ||
        currentState == STATE_CODE_QUESTION ||
        currentState == STATE_FINAL2 ||
        currentState == STATE_FINAL3 ||
        currentState == STATE_FINAL ||
        currentState == STATE_CODE ||
        currentState == STATE_RETRY_QUESTION

        ) {
      drawHud(backGraphics);
      drawSky(backGraphics);
      drawTerrain(backGraphics);
      drawPlayer(backGraphics);
      drawCoconut(backGraphics);
      drawLava(backGraphics);
    }
    else if (currentState == STATE_LOADING_RANKED) {
      drawHud(backGraphics);
      drawSky(backGraphics);
      drawTerrain(backGraphics);
    }
    else if (currentState == 200) {
      backGraphics.setColor(0x00000000);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    else if (currentState == STATE_OPTIONS) {
      // draw the screen of the state the options were opened from
      state = previousState;

      // Recursion with state swapped to previousState draws the screen beneath the options; state
      // is restored right after.
      drawCurrentState();
      state = STATE_OPTIONS;
    }
  }


  /**
   * The clip limits the copy to the screen, so the extra column in the buffer is not shown.
   */
  public void paint(Graphics g) {

    g.setClip(0, 0, screenWidth, screenHeight);
    if (backBuffer != null) g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
  }


  /**
   * The label and bar are always drawn into backGraphics. The Graphics argument is used only for
   * the bar image.
   */
  private void drawPowerMeter(Graphics g) {

    midlet.renderTextAt(backGraphics, "Power", 3, 3, false);
    if (powerBarImage != null) g.drawImage(powerBarImage, 3, 17, Graphics.LEFT | Graphics.TOP);
  }


  /**
   * Maps the clamped power onto the bar. For a 63 px bar and power 5500: 3 + (4500 * 60) / 9000 =
   * 33.
   */
  private void drawPowerIndicator(Graphics g) {
    if (powerBarImage == null) {
      return;
    }

    int curVal = powerLevel;

    if (curVal < 1000) {
      curVal = 1000;
    }
    else if (curVal > 10000) {
      curVal = 10000;
    }

    curVal = 3 + (((curVal - 1000) * (powerBarImage.getWidth() - 3)) / 9000);
    midlet.renderTextAt(g, "I", curVal, 17, false);
  }


  /**
   * Once the camera follows the coconut, shiftX moves the player left by the same amount, so it
   * slides off the screen.
   */
  private void drawPlayer(Graphics g) {
    int shiftX = 0;

    if (scrollX > centerX) {
      shiftX = -(scrollX - centerX);
    }

    if (playerImage != null) {
      // playerFrame selects the 40 px sprite row. The player stands one 15 px step above the first
      // column's height, less 25 px.
      drawFrame(backGraphics, playerImage, playerFrame, shiftX, screenHeight - ((levelData[0][0] + 1) * 15) - 25);
    }
  }


  /**
   * The coconut's screen x equals scrollX until it reaches centerX, then stays at the centre while
   * the world scrolls under it.
   */
  private void drawCoconut(Graphics g) {

    if (coconutImage != null) {
      int x = scrollX;

      if (scrollX > centerX) {
        x = centerX;
      }

      drawMaskedCoconut(g, x, coconutY, coconutImage, coconutMask[coconutFrame], coconutFrame, 20);
    }
  }


  /**
   * index is the leftmost visible column. The lava is drawn only near the level's end: once within
   * 7 columns of the last for the first image, and within 5 columns for the second.
   */
  private void drawLava(Graphics g) {

    int index = (scrollX - centerX) / COLUMN_WIDTH;

    int shiftX = 0;

    if (scrollX > centerX) {
      shiftX = -(scrollX - centerX);
    }

    shiftX += (index * COLUMN_WIDTH);


    if (lavaImage != null) {
      if (index > levelData[0].length - 8) {
        // shiftX is the screen x of column index, so adding (length - 1 - index) columns puts the
        // first lava at the last column; the second sits 3 columns further right.
        g.drawImage(lavaImage, shiftX + (levelData[0].length - 1 - index) * COLUMN_WIDTH,
            screenHeight, Graphics.LEFT | Graphics.BOTTOM);
      }
      if (index > levelData[0].length - 6) {
        g.drawImage(lavaImage, shiftX + (levelData[0].length - 1 - index + 3) * COLUMN_WIDTH,
            screenHeight, Graphics.LEFT | Graphics.BOTTOM);
      }
    }
  }


  /**
   * Draws the visible columns as tiles chosen by comparing each height with the next, then the
   * trees, then the target bar along the bottom of the screen.
   */
  private void drawTerrain(Graphics g) {
    int tileWidth = COLUMN_WIDTH;
    int tileHeight = 30;
    int offset = 0;
    int idx = 0;

    // Leftmost column on screen; it is negative before the camera moves, hence the clamp.
    int startIndex = (scrollX - centerX) / COLUMN_WIDTH;

    if (startIndex < 0) {
      startIndex = 0;
    }

    int endIndex = startIndex + visibleColumns;

    // The end index stops one short of the last height, so the loop's i + 1 lookup stays in range.
    if (endIndex > (levelData[0].length - 1)) {
      endIndex = levelData[0].length - 1;
    }

    if (scrollX > centerX) {
      offset = -(scrollX - centerX);
    }

    // offset becomes the screen x of column startIndex; startPos keeps it for the trees and bars
    // below.
    offset += (startIndex * COLUMN_WIDTH);
    int startPos = offset;

    if (tilesImage != null && groundImage != null) {
      for (int i = startIndex; i < endIndex; i++) {
        // Heights are in 15 px steps measured up from the bottom of the screen.
        int tileY = screenHeight - (levelData[0][i] * 15);

        // x offset in the tile sheet: one group of rising, flat and falling tiles per ground type
        idx = levelData[1][i];

        // Ground types 1, 3 and 4 map to sheet groups 0, 1 and 2, where each group is three 30 px
        // tiles wide.
        if (idx == 1) {
          idx = 0;
        }
        else if (idx == 3) {
          idx = 1;
        }
        else if (idx == 4) {
          idx = 2;
        }

        // Flat uses the middle tile, rising the first tile drawn 15 px higher, falling the third.
        // For type 3 rising, idx = 1 * 90 = 90, so sheet x 90 to 119 shows.
        if (levelData[0][i] == levelData[0][i + 1]) {
          idx = (idx * (tileWidth * 3)) + tileWidth;
        }
        else if (levelData[0][i] < levelData[0][i + 1]) {
          idx *= (tileWidth * 3);
          tileY -= 15;
        }
        else if (levelData[0][i] > levelData[0][i + 1]) {
          idx = (idx * (tileWidth * 3)) + (tileWidth * 2);
        }

        // The clip keeps only the on-screen part of the column. A column half off the left edge
        // (offset -10) is clipped to 20 px from x 0.
        if (offset < 0) {
          g.setClip(0, tileY, tileWidth + offset, screenHeight - tileY);
        }
        else if (offset + tileWidth > screenWidth) {
          g.setClip(offset, tileY, screenWidth - offset, screenHeight - tileY);
        }
        else {
          g.setClip(offset, tileY, tileWidth, screenHeight - tileY);
        }
        g.drawImage(tilesImage, offset - idx, tileY, Graphics.LEFT | Graphics.TOP);
        // The ground image fills in below the 30 px surface tile.
        g.drawImage(groundImage, offset, tileY + tileHeight, Graphics.LEFT | Graphics.TOP);
        offset += tileWidth;
      }
    }
    // The clip is reset before the trees, which are drawn without clipping.
    g.setClip(0, 0, screenWidth, screenHeight);

    // Tree positions are half columns (15 px), and each tree stands on the height of column pos >>
    // 1. Position 7 sits 105 px into the level, on column 3.
    for (int i = 0; i < levelData[4].length; i++) {
      if (treeImage != null) {
        g.drawImage(treeImage, startPos + ((levelData[4][i] - (startIndex * 2)) * 15),
            screenHeight - (levelData[0][levelData[4][i] >> 1] * 15) - 1, Graphics.LEFT | Graphics.BOTTOM);
      }
    }

    // A yellow band from startColumn to endColumn, a green band from endColumn to the end, and a
    // black outline around both, 6 px above the bottom.
    g.setColor(0xffff00);
    g.fillRect(startPos + ((startColumn - startIndex) * COLUMN_WIDTH), screenHeight - 6,
        (endColumn - startColumn) * COLUMN_WIDTH, 4);


    g.setColor(0x00ff00);
    g.fillRect(startPos + ((endColumn - startIndex) * COLUMN_WIDTH), screenHeight - 6,
        ((levelData[1].length - endColumn) * COLUMN_WIDTH) - 1, 4);

    g.setColor(0x000000);
    g.drawRect(startPos + ((startColumn - startIndex) * COLUMN_WIDTH), screenHeight - 6,
        ((levelData[1].length - startColumn) * COLUMN_WIDTH) - 1, 4);
  }


  /**
   * The fill starts at y 30, leaving the top bar and the upper part of the parallax strip to their
   * own drawing.
   */
  private void drawSky(Graphics g) {

    g.setColor(0x3355dd);
    g.fillRect(0, 30, screenWidth, screenHeight);
    drawParallax(g);
  }


  /**
   * Over the whole level the strip scrolls a quarter of its width. With a 1000 px strip and a 600
   * px level moved 300 px: offset = -300 * 250 / 600 = -125.
   */
  private void drawParallax(Graphics g) {

    int offset = 0;

    if (parallaxLayers != null) {

      if (scrollX > centerX) {
        offset = -((scrollX - centerX) * (parallaxTable[levelNumber - 1][0] >> 2) / (levelData[0].length * COLUMN_WIDTH));
      }

      for (int i = 1; i < parallaxTable[levelNumber - 1].length; i++) {

        // Layers fully off screen are skipped, but their width is still added so the layers after
        // them stay in place.
        if (offset + parallaxLayers[parallaxTable[levelNumber - 1][i]].getWidth() >= 0 && offset <= screenWidth) {
          g.drawImage(parallaxLayers[parallaxTable[levelNumber - 1][i]], offset, 14, Graphics.LEFT | Graphics.TOP);
        }

        offset += parallaxLayers[parallaxTable[levelNumber - 1][i]].getWidth();
      }
    }
  }


  /**
   * The distance and pet name are shown only while rolling or on the result screen, or when those
   * were the previous state. The digit count moves the number left so it stays right-aligned.
   */
  private void drawHud(Graphics g) {

    g.setColor(0x332200);
    g.fillRect(0, 0, screenWidth, 14);

    if (state == STATE_ROLLING || state == STATE_POST_LEVEL ||
        previousState == STATE_ROLLING || previousState == STATE_POST_LEVEL
        ) {
      midlet.renderTextAt(g, "ToGo:", screenWidth - 58, 3, false);

      if (distanceToGo > 99) {
        midlet.renderTextAt(g, "" + distanceToGo, screenWidth - 26, 3, false);
      }
      else if (distanceToGo > 9) {
        midlet.renderTextAt(g, "" + distanceToGo, screenWidth - 19, 3, false);
      }
      else {
        midlet.renderTextAt(g, "" + distanceToGo, screenWidth - 12, 3, false);
      }
      midlet.renderTextAt(g, midlet.petNames[petIndex], 2, 3, false);
    }
  }


  /**
   * Key 5 counts as FIRE. The soft key with code -6 asks the midlet to pause in every state except
   * 100, then the key is also passed to the current state's handling.
   */
  public void keyPressed(int keyCode) {
    int gameAction = getGameAction(keyCode);

    if (keyCode == Canvas.KEY_NUM5) {
      gameAction = Canvas.FIRE;
    }

    lastKeyAction = gameAction;

    if ((keyCode == -6 && state != 100)) {
      midlet.pauseGame();
    }


    if (state == STATE_PRE_LEVEL) {
      if (gameAction == Canvas.UP) {
        midlet.textRenderer.scrollUp();
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.DOWN) {
        midlet.textRenderer.scrollDown();
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.FIRE) {
        changeState(STATE_PANNING);
        drawCurrentState();
        repaint();
      }
    }
    else if (state == STATE_POWER_READY) {
      // The meter always starts from its low end.
      if (gameAction == Canvas.FIRE) {
        powerLevel = 1000;
        changeState(STATE_POWER_METER);
      }
    }
    else if (state == STATE_POWER_METER) {
      if (gameAction == Canvas.FIRE) {
        changeState(STATE_LAUNCH);
        // The launch speed is the meter's value at the moment of the press.
        velocity = powerLevel;
      }
    }
    else if (state == STATE_PANNING) {
      if (gameAction == Canvas.FIRE) {
        changeState(STATE_SET_UP_THROW);
      }
    }
    else if (state == STATE_RETRY_QUESTION) {
      // The two prompt strings differ only in where the selection marker pair sits, which marks
      // Yes or No for the midlet's renderer.
      if (gameAction == Canvas.UP) {
        menuYes = true;
        drawCurrentState();

        if (rankedMode) {
          midlet.setMessage("Play again?~_Yes^~No");
        }
        else {
          midlet.setMessage("Try again?~_Yes^~No");
        }
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.DOWN) {
        menuYes = false;
        drawCurrentState();

        if (rankedMode) {
          midlet.setMessage("Play again?~Yes~_No^");
        }
        else {
          midlet.setMessage("Try again?~Yes~_No^");
        }
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.FIRE) {

        // Yes replays the same level from the throw set-up without panning again; No blacks out
        // the buffer, pauses the loop and leaves to the level select (ranked) or main menu.
        if (menuYes) {
          midlet.playSoundEffect(0, true);
          changeState(STATE_SET_UP_THROW);
        }
        else {
          state = 100;
          backGraphics.setColor(0x00000000);
          backGraphics.fillRect(0, 0, screenWidth, screenHeight);
          paused = true;

          if (rankedMode) {
            midlet.returnToLevelSelect();
          }
          else {
            midlet.returnToMainMenu();
          }
        }
      }
    }
    else if (state == STATE_CODE_QUESTION) {
      // Same Yes/No handling, rebuilt from pendingMessage; Yes hands over to the midlet's username
      // input.
      if (gameAction == Canvas.UP) {
        menuYes = true;
        drawCurrentState();
        midlet.setMessage(pendingMessage + "~_Yes^~No");
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.DOWN) {
        menuYes = false;
        drawCurrentState();
        midlet.setMessage(pendingMessage + "~Yes~_No^");
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.FIRE) {

        if (menuYes) {

          midlet.showUsernameInput();
        }
        else {

          if (rankedMode) {
            changeState(STATE_RETRY_QUESTION);
          }
          else {
            changeState(STATE_NEW_LEVEL);
          }
        }
      }
    }
    else if (state == STATE_FINAL) {
      if (gameAction == Canvas.UP) {
        midlet.textRenderer.scrollUp();
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.DOWN) {
        midlet.textRenderer.scrollDown();
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.FIRE) {
        drawCurrentState();

        if (finalLevel) {
          midlet.level = 0;
          midlet.returnToMainMenu();
        }
        else {
          midlet.setMessage(midlet.loadStoryEndText(2));
          midlet.renderText(backGraphics);
          repaint();
          changeState(STATE_FINAL2);
        }
      }
    }
    else if (state == STATE_FINAL2) {
      if (gameAction == Canvas.UP) {
        midlet.textRenderer.scrollUp();
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.DOWN) {
        midlet.textRenderer.scrollDown();
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.FIRE) {
        drawCurrentState();
        midlet.setMessage(midlet.loadStoryEndText(3));
        midlet.renderText(backGraphics);
        repaint();
        changeState(STATE_FINAL3);
      }
    }
    else if (state == STATE_FINAL3) {
      if (gameAction == Canvas.UP) {
        midlet.textRenderer.scrollUp();
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.DOWN) {
        midlet.textRenderer.scrollDown();
        midlet.renderText(backGraphics);
        repaint();
      }
      else if (gameAction == Canvas.FIRE) {
        midlet.level = 0;
        midlet.returnToMainMenu();
      }
    }
    else if (state == STATE_CODE && gameAction == Canvas.FIRE) {
      if (rankedMode) {
        changeState(STATE_RETRY_QUESTION);
      }
      else {
        changeState(STATE_NEW_LEVEL);
      }
    }
  }


  /**
   * Clears lastKeyAction only when the released key maps to the action last pressed.
   */
  public void keyReleased(int keyCode) {

    int gameAction = getGameAction(keyCode);

    if (lastKeyAction == gameAction) {
      lastKeyAction = -1;
    }
  }


  /**
   * Only stops the loop; unlike pauseGame it shows no menu.
   */
  public void onPause() {
    paused = true;
  }


  /**
   * Each pass handles one frame of the current state and loops. Waiting states sleep 150 ms and
   * let keyPressed change state. The thread ends once state is 255.
   */
  public void run() {


    while (state != 255) {

      if (paused) {
        try {
          Thread.sleep(150);
        }
        catch (Exception e) {
        }
        continue;
      }

      switch (state) {
        // Resets position and speed for a new attempt. Ranked play skips the story text and starts
        // the pan at once.
        case STATE_LEVEL_SCREEN: {
          scrollX = centerX;
          scrollFixed = scrollX << 9;
          velocity = 0;
          lastVelocity = 0;
          movingForward = true;
          midlet.playSoundEffect(0, true);

          if (rankedMode) {
            changeState(STATE_PANNING);
            drawCurrentState();
            repaint();
          }
          else {


            changeState(STATE_PRE_LEVEL);
          }
          continue;
        }


        case STATE_PRE_LEVEL: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }

        // Pans the camera: forward, gaining 500 per 150 ms frame up to 7500 until four columns
        // before the end, then braking by 850. After a 750 ms hold it pans back, slowing near the
        // start, and stops at 0.
        case STATE_PANNING: {
          frameStart = System.currentTimeMillis();
          scrollFixed += velocity;
          scrollX = scrollFixed >> 9;


          if (movingForward) {
            if (velocity < 7500 && scrollX <= (levelData[0].length - 4) * COLUMN_WIDTH) {
              velocity += 500;
            }
            if (scrollX > (levelData[0].length - 4) * COLUMN_WIDTH) {
              velocity -= 850;
            }
          }
          else {
            if (velocity > -7500 && scrollX >= 150) {
              velocity -= 850;
            }
            if (scrollX < 180) {
              velocity += 600;
            }


            // Once the return pan's speed turns positive the position is forced to 0, which the
            // check below reads as the end of the pan.
            if (velocity > 0) {
              scrollFixed = 0;
            }
          }
          drawCurrentState();
          repaint();
          frameEnd = System.currentTimeMillis();
          frameTime = (int) (frameEnd - frameStart);


          if (frameTime < 150) {
            try {
              Thread.sleep(150 - frameTime);
            }
            catch (Exception e) {
            }
          }


          // The first frame with negative speed flips the direction and holds the view at the far
          // end for 750 ms.
          if (velocity < 0 && movingForward) {
            movingForward = false;
            try {
              Thread.sleep(750);
            }
            catch (Exception e) {
            }
          }

          if (scrollFixed == 0 && !movingForward) {
            changeState(STATE_SET_UP_THROW);
          }

          continue;
        }

        // Puts the coconut at x 35 on top of the first column and resets speed before the meter
        // can start.
        case STATE_SET_UP_THROW: {
          velocity = 0;
          lastVelocity = 0;
          scrollX = 35;
          scrollFixed = scrollX << 9;
          coconutY = getHeight() - ((levelData[0][0] + 1) * 15) - 3;
          inAir = false;
          drawCurrentState();
          repaint();

          countdown = 5;
          changeState(STATE_POWER_READY);
          continue;
        }


        // Idle loop at 100 ms per frame; the player toggles between frames 0 and 5 every 5 frames,
        // that is every half second.
        case STATE_POWER_READY: {

          frameStart = System.currentTimeMillis();

          drawCurrentState();
          repaint();

          countdown--;
          if (countdown == 0) {
            if (playerFrame == 5) {
              playerFrame = 0;
            }
            else {
              playerFrame = 5;
            }

            countdown = 5;
          }
          frameEnd = System.currentTimeMillis();
          frameTime = (int) (frameEnd - frameStart);


          if (frameTime < 100) {
            try {
              Thread.sleep(100 - frameTime);
            }
            catch (Exception e) {
            }
          }
          continue;
        }

        // Power moves by 4 per elapsed millisecond, so a 100 ms frame adds 400 and a full sweep
        // from 1000 to 10000 takes about 2.25 s.
        case STATE_POWER_METER: {
          lastPowerTime = powerTime;
          powerTime = System.currentTimeMillis();

          // A gap over one second, such as the first frame or after a pause, counts as no time
          // passing.
          if (powerTime - lastPowerTime > 1000) {
            lastPowerTime = powerTime;
          }

          if (state != STATE_OPTIONS) {
            if (powerRising) {
              powerLevel += ((powerTime - lastPowerTime << 2));
            }
            else {
              powerLevel -= ((powerTime - lastPowerTime << 2));
            }
          }

          // The direction flips only after a bound is passed, so the value can overshoot by one
          // frame's step.
          if (powerLevel > 10000) {
            powerRising = false;
          }
          if (powerLevel < 1000) {
            powerRising = true;
          }

          countdown--;
          frameTime = 0;
          if (countdown == 0) {

            if (playerFrame == 5) {
              playerFrame = 0;
            }
            else {
              playerFrame = 5;
            }

            countdown = 5;
          }
          frameStart = System.currentTimeMillis();
          drawCurrentState();
          repaint();
          frameEnd = System.currentTimeMillis();
          frameTime = (int) (frameEnd - frameStart);

          if (frameTime < 100) {
            try {
              Thread.sleep(100 - frameTime);
            }
            catch (Exception e) {
            }
          }
          continue;
        }


        // Lasts one frame: draws the launch pose, plays sound 1 and starts the throw animation.
        case STATE_LAUNCH: {
          playerFrame = 0;
          drawCurrentState();
          repaint();
          changeState(STATE_THROWING);
          midlet.playSoundEffect(1, true);

          continue;
        }


        // Advances the player sprite one frame per 125 ms; on reaching frame 3 the roll begins
        // with a short vibration.
        case STATE_THROWING: {
          frameStart = System.currentTimeMillis();
          playerFrame++;

          drawCurrentState();
          repaint();
          frameEnd = System.currentTimeMillis();
          frameTime = (int) (frameEnd - frameStart);
          try {
            Thread.sleep(125 - frameTime);
          }
          catch (Exception e) {
          }

          if (playerFrame == 3) {
            rollDelay = 0;
            blinkCounter = 0;
            changeState(STATE_ROLLING);
            midlet.vibrate(100);
          }
          continue;
        }


        // updatePhysics sets the position and height first, then updateCoconutMotion adds the
        // turning and bob, and the player follows through frames 3, 4, 0. The roll ends once
        // velocity reaches zero.
        case STATE_ROLLING: {
          frameStart = System.currentTimeMillis();

          updatePhysics();

          if (!inAir) {
            updateCoconutMotion();

            if (playerFrame == 3) {
              playerFrame = 4;
            }
            else if (playerFrame == 4) {
              playerFrame = 0;
            }

            drawCurrentState();
            repaint();

            blinkCounter--;

            if (blinkCounter < 0) {
              blinkCounter = 5;
            }

            if (velocity == 0) {
              changeState(STATE_POST_LEVEL);
            }
            frameEnd = System.currentTimeMillis();
            frameTime = (int) (frameEnd - frameStart);

            if (frameTime < 150) {
              try {
                Thread.sleep(150 - frameTime);
              }
              catch (Exception e) {
              }
            }
          }
          else {


            if (velocity == 0) {
              changeState(STATE_POST_LEVEL);
            }
          }
          continue;
        }


        // Judges where the coconut centre stopped: short of startColumn gives medal 3, the near
        // zone medal 2, the far zone medal 1, and beyond the last column medal 4.
        case STATE_POST_LEVEL: {
          midlet.stopAllSounds();
          try {
            Thread.sleep(100);
          }
          catch (Exception e) {
          }
          blinkCounter = 0;
          score = 0;
          drawCurrentState();

          if (scrollX + coconutHalfWidth < startColumn * COLUMN_WIDTH) {
            midlet.playSoundEffect(2, false);
            medal = 3;
            midlet.setMessage(midlet.loadResultText(0));
            midlet.renderText(backGraphics);
          }
          else if (scrollX + coconutHalfWidth < endColumn * COLUMN_WIDTH) {
            midlet.playSoundEffect(3, false);
            medal = 2;

            if (rankedMode) {
              // Near-zone score runs 0 to 499. With columns 10 to 14 and the centre at 360: (360 -
              // 300) * 500 / 120 = 250.
              score = ((scrollX + coconutHalfWidth - (startColumn * COLUMN_WIDTH)) *
                  500) / ((endColumn * COLUMN_WIDTH) - (startColumn * COLUMN_WIDTH));

              midlet.setMessage(midlet.loadResultText(1) + "~Score: " + score);
            }
            else {
              midlet.setMessage(midlet.loadResultText(1));
            }
            midlet.renderText(backGraphics);
          }
          else if (scrollX + coconutHalfWidth < (levelData[0].length - 1) * COLUMN_WIDTH) {
            midlet.playSoundEffect(4, false);
            medal = 1;


            if (rankedMode) {
              // Far-zone score runs 500 to 999 over the span from endColumn to the last column.
              score = 500 + ((scrollX + coconutHalfWidth - (endColumn * COLUMN_WIDTH)) * 500) / ((
                  (levelData[0].length - 1 - endColumn) * COLUMN_WIDTH));


              midlet.setMessage(midlet.loadResultText(2) + "~Score: " + score);
            }
            else {
              midlet.setMessage(midlet.loadResultText(2));
            }
            midlet.renderText(backGraphics);
          }
          else {
            midlet.vibrate(500);
            midlet.playSoundEffect(5, false);
            medal = 4;
            midlet.setMessage(midlet.loadResultText(3));
            midlet.renderText(backGraphics);
          }
          repaint();

          // Keeps the best score per level and saves at once. Outside ranked play score is 0 here,
          // so this never triggers.
          if (score > midlet.scores[levelNumber - 1]) {
            midlet.scores[levelNumber - 1] = (short) score;
            saveProgress();
          }
          try {
            Thread.sleep(2000);
          }
          catch (Exception e) {
          }

          menuYes = true;


          // Medals 1 and 2 count as passing; 3 and 4 go to the retry prompt.
          if (medal == 1 || medal == 2) {

            if (!rankedMode) {
              drawCurrentState();
              midlet.setMessage("Congratulations! You've successfully completed the level.");
              midlet.renderText(backGraphics);
              repaint();
              try {
                Thread.sleep(1500);
              }
              catch (Exception e) {
              }
            }


            // QuickPlay, and quest levels 5, 10 and 15, stop at the code question instead of going
            // straight on.
            if (rankedMode || levelNumber == 5 || levelNumber == 10 || levelNumber == 15) {
              drawCurrentState();
              pendingMessage = midlet.loadQuestion(1);
              midlet.setMessage(pendingMessage + "~_Yes^~No");
              menuYes = true;
              midlet.renderText(backGraphics);
              repaint();
              changeState(STATE_CODE_QUESTION);
            }
            else {
              changeState(STATE_NEW_LEVEL);
            }
          }
          else {

            changeState(STATE_RETRY_QUESTION);
          }
          continue;
        }


        // This and the following cases only wait while keyPressed moves them on.
        case STATE_OPTIONS: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }


        case STATE_CODE_QUESTION: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }

        case STATE_LOADING_RANKED: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }


        case STATE_FINAL2: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }


        case STATE_FINAL3: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }

        case STATE_FINAL: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }


        case STATE_CODE:
        case STATE_RETRY_QUESTION: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }


        case 200: {
          try {
            Thread.sleep(150);
          }
          catch (Exception e) {
          }
          continue;
        }


        // Records the completed level and raises the stage, then saves. Level 15 shows the ending;
        // any other level loads the next one and starts over.
        case STATE_NEW_LEVEL: {


          // This is read before the stage is raised, so it is true only when stage 15 was already
          // reached on an earlier completion.
          if (midlet.stage == 15) {
            finalLevel = true;
          }
          else {
            finalLevel = false;
          }
          midlet.level = levelNumber;

          System.out.println("Level: " + levelNumber);


          if (levelNumber > midlet.stage) {
            midlet.stage = levelNumber;
          }
          saveProgress();


          if (levelNumber == 15) {
            changeState(STATE_FINAL);
            drawCurrentState();


            if (!finalLevel) {
              midlet.setMessage(midlet.loadStoryEndText(1));
            }
            else {
              midlet.setMessage(midlet.loadStoryEndText(4));
            }
            midlet.renderText(backGraphics);

            repaint();
          }
          else {
            System.out.println("loading next level");


            levelNumber++;


            levelData = loadLevel(levelNumber);

            changeState(STATE_LEVEL_SCREEN);
            System.out.println("reinit");
          }
          continue;
        }
      }
    }

    System.out.println("Thread has exited");
    this.gameThread = null;
  }


  /**
   * Rolls the coconut sprite. rollDelay is a countdown of frames until the next sprite frame, and
   * its sign gives the direction. Above 2500 the frame advances every frame, above 1500 every 2
   * frames, and above 500 every 3 frames. At 500 or below in either direction the coconut does not
   * turn.
   */
  private void updateCoconutMotion() {
    // A new delay is chosen only once the last one has run out, so a change of speed shows from
    // the next sprite step.
    if (rollDelay == 0) {
      if (velocity > 2500) {
        rollDelay = 1;
      }
      else if (velocity > 1500) {
        rollDelay = 2;
      }
      else if (velocity > 500) {
        rollDelay = 3;
      }
      else if (velocity < -2500) {
        rollDelay = -1;
      }
      else if (velocity < -1500) {
        rollDelay = -2;
      }
      else if (velocity < -500) {
        rollDelay = -3;
      }
      else {
        rollDelay = 0;
      }
    }

    if (rollDelay != 0) {


      // Negative delays count up to 0 and step the sprite backwards, wrapping 0 to 7.
      if (rollDelay < 0) {
        rollDelay++;
        if (rollDelay == 0) {
          coconutFrame--;

          if (coconutFrame < 0) {
            coconutFrame = 7;
          }
        }
      }
      else {
        rollDelay--;
        if (rollDelay == 0) {
          coconutFrame++;

          if (coconutFrame > 7) {
            coconutFrame = 0;
          }
        }
      }


      // The small vertical bob is applied on top of the height updatePhysics set this frame. That
      // height is recomputed every frame, so the offsets do not build up.
      if (coconutFrame == 1) {
        coconutY++;
      }
      else if (coconutFrame == 3) {
        coconutY -= 2;
      }
      else if (coconutFrame == 5) {
        coconutY++;
      }
      else if (coconutFrame == 7) {
        coconutY -= 2;
      }
    }
  }


  /**
   * One physics step: looks up the column under the coconut centre, adds slope acceleration and
   * friction against the direction of motion, moves, and derives the height and distance to go.
   * Past the last height it falls 8 px per frame until below the screen.
   */
  private void updatePhysics() {
    int slope = 0;


    int index = (scrollX + coconutHalfWidth) / COLUMN_WIDTH;
    int curHeight = 0;
    int friction = 0;

    if (index < levelData[0].length - 1) {

      curHeight = levelData[0][index];

      // A higher next column pushes back and a lower one pushes forward, whichever way the coconut
      // is moving.
      if (levelData[0][index + 1] > curHeight) {
        slope = -slideAccel;
      }
      else if (levelData[0][index + 1] < curHeight) {
        slope = slideAccel;
      }


      friction = levelData[1][index];


      // Ground types 2 and 5 use fixed drags of 60 and 125, and 0 has none.
      switch (friction) {
        case 0:
          friction = 0;
          break;

        case 1:
          friction = dragSand;
          break;

        case 2:
          friction = 60;
          break;

        case 3:
          friction = dragMud;
          break;

        case 4:
          friction = dragWater;
          break;

        case 5:
          friction = 125;
          break;
      }


      // Friction opposes the motion. At 4000 on sand (35) on flat ground the next speed is 3965.
      if (velocity > 0) {
        slope += -friction;
      }
      else if (velocity < 0) {
        slope += friction;
      }

      velocity += slope;


      // On a flat column a change of sign snaps the speed to 0, so friction cannot push the
      // coconut back and forth; on a slope reversal is kept so it can roll back down.
      if (lastVelocity > 0 && velocity < 0 && levelData[0][index] == levelData[0][index + 1]) {
        velocity = 0;
        slope = 0;
      }
      else if (lastVelocity < 0 && velocity > 0 && levelData[0][index] == levelData[0][index + 1]) {
        velocity = 0;
        slope = 0;
      }


      lastVelocity = velocity;


      // Half the acceleration is added to the move. For speed 3965 and slope -35: 3965 + (-35 >>
      // 1) = 3965 - 18 = 3947.
      scrollFixed += velocity + (slope >> 1);


      // The coconut cannot go left of the level's start.
      if (scrollFixed < 0) {
        scrollFixed = 0;
        velocity = 0;
      }
      scrollX = scrollFixed >> 9;

      // Starts from the top of the current column, then rises or falls by half the distance into
      // it, so a slope climbs 15 px over 30 px. A centre 14 px into a rising column sits 7 + 1 px
      // higher.
      coconutY = this.getHeight() - (((levelData[0][index] + 1) * 15));

      // With 20 columns and the centre at 400: 19 * 30 - 400 = 170.
      distanceToGo = (short) (((levelData[0].length - 1) * COLUMN_WIDTH) - (scrollX + coconutHalfWidth));


      if (distanceToGo < 0) {
        distanceToGo = 0;
      }
      if (levelData[0][index + 1] > curHeight) {
        coconutY -= ((scrollX + coconutHalfWidth) - (index * COLUMN_WIDTH)) >> 1;
        coconutY--;
      }
      else if (levelData[0][index + 1] < curHeight) {
        coconutY += ((scrollX + coconutHalfWidth) - (index * COLUMN_WIDTH)) >> 1;
      }

      coconutY -= 3;
    }
    else {


      // Beyond the last height there is no friction: it keeps its speed and drops 8 px per frame.
      scrollFixed += velocity;

      scrollX = scrollFixed >> 9;
      coconutY += 8;

      // Zero speed is what ends the rolling state.
      if (coconutY > screenHeight + 3) {
        velocity = 0;
      }
    }
  }


  /**
   * Draws only the masked pixels by clipping to one row at a time. Frames sit segments px apart
   * down the sheet; with minY 2 and maxY 17 there are 16 rows, read from mask[2] to mask[33].
   */
  private void drawMaskedCoconut(Graphics g, int x, int y, Image img, byte[] mask, int index, int segments) {
    int minY = mask[0];
    int maxY = mask[1];

    int len = (maxY - minY + 1) * 2 + 2;

    int idx = 2;
    int current = minY;

    // one clipped draw per mask row, the mask holding the row's first and last visible x
    while (idx < len) {
      g.setClip(x + mask[idx], y + current, mask[idx + 1] - mask[idx] + 1, 1);

      g.drawImage(img, x, y - index * segments, Graphics.LEFT | Graphics.TOP);

      idx += 2;
      current++;
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }


  /**
   * Shows one 40 by 40 frame by shifting the sheet up frame * 40 under a clip, then resets the
   * clip.
   */
  private void drawFrame(Graphics g, Image sheet, int frame, int posX, int posY) {

    g.setClip(posX, posY, 40, 40);
    g.drawImage(sheet, posX, posY - frame * 40, Graphics.LEFT | Graphics.TOP);

    g.setClip(0, 0, screenWidth, screenHeight);
  }


  /**
   * Must follow beginLevel, which loads the level data the loop reads.
   */
  public void startGame() {

    changeState(STATE_LEVEL_SCREEN);
    paused = false;
  }


  /**
   * Reads a level resource: a height count n, n heights, n - 1 ground types, 2 target columns, a
   * count k and 2k bytes, a count and tree positions, then a count and that many bytes. It also
   * sets startColumn, endColumn and levelNumber.
   */
  public byte[][] loadLevel(int index) {

    InputStream in = null;
    byte[][] result = new byte[6][];

    try {
      in =
          getClass().
          getResourceAsStream("/levels/level" + index + ".npl");

      if (in != null) {

        // read returns a single unsigned byte, so every count is between 0 and 255.
        int len = in.read();
        result[0] = new byte[len];
        in.read(result[0]);
        result[1] = new byte[len - 1];
        in.read(result[1]);


        result[2] = new byte[2];


        in.read(result[2]);
        result[3] = new byte[in.read() * 2];
        in.read(result[3]);
        result[4] = new byte[in.read()];
        in.read(result[4]);
        result[5] = new byte[in.read()];
        in.read(result[5]);
        in.close();
      }
    }
    catch (Exception e) {

      System.out.println("Error: " + e);
    }
    startColumn = result[2][0];
    endColumn = result[2][1];
    levelNumber = (byte) index;
    return result;
  }


  public void saveProgress() {

    // Record layout: the username length, the username bytes, 15 scores as big-endian shorts,
    // stage, level, then sound and vibration flags. A 5-byte name gives 1 + 5 + 30 + 4 = 40 bytes.
    byte[] usernameBytes = midlet.username.getBytes();

    byte[] data = new byte[1 + usernameBytes.length + (15 * 2) + 4];

    int index = 0;
    data[index++] = (byte) usernameBytes.length;

    for (int i = 0; i < usernameBytes.length; i++) {
      data[index++] = usernameBytes[i];
    }

    for (int i = 0; i < 15; i++) {
      data[index++] = (byte) (midlet.scores[i] >> 8);
      data[index++] = (byte) (midlet.scores[i] & 0xff);
    }
    data[index++] = midlet.stage;
    data[index++] = midlet.level;

    if (midlet.soundEnabled) {
      data[index++] = 1;
    }
    else {
      data[index++] = 0;
    }

    if (midlet.vibrationEnabled) {
      data[index] = 1;
    }
    else {
      data[index] = 0;
    }


    RecordStore rs = null;

    try {
      rs = RecordStore.openRecordStore("Neopets", true);
    }
    catch (Exception e) {
      System.out.println("Error saving game1: " + e);
    }


    try {
      // Overwrites record 1; if setRecord throws, the data is added as a new record, which in a
      // new store gets id 1.
      rs.setRecord(1, data, 0, data.length);
    }
    catch (Exception e) {

      try {
        rs.addRecord(data, 0, data.length);
      }
      catch (Exception e1) {
        System.out.println("Error saving game: " + e1);
      }
    }

    try {
      rs.closeRecordStore();
    }
    catch (Exception e) {
    }
  }


  /**
   * Clears only the midlet's in-memory progress; nothing is written here.
   */
  public void resetProgress() {

    midlet.username = "";

    for (int i = 0; i < 15; i++) {
      midlet.scores[i] = 0;
    }
    midlet.level = 0;
    midlet.stage = 0;
  }


  /**
   * Reads back the layout written by saveProgress. The store is opened without creating it, so
   * with no saved data the call throws and the midlet keeps its defaults.
   */
  public void loadProgress() {

    try {
      RecordStore rs = RecordStore.openRecordStore("Neopets", false);
      byte[] data = rs.getRecord(1);

      if (data != null) {
        int index = 0;

        byte usernameLength = data[index++];
        midlet.username = "";

        for (int i = 0; i < usernameLength; i++) {
          midlet.username += (char) data[index++];
        }


        for (int i = 0; i < 15; i++) {
          // The high byte is sign-extended and the low byte masked: 0x01 and 0xF4 give 256 + 244 =
          // 500.
          midlet.scores[i] = (short) (data[index++] << 8);
          midlet.scores[i] += data[index++] & 0xff;
        }

        midlet.stage = data[index++];
        midlet.level = data[index++];

        if (data[index++] == 1) {
          midlet.soundEnabled = true;
        }
        else {
          midlet.soundEnabled = false;
        }

        if (data[index] == 1) {
          midlet.vibrationEnabled = true;
        }
        else {
          midlet.vibrationEnabled = false;
        }
      }

      rs.closeRecordStore();
    }

    catch (Exception e) {
      System.out.println("Error loading game: " + e);
    }
  }


  /**
   * Mask file: a frame count, then for each frame minY, maxY and two x bytes per row. It returns
   * null if the resource is absent.
   */
  private byte[][] loadMask(String fileName) {
    byte[][] result = null;
    InputStream in = null;

    try {
      in =
          getClass().
          getResourceAsStream("/masks/" + fileName);

      if (in != null) {

        int len = in.read();

        result = new byte[len][];

        for (int i = 0; i < len; i++) {

          int minY = in.read();
          int maxY = in.read();

          result[i] = new byte[((maxY - minY + 1) * 2) + 2];

          result[i][0] = (byte) minY;
          result[i][1] = (byte) maxY;
          in.read(result[i], 2, (maxY - minY + 1) * 2);
        }
        in.close();
        return result;
      }
    }
    catch (Exception e) {

      System.out.println("Error: " + e);
    }

    return result;
  }


  /**
   * Loads the pet sprite when there is none or the pet changed. Level indexes above 15 wrap to 1.
   * It then loads the level and sets the first state but leaves the loop paused.
   */
  public void beginLevel(int levelIndex, int playerIndex, boolean ranked) {
    rankedMode = ranked;

    if (playerImage == null) {
      try {
        playerImage = Image.createImage("/" + midlet.petNames[playerIndex] + ".png");
      }
      catch (Exception e) {
      }
    }
    else if (playerIndex != petIndex) {
      try {
        playerImage = Image.createImage("/" + midlet.petNames[playerIndex] + ".png");
      }
      catch (Exception e) {
      }
    }


    petIndex = (byte) playerIndex;


    if (levelIndex > 15) {
      levelIndex = 1;
    }
    System.out.println("Loading");

    levelData = loadLevel(levelIndex);

    System.out.println("Loaded");

    changeState(STATE_LEVEL_SCREEN);
  }


  /**
   * Entering options remembers the state it came from; leaving options sets previousState to the
   * new state, so the options screen always redraws what lies beneath it.
   */
  public void changeState(int newState) {
    boolean refreshText = false;


    if ( (newState == STATE_OPTIONS && state != STATE_OPTIONS) || newState != STATE_OPTIONS) {
      previousState = state;
    }

    if (newState != STATE_OPTIONS && state == STATE_OPTIONS) {
      previousState = newState;
    }

    // Leaving the options state skips the text set-up below. Returning from options then does
    // not reload and re-render the story or menu text.
    if (state != STATE_OPTIONS) {
      refreshText = true;
    }
    state = newState;


    // Entering these three states draws the state and sets up their text; the story text depends
    // on both level and pet.
    if (state == STATE_PRE_LEVEL && refreshText) {
      drawCurrentState();
      midlet.setMessage(midlet.loadStoryText(levelNumber, petIndex));
      midlet.renderText(backGraphics);
      repaint();
    }
    else if (state == STATE_RETRY_QUESTION && refreshText) {
      drawCurrentState();

      if (rankedMode) {
        midlet.setMessage("Play again?~_Yes^~No");
      }
      else {
        midlet.setMessage("Try again?~_Yes^~No");
      }
      midlet.renderText(backGraphics);
      menuYes = true;
      repaint();
    }
    else if (state == STATE_CODE && refreshText) {
      drawCurrentState();

      if (rankedMode) {
        midlet.setMessage("Enter this code at~gameportal.example~/mobile to see how you rank with other players~~" +
            midlet.generatedCode + "~~Be sure to write it down!");
      }
      else {
        midlet.setMessage("Enter this code at~gameportal.example~/mobile to get a special prize~~" +
            midlet.generatedCode + "~~Be sure to write it down!");
      }

      midlet.renderText(backGraphics);
      repaint();
    }
  }


  public boolean getRankedMode() {
    return rankedMode;
  }


  public int getLevelNumber() {
    return levelNumber;
  }


  public int getScore() {
    return score;
  }


  /**
   * Reloads the pet sprite if releaseImages dropped it, then restarts the loop and redraws.
   */
  public void resumeGame() {
    if (playerImage == null) {
      try {
        playerImage = Image.createImage("/" + midlet.petNames[petIndex] + ".png");
      }
      catch (Exception e) {
      }
    }
    paused = false;
    repaint();
  }


  /**
   * Stops the loop and asks the midlet to show its pause menu.
   */
  public void pauseGame() {
    paused = true;
    midlet.showPauseMenu();
  }
}
