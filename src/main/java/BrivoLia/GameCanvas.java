/*
 * Runs an artillery game on one full-screen Canvas whose state lives in static fields. startGame
 * allocates robots, terrain arrays and projectile pools and loads a random map style's images.
 * runGame then calls drawTerrain, which builds a random height map, paints it into two 256-column
 * off-screen images and mirrors it in the terrainBits bitmask that collision, bounce and crater
 * code read and write. runGame loops over the state field, and most states have a method that runs
 * frame by frame until it sets a new state; keyPressed stores a code in keyAction that those loops
 * poll, and paint draws what the shared fields describe. BrivoLia.game must point at this canvas
 * before showProgress, jump or loadSounds run, and loadImages and startGame must run before
 * runGame.
 */
package BrivoLia;

import com.siemens.mp.game.Vibrator;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The one instance registers itself as BrivoLia.game; static helpers such as showProgress and jump
 * reach the canvas through that field rather than through this.
 */
public class GameCanvas extends Canvas {

    /* ------------------------------------------------------------------ */
    /*  Menu option strings                                                */
    /* ------------------------------------------------------------------ */
    private static final String[] menuOptions = {
        BrivoLia.strings[45],
        BrivoLia.strings[46],
        BrivoLia.strings[47],
        BrivoLia.strings[48]
    };

    /**
     * One name per weapon slot 0..6, indexed by selectedWeapon. Filled from BrivoLia.strings when
     * the class is initialised, so the string table must be loaded before GameCanvas is first
     * used.
     */
    private static final String[] weaponNames = {
        BrivoLia.strings[65],
        BrivoLia.strings[66],
        BrivoLia.strings[67],
        BrivoLia.strings[68],
        BrivoLia.strings[69],
        BrivoLia.strings[70],
        BrivoLia.strings[71]
    };

    // =================================================================
    //  CONSTANTS
    // =================================================================
    public static final int HALF_WIDTH   = 256;
    /**
     * Rows 0..239 of the map. terrainBits keeps eight words per column, each using bit positions
     * 0..31, so row y lives in word y / 32 at bit y % 32 and the last word is only half used.
     */
    public static final int MAP_HEIGHT   = 240;
    /**
     * Size of both the particles and shells arrays; addShell refuses to grow shellCount past it
     * and maybeSpawnShell makes the same check with the literal 15.
     */
    public static final int MAX_PROJECTILES = 15;
    /**
     * Map width in columns and the first index past terrainBits; stepProjectile, findSurface and
     * the camera clamps treat x >= 512 as off the map.
     */
    public static final int MAX_TERRAIN_X = 2 * HALF_WIDTH;  // 512

    /**
     * Values are scaled so 4096 stands for 1; cosLookup reads entry angle for 0..90 and sinLookup
     * reads entry 90 - angle, and both fold other angles onto that range by symmetry.
     */
    private static final short[] sinTable = {
        4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020,
        4006, 3991, 3974, 3956, 3937, 3917, 3895, 3872, 3849, 3823, 3797, 3815,
        3788, 3759, 3730, 3708, 3676, 3643, 3609, 3574, 3537, 3500, 3461, 3422,
        3391, 3349, 3307, 3263, 3219, 3169, 3123, 3075, 3027, 2978, 2936, 2885,
        2833, 2780, 2726, 2672, 2617, 2561, 2504, 2447, 2389, 2330, 2278, 2212,
        2151, 2090, 2027, 1964, 1901, 1837, 1772, 1707, 1642, 1576, 1510, 1442,
        1375, 1307, 1239, 1170, 1102, 1032, 957, 893, 823, 753, 683, 612,
        541, 470, 399, 327, 256, 184, 0
    };   // index 0..90 in degrees; sinTable[0]=sin(90°)=4096, sinTable[90]=sin(0°)=0

    /**
     * One of three 16-column masks copied into lumpMask by startGame: mapStyle 0 uses A, 1 uses
     * B, anything else C. Each entry gives one column's solid rows for a dirt lump, relative to
     * the lump's top row.
     */
    private static final int[] lumpMaskA = {
        0, 33280, 53760, 63264, 65440, 65520, 65528, 65532,
        65535, 65532, 65528, 65504, 64704, 36864, 32768, 0
    };

    /**
     * Bit n of each value marks row dirtTop + n as solid, where dirtTop is 16 rows above the
     * surface; all values stay within 16 bits, one bit per row of the 16-row lump.
     */
    private static final int[] lumpMaskB = {
        0, 28672, 65280, 65504, 65528, 65532, 65534, 65535,
        65535, 65535, 65535, 65534, 65532, 65520, 28160, 0
    };

    /**
     * C leaves its three outer columns on each side empty, so its lump is narrower than those of A
     * and B.
     */
    private static final int[] lumpMaskC = {
        0, 0, 0, 136, 504, 17392, 61432, 65528,
        65520, 65520, 50168, 504, 128, 0, 0, 0
    };

    /**
     * Half-height of the crater at each horizontal offset from its centre, falling from 31 at the
     * middle to 0; explode reads entries 0..30 in steps of stepSize and divides them by stepSize,
     * so a larger stepSize gives a smaller crater.
     */
    private static final byte[] craterDepths = {
        31,31,31,31,31,31,31,31,30,30,30,29,29,29,28,28,
        27,26,26,25,24,23,22,21,20,19,17,16,14,11, 8, 0
    };

    // =================================================================
    //  TERRAIN IMAGES
    // =================================================================
    static Image groundImage;            // frame[2..4][1]
    /**
     * Laid along the surface: drawTerrain draws it with its top on each column's surface row,
     * inside the same one-column clip as the ground tiles, so only the part inside that column's
     * solid span shows.
     */
    static Image edgeImage;              // frame[2..4][2]
    /**
     * Used for the surface lumps and for the buried stones; stones show only the image's rows
     * 20..31 through a 16 by 12 clip.
     */
    static Image dirtImage;              // frame[2..4][3]
    /**
     * Holds columns 0..255; rightBuffer holds 256..511. A non-null mainBuffer is how loadImages
     * knows the images are already loaded.
     */
    static Image mainBuffer   = null;    // off-screen left  map half
    /**
     * paint draws it 256 pixels right of mainBuffer, and explode draws into it with x shifted by
     * -256.
     */
    static Image rightBuffer  = null;    // off-screen right map half
    /**
     * Time at which throttleFrame last returned; shared by every loop that paces its frames.
     */
    static long lastFrameTime = 0;

    // =================================================================
    //  ANIMATION / UI IMAGES
    // =================================================================
    static Image projectileImages[] = new Image[5];    // frame[1][0..3], frame[1][25]
    static Image weaponPanelImage = null;             // frame[1][5]
    /**
     * A vertical strip of 8-row glyphs: the HUD shows glyph d by clipping to 8 rows and drawing
     * the strip d * 8 rows higher. Digits use glyphs 0..10 and the wind uses 11..17.
     */
    static Image digitImage;                          // frame[1][4]
    /**
     * Laid out for a 128-pixel-wide screen; paint centres it at (canvasWidth - 128) / 2 and places
     * the digits relative to that offset.
     */
    static Image hudImage;                            // frame[1][17]
    /**
     * paint draws it 16 px left of and 10 px above planeX, planeY, and only while planeX < 612.
     */
    static Image planeImage;                          // frame[1][15]
    static Image targetImage;                         // frame[1][14]
    static Image aimMarkerImage;                      // frame[1][16]
    static Image explosionImages[] = new Image[4];    // frame[1][18..21]
    static Image effectImages[]    = new Image[3];    // frame[1][22..24]
    static Image deathRightImage1;                    // frame[1][28]
    static Image deathLeftImage1;                     // frame[1][26]
    static Image deathLeftImage2;                     // frame[1][27]
    static Image deathRightImage2;                    // frame[1][29]

    // =================================================================
    //  GAME STATE
    // =================================================================
    static int   mapStyle        = 2;
    /**
     * runGame maps it to turnDelay (0 gives 10, 1 gives 5, anything else 1) and showResult passes
     * it to the high-score prompt.
     */
    static int   levelIndex      = 0;
    /**
     * Chosen by startGame from mapStyle; fills both map halves, the sky above the map when cameraY
     * is negative, and crater columns when there is no overlayImage.
     */
    static int   backgroundColor;
    /**
     * Top-left corner of the view in map pixels. cameraY can go negative, down to -140, to show
     * sky above the map.
     */
    static int   cameraX = 0, cameraY = 0;
    /**
     * Shared by several states: the aim marker in state 2, the target marker in state 9 and the
     * first drop point in state 10. An aimCursorX of -9999 hides the aim marker, since paint
     * requires it above -100.
     */
    static int   aimCursorX, aimCursorY;
    /**
     * Three-digit HUD number, drawn while hudFlags has bit 4; it holds the aim angle during aiming
     * and the seconds left on a timed bomb.
     */
    static int   displayValue;
    /**
     * 99999 parks the plane: paint only draws it while planeX < 612, and runFlyover and
     * maybeSpawnShell set it back to 99999 when they finish.
     */
    static int   planeX = 99999, planeY;
    /**
     * Output pair: stepProjectile stores the hit point here and the bounce methods store the new
     * velocity; getResultY returns the second value.
     */
    static int   resultX, resultY;
    /**
     * Index of the robot under the last pixel stepProjectile tested, or -1; it is rewritten on
     * every step, so after a terrain or bottom-edge hit it is -1.
     */
    static int   hitRobot;

    /**
     * Shown centred by paint until messageTimer drops below zero, then cleared to null.
     */
    static String messageText = null;
    /**
     * Counted down once per paint call, not per unit of time.
     */
    static int    messageTimer = 0;

    static Robot     robots[];
    /**
     * Set to 4 by the constructor; startGame sizes robots from it and every loop over robots stops
     * at it.
     */
    static int       robotCount;
    static int       currentRobot;
    /**
     * 0 starts every human turn in aiming (state 2), any other value in free-camera mode (state
     * 0); values above 1 also make every robot human.
     */
    static int       playMode        = 0;
    /**
     * Set from levelIndex at the start of runGame.
     */
    static int       turnDelay;

    /**
     * Selects the height normalisation in drawTerrain; style 2 also blasts four craters into the
     * fresh map and stops maybeSpawnShell from dropping anything.
     */
    static int       terrainStyle    = 0;
    /**
     * Turns left before maybeSpawnShell may drop a shell; runGame and each drop that goes ahead
     * set it back to 3.
     */
    static int       shotCountdown;

    /**
     * Pool of MAX_PROJECTILES flying projectiles, allocated once by startGame and reused;
     * runExplosions and runFlyover update every slot each frame.
     */
    static Projectile particles[]    = null;
    /**
     * Rebuilt by each startGame with five entries; slots at shellCount and above may be null until
     * addShell or maybeSpawnShell fills them.
     */
    static Projectile shells[]      = null;
    /**
     * Count of particles whose update returned true on the last pass; runAiming accepts the fire
     * key only when it is 0 or less.
     */
    static int       aliveParticles  = 0;

    /**
     * Number of live entries at the front of shells; every shell loop runs over 0..shellCount-1.
     */
    static int       shellCount      = 0;

    /**
     * Set when terrain or shells change; the settle loops keep calling update on every shell until
     * none of them returns true.
     */
    static boolean   needsRedraw     = true;

    public static int canvasWidth;
    public static int canvasHeight;

    /**
     * Milliseconds left on the timed bomb, shown blinking in state 11; it can be negative on the
     * final frame.
     */
    static int       timeLeftMs     = 0;
    /**
     * Turn time left in milliseconds; each new turn sets 60000 and runAiming counts it down.
     */
    static int       timerMs  = 0;

    /** Sound from s0.wav. */
    static Player jumpSound;
    /** Sound from s1.wav. */
    static Player explosionSound;
    /** Music m0.mid. */
    static Player introMusic;
    /** Music m1.mid. */
    static Player gameMusic;
    /** Music m2.mid. */
    static Player endMusic;

    /**
     * Code of the key held now, 0 when none: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 star, 7
     * pound, 8 and 9 jump left and right, 10 menu. The state loops poll it every frame, so most
     * actions repeat while a key is held.
     */
    static int keyAction = 0;

    // =================================================================
    //  UI STATE FLAGS
    // =================================================================
    static int    state          = -1;
    /**
     * paint tests only bit 4, which shows displayValue; the state methods set other bits as well.
     */
    static int    hudFlags = 0x81;
    /**
     * Non-zero means paint draws only the loading screen: negative during loading, positive while
     * drawTerrain runs. runGame sets it back to 0 once the round is set up.
     */
    static int    progress       = 0;
    /**
     * Charge in 0..990; paint draws the gauge while it is positive, with a fill width of power /
     * 10.
     */
    static int    power = 0;
    /**
     * Slot highlighted in the weapon panel; -1 hides the name, ammo and red frame.
     */
    static int    selectedWeapon      = -1;
    /**
     * Ammo of the highlighted slot: a negative count is not drawn and 0 crosses the slot out.
     */
    static int    weaponAmmo       = -1;

    /**
     * Shown while a computer-controlled robot has the turn; replaced by the current robot's score
     * while a human plays.
     */
    static int displayedScore = 71036;

    // =================================================================
    //  TERRAIN DATA  (allocated once)
    // =================================================================
    static short     heightMap[]  = null;   // surface height per column (513 entries)
    /**
     * Solid-pixel mask, [512][8]: bit y % 32 of word y / 32 in column x is set when (x, y) is
     * terrain. drawTerrain fills it from heightMap and the lumps; explode clears crater pixels.
     */
    static long      terrainBits[][]  = null;   // bitmask: terrain[column][word]
    // =================================================================
    //  OFF-SCREEN GRAPHICS CONTEXTS
    // =================================================================
    static Graphics  mainGraphics    = null;  // drawing context → mainBuffer
    /**
     * Both contexts come from drawTerrain, so explode can only run after drawTerrain has set them.
     */
    static Graphics  rightGraphics   = null;  // drawing context → rightBuffer

    // =================================================================
    //  RANDOM
    // =================================================================
    static Random random = new Random(System.currentTimeMillis());

    /**
     * Range -3..3, because nextInt() % 4 keeps the sign of the random value. paint shows it as a
     * glyph; changeWind picks a new value.
     */
    static int wind = 0;

    /**
     * Frame 0 of the current map style's images. When present, drawTerrain draws it at the
     * top-left of each half and explode copies it back into craters instead of filling them with
     * backgroundColor.
     */
    static Image overlayImage = null;

    /**
     * startGame copies lumpMaskA, B or C into it by mapStyle; drawTerrain ORs each column into
     * terrainBits under a lump.
     */
    private static int[] lumpMask = new int[16];


    // =================================================================
    //  CONSTRUCTOR
    // =================================================================

    /** Creates the game canvas in full-screen mode. */
    public GameCanvas() {
        try {
            setFullScreenMode(true);
            BrivoLia.game = this;
            // startGame allocates robots[] to this count.
            robotCount   = 4;
            currentRobot = 0;
            // Stored before the first paint because moveCamera and the free-camera bounds read
            // these fields.
            canvasWidth  = getWidth();
            canvasHeight = getHeight();
            // Has to come after BrivoLia.game is set, since showProgress repaints through it.
            showProgress(-1);
        } catch (Exception e) {}
    }

    // =================================================================
    //  IMAGE LOADING HELPERS
    // =================================================================

    /** Loads all game images. */
    static final void loadImages() {
        // Any exception ends loading silently; since mainBuffer is assigned first, later calls
        // then return early and leave the remaining images null.
        try {
            if (mainBuffer != null) return;
            System.gc(); Thread.yield();

            // Off-screen buffers for the two map halves
            mainBuffer   = Image.createImage(HALF_WIDTH, MAP_HEIGHT);
            rightBuffer  = Image.createImage(HALF_WIDTH, MAP_HEIGHT);

            projectileImages[0] = BrivoLia.loadFrame(1, 0);
            projectileImages[1] = BrivoLia.loadFrame(1, 1);
            projectileImages[2] = BrivoLia.loadFrame(1, 2);
            projectileImages[3] = BrivoLia.loadFrame(1, 3);

            // System.gc between loads asks the VM to reclaim memory before the next image is
            // decoded.
            System.gc();
            digitImage = BrivoLia.loadFrame(1, 4);

            weaponPanelImage = BrivoLia.loadFrame(1, 5);

            System.gc();
            hudImage = BrivoLia.loadFrame(1, 17);

            System.gc();
            planeImage = BrivoLia.loadFrame(1, 15);

            System.gc();
            targetImage = BrivoLia.loadFrame(1, 14);
            aimMarkerImage = BrivoLia.loadFrame(1, 16);

            System.gc();
            explosionImages[0] = BrivoLia.loadFrame(1, 18);
            explosionImages[1] = BrivoLia.loadFrame(1, 19);
            explosionImages[2] = BrivoLia.loadFrame(1, 20);
            explosionImages[3] = BrivoLia.loadFrame(1, 21);
            effectImages[0] = BrivoLia.loadFrame(1, 22);
            effectImages[1] = BrivoLia.loadFrame(1, 23);
            effectImages[2] = BrivoLia.loadFrame(1, 24);

            System.gc();
            projectileImages[4] = BrivoLia.loadFrame(1, 25);

            deathLeftImage1  = BrivoLia.loadFrame(1, 26);
            deathLeftImage2  = BrivoLia.loadFrame(1, 27);
            deathRightImage1 = BrivoLia.loadFrame(1, 28);
            deathRightImage2 = BrivoLia.loadFrame(1, 29);
            System.gc();

        } catch (Exception e) {}
    }

    // =================================================================
    //  LEVEL STARTUP — allocates arrays, picks the map style, loads its images
    // =================================================================

    /** Prepares a new game: robots, terrain buffers, shells and map images. */
    public static final void startGame() {
        // Progress values in this method are negative, so paint shows the loading caption and a
        // bar of width -progress.
        try {
            System.gc(); Thread.yield();
            System.gc(); Thread.yield();
            showProgress(-1);

            // Puts the canvas on screen so the progress bar is visible while the rest loads.
            BrivoLia.display.setCurrent(BrivoLia.game);
            BrivoLia.game.repaint();
            System.gc(); Thread.yield();

            showProgress(-5);

            // When the array is already long enough the same Robot objects are reused across
            // games.
            if (robots == null || robotCount > robots.length) {
                robots = new Robot[robotCount];
                for (int i = 0; i < robotCount; i++)
                    robots[i] = new Robot(i);
            }

            // Terrain arrays and the particle pool are allocated only on the first game and reused
            // afterwards.
            if (terrainBits == null) {
                showProgress(-10);
                System.gc();
                terrainBits = new long[512][8];
                // 513 entries so the midpoint pass can read the right end point heightMap[512].
                heightMap    = new short[513];
                particles = new Projectile[MAX_PROJECTILES];
                for (int i = 0; i < MAX_PROJECTILES; i++)
                    particles[i] = new Projectile();
            }
            // Dropping the old array first lets its shells be collected before the new array is
            // allocated.
            shells = null; System.gc();
            shells = new Projectile[MAX_PROJECTILES];

            // Five shells start each game; drawTerrain places them, and higher slots stay null
            // until a shell is added.
            int initShells = 5;
            for (int i = 0; i < initShells; i++)
                shells[i] = new Projectile();
            shellCount = initShells;

            showProgress(-20);

            // Clear old images to free memory
            overlayImage = null;
            groundImage = null;
            edgeImage   = null;
            dirtImage     = null;
            System.gc();

            // Absolute value of a random int, then modulo 3, picks style 0, 1 or 2; the image
            // group loaded is mapStyle + 2.
            mapStyle = random.nextInt();
            if (mapStyle < 0) mapStyle = -mapStyle;
            mapStyle = mapStyle % 3;

            // Load terrain images one at a time with progress updates
            System.gc();
            // Groups 2..4 hold one map style each: frame 0 overlay, 1 ground tile, 2 surface edge,
            // 3 dirt lump.
            overlayImage = BrivoLia.loadFrame(mapStyle + 2, 0);
            showProgress(-30);

            System.gc();
            groundImage = BrivoLia.loadFrame(mapStyle + 2, 1);
            showProgress(-40);

            System.gc();
            edgeImage = BrivoLia.loadFrame(mapStyle + 2, 2);
            showProgress(-40);

            System.gc();
            dirtImage = BrivoLia.loadFrame(mapStyle + 2, 3);
            showProgress(-50);

            BrivoLia.loadFrame(-1, -1);
            System.gc();

            showProgress(-80);

            // nextTurn sends computer-controlled robots to state 6. With
            // playMode 0 or 1 only robot 0 is human.
            if (playMode > 1)
                for (int i = 0; i < robotCount; i++) robots[i].computerControlled = false;
            else
            {
                robots[0].computerControlled = false;
                for (int i = 1; i < robotCount; i++) robots[i].computerControlled = true;
            }

            // Lump mask by map style: 0 → A, 1 → B, otherwise C.
            switch (mapStyle) {
                default:
                    for (int i = 0; i < 16; i++)
                        lumpMask[i] = lumpMaskC[i];
                    break;
                case 1:
                    for (int i = 0; i < 16; i++)
                        lumpMask[i] = lumpMaskB[i];
                    break;
                case 0:
                    for (int i = 0; i < 16; i++)
                        lumpMask[i] = lumpMaskA[i];
                    break;
            }

            showProgress(-99);
            System.gc();
            // Styles 1 and 2 share one sky colour; style 0 has its own.
            switch (mapStyle) {
                default: backgroundColor = 0x689FE6; break;
                case 1:  backgroundColor = 0x689FE6; break;
                case 0:  backgroundColor = 0xC3DCFE; break;
            }

        } catch (Exception e) {}
    }

    // =================================================================
    //  TRIG LOOKUP  (degrees, signed input)
    // =================================================================
    public static final int sinLookup(int angle) {
        // Returns sine times 4096 for angles in degrees, read from sinTable through cos(90 -
        // angle). Example: 30 reads sinTable[60]; -30 folds to 150 and returns -sinTable[60].
        // Angles above 180 clamp to 180 and give 0; angles below -180 index past the table and the
        // catch returns 0.
        try {
            // Negative angles use sin(a) = -sin(a + 180), with a + 180 then in 0..180.
            if (angle < 0) {
                int i = angle + 180;
                if (i > 180) i = 180;
                if (i > 90) return -sinTable[i-90];
                return -sinTable[90-i];
            }
            // angle >= 0: if > 180 then clamp to 180
            if (angle > 180) angle = 180;
            if (angle > 90) return sinTable[angle-90];
            return sinTable[90-angle];
        } catch (Exception e) { return 0; }
    }

    public static final int cosLookup(int angle) {
        // Returns cosine times 4096. Cosine is even, so the sign is dropped first; angles past 90
        // use cos(a) = -cos(180 - a), e.g. 120 returns -sinTable[60]. Anything beyond ±180 clamps
        // to 180 and returns -4096.
        try {
            if (angle < 0) angle = -angle;
            if (angle > 180) angle = 180;
            if (angle > 90) return -sinTable[180-angle];
            return sinTable[angle];
        } catch (Exception e) { return 0; }
    }

    // =================================================================
    //  TERRAIN GENERATION — draws terrain into the two off-screen
    //  images (mainGraphics / rightGraphics) using loaded frame images
    // =================================================================

    /**
     * Main terrain drawing method.
     *
     * Step 1: Generate height map via midpoint displacement.
     * Step 2: Normalise the heights for the terrain style.
     * Step 3: Fill the background and draw the ground columns.
     * Step 4: Build terrainBits bitmask from height map.
     * Step 5: Place shells, dirt lumps and buried stones.
     *
     * @param imgMain left-half image
     * @param imgRight right-half image
     */
    public static final void drawTerrain(Image imgMain, Image imgRight) {
        // Needs heightMap and terrainBits from startGame and the ground, edge and dirt images; any
        // exception stops generation where it is, with no rollback.
        try {
            System.gc();
            showProgress(1);

            // ── Set up graphics contexts ──────────────────────────────────
            mainGraphics   = imgMain.getGraphics();
            // The contexts stay in static fields, where explode and later drawing find them.
            rightGraphics  = imgRight.getGraphics();

            showProgress(10);
            System.gc();
            showProgress(20);

            // ── Step 1: fractal height map ────────────────────────────────
            int chunkSize = 256;
            int roughness  = 230;
            // Start heights are 60 + 230 + (nextInt % 230), so each of the three anchors lies in
            // 61..519 before normalisation.
            heightMap[0] = (short)(60 + roughness + (random.nextInt() % roughness));
            heightMap[256]             = (short)(60 + roughness + (random.nextInt() % roughness));
            heightMap[512]             = (short)(60 + roughness + (random.nextInt() % roughness));

            // Midpoint displacement
            while (chunkSize > 1) {
                // One pass sets the midpoint of every chunk: 128 and 384 first, then 64, 192 and
                // so on, until chunkSize 2 fills the odd indices; every index 0..512 is set when
                // the loop ends.
                for (int i = 0; i < 512; i += chunkSize) {
                    short leftH  = heightMap[i];
                    short rightH = heightMap[i + chunkSize];
                    // Midpoint is the average of the two ends plus a random offset in
                    // -(roughness-1)..roughness-1; with ends 300 and 200 in the second pass
                    // (roughness 115) it lands in 136..364.
                    short midH   = (short)((short)(leftH + rightH) / 2
                                             + (short)(random.nextInt() % roughness));
                    heightMap[i + chunkSize / 2] = midH;
                }
                chunkSize /= 2;
                // Halving roughness per pass gives 230, 115, 57, 28, 14, 7, 3, 1; at 1, nextInt %
                // 1 is 0, so the last pass only averages.
                roughness  /= 2;
                if (roughness < 1) roughness = 1;
            }

            showProgress(30);

            // ── Step 2: find highest/lowest point in map ──────────────────
            short minH = 10000, maxH = 0;
            // Covers 0..511; heightMap[512] is left out of the minimum and maximum.
            for (int i = 0; i < 512; i++) {
                short h = heightMap[i];
                if (h < minH) minH = h;
                if (h > maxH) maxH = h;
            }

            // ── Normalise heights to fit terrain style ────────────────────
            switch (terrainStyle) {
                // midY is 240 below the average of the extremes, so shifted heights are about 240
                // plus the distance from the middle.
                case 0: {
                    // Gentle hills around the middle of the map
                    int midY = (maxH + minH) / 2 - 240;
                    for (int j = 0; j < 512; j++) {
                        // Example: heights 100..300 give midY -40; 300 maps to 120 + 34 = 154 and
                        // 100 to 134, so the surface varies by only 20 rows around row 144.
                        int h = 120 + (heightMap[j] - midY) / 10;
                        // Capping at 235 keeps at least five solid rows, 235..239, in every
                        // column.
                        if (h < 0)   h = 0;
                        if (h > 235) h = 235;
                        heightMap[j] = (short) h;
                    }
                } break;

                case 1: {
                    // Steep hills
                    int midY = (maxH + minH) / 2 - 240;
                    for (int j = 0; j < 512; j++) {
                        // Halving instead of dividing by ten spreads the same 100..300 heights
                        // over rows 70..170.
                        int h = (heightMap[j] - midY) / 2;
                        if (h < 0)   h = 0;
                        if (h > 235) h = 235;
                        heightMap[j] = (short) h;
                    }
                } break;

                case 2: {
                    // Gentle hills reaching high up the map
                    int midY = (maxH + minH) / 2 - 240;
                    for (int j = 0; j < 512; j++) {
                        // No base offset: the same example maps to rows 14..34, close to the top
                        // of the map.
                        int h = (heightMap[j] - midY) / 10;
                        if (h < 0)   h = 0;
                        if (h > 235) h = 235;
                        heightMap[j] = (short) h;
                    }
                } break;
            }

            // ── Step 3: fill background + draw ground columns ─────────────
            mainGraphics.setColor(backgroundColor);
            mainGraphics.fillRect(0, 0, HALF_WIDTH, MAP_HEIGHT);
            rightGraphics.setColor(backgroundColor);
            rightGraphics.fillRect(0, 0, HALF_WIDTH, MAP_HEIGHT);
            // The overlay goes at (0, 0) in both halves; explode restores crater pixels from the
            // same position.
            if (overlayImage != null) {
                // Overlay covers the full map half — draw once per half
                mainGraphics.drawImage(overlayImage,   0, 0,
                    Graphics.LEFT | Graphics.TOP);
                rightGraphics.drawImage(overlayImage, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
            }
            showProgress(40);

            // Tile the ground texture below the surface, then the surface edge on top
            for (int x = 0; x < HALF_WIDTH; x++) {
                int h = heightMap[x];
                // The clip limits drawing to column x from its surface row down to row 239; ground
                // tiles stacked 16 rows apart at the column's 16-aligned x are drawn through it,
                // leaving just that column's slice.
                mainGraphics.setClip(x, h, 1, MAP_HEIGHT - h);
                for (int y = 0; y < 16; y++)
                    mainGraphics.drawImage(groundImage,
                        x & 0xFFFFFFF0, y * 16, Graphics.LEFT | Graphics.TOP);
                mainGraphics.drawImage(edgeImage,
                    x & 0xFFFFFFF0, h, Graphics.LEFT | Graphics.TOP);
            }

            showProgress(55);

            // Same for the right half (x offset = HALF_WIDTH)
            for (int x = 0; x < HALF_WIDTH; x++) {
                // Column x of the right image holds map column x + 256.
                int h = heightMap[x + HALF_WIDTH];
                rightGraphics.setClip(x, h, 1, MAP_HEIGHT - h);
                for (int y = 0; y < 16; y++)
                    rightGraphics.drawImage(groundImage,
                        x & 0xFFFFFFF0, y * 16, Graphics.LEFT | Graphics.TOP);
                rightGraphics.drawImage(edgeImage,
                    x & 0xFFFFFFF0, h, Graphics.LEFT | Graphics.TOP);
            }

            showProgress(70);

            // ── Step 4: build terrainBits bitmask ─────────────────────────
            for (int i = 0; i < 512; i++) {
                int h = heightMap[i];
                long[] col = terrainBits[i];
                for (int k = 0; k < 8; k++) col[k] = 0;
                // Example: surface row 200 sets bits 8..31 of word 6 (rows 200..223) and bits
                // 0..15 of word 7 (rows 224..239).
                for (int y = h; y < MAP_HEIGHT; y++)
                    col[y / 32] |= (long) (1 << (y % 32));
            }

            // ── Step 5: shells, dirt lumps, buried stones ─────────────────
            mainGraphics.setClip(0, 0, HALF_WIDTH, MAP_HEIGHT);
            // Full clips replace the last one-column clip before the craters, lumps and stones
            // below are drawn.
            rightGraphics.setClip(0, 0, HALF_WIDTH, MAP_HEIGHT);

            // Style 2 opens four craters at x 64, 192, 320 and 448, row 96, with stepSize 2;
            // explode also triggers vibration here when it is enabled.
            if (terrainStyle == 2) {
                for (int i = 0; i < 4; i++)
                    explode(128 * i + 64, 96, 2);
            }

            showProgress(85);

            // Initialise shells on the surface
            int spacing = 128;
            int margin  = 32;
            try {
                for (int i = 0; i < shellCount; i++) {
                    // Shells go about 128 columns apart with a random offset of up to ±31; with
                    // the five shells from startGame, shell 0 always clamps to 32 and shell 4 to
                    // 480.
                    int shellX = spacing * i + (random.nextInt() % margin);
                    if (shellX < margin)             shellX = margin;
                    if (shellX > (2 * HALF_WIDTH) - margin) shellX = (2 * HALF_WIDTH) - margin;
                    // findSurface scans down from row 0 in the mask built in step 4, so this step
                    // must follow it to land each shell on the surface.
                    shells[i].launch(4, shellX, findSurface(shellX, 0), 0, 0, 0);
                }
                needsRedraw = true;
            } catch (Exception er) {}
            showProgress(90);

            // Scatter dirt lumps on terrain surface
            try {
                // First lump x is 15 + (-19..19), floored at 0; each following step of 30 +
                // (-19..19) is 11..49 columns, so the loop always moves right.
                int lumpX = 15 + (random.nextInt() % 20);
                if (lumpX < 0) lumpX = 0;
                for (; lumpX < (2 * HALF_WIDTH); lumpX += (30 + (random.nextInt() % 20))) {
                    short surfY = heightMap[lumpX];
                    // A surface above row 16 would put the lump's top off the map, so those
                    // columns get no lump.
                    if (surfY >= 16) {
                        // Check no shell too close
                        boolean clear = true;
                        // A lump within 8 columns of any shell is skipped.
                        for (int j = 0; j < shellCount; j++) {
                            int dx = lumpX - shells[j].posX;
                            if (dx > -9 && dx < 9) clear = false;
                        }
                        if (clear) {
                            // Lumps near the seam at 256 fall in both halves: x up to 264 draws
                            // into the left image and x from 248 into the right, each image
                            // keeping only its own part.
                            if (lumpX <= HALF_WIDTH + 8) {
                                // The 16 by 20 clip starts 16 rows above the surface, so the image
                                // may also cover 4 rows below the surface.
                                mainGraphics.setClip(lumpX - 8, surfY - 16, 16, 20);
                                mainGraphics.drawImage(dirtImage, lumpX - 8, surfY - 16, Graphics.LEFT | Graphics.TOP);
                            }
                            if (lumpX >= HALF_WIDTH - 8) {
                                rightGraphics.setClip(lumpX - 8 - HALF_WIDTH, surfY - 16, 16, 20);
                                rightGraphics.drawImage(dirtImage, lumpX - 8 - HALF_WIDTH, surfY - 16, Graphics.LEFT | Graphics.TOP);
                            }
                            // Mark the lump's shape as solid in terrainBits
                            int dirtTop = surfY - 16;
                            // Example: surface row 100 gives top 84, word 2, bit 20; mask bits
                            // 0..11 land in rows 84..95 of word 2 and bits 12..15, shifted right
                            // by 12, in rows 96..99 of word 3.
                            int wordTop = dirtTop / 32;
                            int bitTop  = dirtTop % 32;
                            int shftTop = 32 - bitTop;
                            // Columns run x - 8..x + 7, matching the 16 pixels of the drawn image.
                            for (int bcol = 0; bcol < 16; bcol++) {
                                int tx = lumpX - 8 + bcol;
                                if (tx < 0 || tx >= 512) continue;
                                // Words past index 7 would be outside the column array, so the
                                // bound is checked before each OR. A lump whose top is bit 0
                                // fits in one word; a shift by 32 would not move its mask.
                                if (wordTop   <= 7) terrainBits[tx][wordTop  ] |= (long)(lumpMask[bcol] << bitTop);
                                if (wordTop+1 <= 7 && bitTop > 0) terrainBits[tx][wordTop+1] |= (long)(lumpMask[bcol] >> shftTop);
                            }
                        }
                    }
                }
            } catch (Exception er) {}

            showProgress(95);

            // Buried stones below the surface (drawing only)
            int stoneX = 15 + (random.nextInt() % 20);
            if (stoneX < 0) stoneX = 0;
            while (stoneX < 2 * HALF_WIDTH) {
                short surfY = heightMap[stoneX];
                // A surface row of 219 or more leaves too little depth and is skipped, which also
                // keeps range at 1 or more for the % below.
                if (surfY < 219) {
                    // Example: surface row 100 gives range 60 and a stone top at 168 ± 59, i.e.
                    // rows 109..227.
                    int range = (220 - surfY) / 2;
                    int stoneY  = (surfY + 8) + range
                                 + (random.nextInt() % range);
                    if (stoneX <= HALF_WIDTH + 8) {
                        // The image is drawn 20 rows above the clip, so the window shows its rows
                        // 20..31, as a stone inside the ground.
                        mainGraphics.setClip(stoneX - 8, stoneY, 16, 12);
                        mainGraphics.drawImage(dirtImage, stoneX - 8, stoneY - 20, Graphics.LEFT | Graphics.TOP);
                    }
                    if (stoneX >= HALF_WIDTH - 8) {
                        rightGraphics.setClip(stoneX - 8 - HALF_WIDTH, stoneY, 16, 12);
                        rightGraphics.drawImage(dirtImage,
                            stoneX - 8 - HALF_WIDTH, stoneY - 20, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // The next stone is 16..54 columns on; for surface rows above 4 a further random
                // shift of up to ±(surfY / 4 - 1) follows, so deep surfaces can even step back.
                stoneX += 35 + (random.nextInt() % 20);
                if (surfY > 4) {
                    int scanWidth = surfY / 4;
                    stoneX -= random.nextInt() % scanWidth;
                }
                // The floor at 0 keeps the next heightMap read in range after a backward step.
                if (stoneX < 0) stoneX = 0;
            }

            showProgress(99);

        } catch (Exception e) {}
    }

    // =================================================================
    //  PROJECTILE PHYSICS
    // =================================================================

    /** Add a new shell at the given position if a slot is free. */
    static final void addShell(int startX, int startY) {
        // No room past MAX_PROJECTILES; the call is dropped silently.
        if (shellCount >= MAX_PROJECTILES) {
            return;
        }
        // The slot gets a fresh object even if one is already there, launched as type 4 at rest.
        shells[shellCount] = new Projectile();
        shells[shellCount].launch(4, startX, startY, 0, 0, 0);
        shellCount++;
    }

    // =================================================================
    //  STANDALONE TERRAIN HELPERS  (used by Projectile and others)
    // =================================================================

    /**
     * Returns true if pixel at (x,y) is solid terrain.
     * Returns true for y >= MAP_HEIGHT (below world = solid).
     */
    public static final boolean isSolid(int x, int y) {
        // Rows above the map count as air, so projectiles may leave through the top.
        if (y < 0)          return false;
        if (y >= MAP_HEIGHT)    return true;

        // x is not range-checked: callers must keep it in 0..511.
        return (terrainBits[x][y / 32] & (1 << (y % 32))) != 0;
    }

    /** Find which living robot occupies pixel (px, py), or -1. */
    private static final int findRobotAt(int px, int py) {
        // Hit box centred 8 rows above the robot's y: a pixel counts when |dx| <= 6, |dy| <= 6 and
        // |dx| + |dy| <= 10, a square with clipped corners. Example for a robot at (100, 150):
        // (104, 140) gives dx 4, dy 2 and hits; (106, 148) gives 6 + 6 = 12 and misses. The
        // lowest-index living robot wins.
        for (int i = 0; i < robotCount; i++) {
            if (robots[i].health < 1) continue;
            int dy = py - robots[i].y + 8;
            if (dy < 0) dy = -dy;
            if (dy > 6) continue;
            int dx = px - robots[i].x;
            if (dx < 0) dx = -dx;
            if (dx > 6 || dx + dy > 10) continue;
            return i;
        }
        return -1;
    }

    /**
     * Walks from (x, y) towards (targetX, targetY) until a robot or terrain is hit.
     * On a hit stores the point in resultX/resultY and returns true.
     */
    public static final boolean stepProjectile(int x, int y, int targetX, int targetY) {
        // The walk steps x and y by one each while both are short of the target, then goes
        // straight along the remaining axis; (10, 10) to (13, 20) visits (11, 11), (12, 12), (13,
        // 13) and then (13, 14)..(13, 20). The start pixel is never tested, and reaching the
        // target without a hit returns false.
        hitRobot = -1;
        int px = x, py = y;
        if (targetX > px) {
            // aim right
            if (targetY > py) {
                // aim down-right
                while (true) {
                    // Once x reaches targetX only y moves; when both are reached the path ended
                    // without a hit.
                    if (px < targetX) { px++; if (py < targetY) py++; }
                    else              { if (py >= targetY) return false; py++; }
                    // Leaving through the top is a miss.
                    if (py < 0) return false;
                    // Reaching row 240 counts as a hit at the bottom edge, with no terrain lookup.
                    if (py >= MAP_HEIGHT) { resultX=px; resultY=py; return true; }
                    // The robot check comes before the x bound, so it also runs one column past
                    // the map edge.
                    hitRobot = findRobotAt(px, py);
                    if (px >= MAX_TERRAIN_X) return false;
                    // A robot or a set terrain bit stops the walk at the current pixel.
                    if (hitRobot >= 0 || (terrainBits[px][py/32] & (1<<(py%32))) != 0) {
                        resultX=px; resultY=py; return true;
                    }
                }
            } else {
                // aim up-right
                while (true) {
                    // Mirror of the down-right walk with y decreasing; the top-edge check ends
                    // upward shots that leave the map.
                    if (px < targetX) { px++; if (py > targetY) py--; }
                    else              { if (py <= targetY) return false; py--; }
                    if (py < 0) return false;
                    if (py >= MAP_HEIGHT) { resultX=px; resultY=py; return true; }
                    hitRobot = findRobotAt(px, py);
                    if (px >= MAX_TERRAIN_X) return false;
                    if (hitRobot >= 0 || (terrainBits[px][py/32] & (1<<(py%32))) != 0) {
                        resultX=px; resultY=py; return true;
                    }
                }
            }
        } else {
            // aim left
            if (targetY > py) {
                // aim down-left
                while (true) {
                    // Taken whenever targetX <= x, so a purely vertical shot walks through the two
                    // left branches.
                    if (px > targetX) { px--; if (py < targetY) py++; }
                    else              { if (py >= targetY) return false; py++; }
                    if (py < 0) return false;
                    if (py >= MAP_HEIGHT) { resultX=px; resultY=py; return true; }
                    hitRobot = findRobotAt(px, py);
                    // A column below 0 is off the map and ends the walk as a miss.
                    if (px < 0) return false;
                    if (hitRobot >= 0 || (terrainBits[px][py/32] & (1<<(py%32))) != 0) {
                        resultX=px; resultY=py; return true;
                    }
                }
            } else {
                // aim up-left
                while (true) {
                    if (px > targetX) { px--; if (py > targetY) py--; }
                    else              { if (py <= targetY) return false; py--; }
                    if (py < 0) return false;
                    if (py >= MAP_HEIGHT) { resultX=px; resultY=py; return true; }
                    hitRobot = findRobotAt(px, py);
                    if (px < 0) return false;
                    if (hitRobot >= 0 || (terrainBits[px][py/32] & (1<<(py%32))) != 0) {
                        resultX=px; resultY=py; return true;
                    }
                }
            }
        }
    }

    // ---- bounceA: vx > 0, vy > 0 ----

    public static final int bounceA(int x, int y, int vx, int vy) {
        // Counts solid pixels in two 2 by 2 patches: up-right of (x, y) adds and down-left
        // subtracts, so the sign shows where the surface lies relative to a shot moving right and
        // down.
        int left = 0;
        if ((terrainBits[x+1][(y-1)/32]&(1<<((y-1)%32)))!=0) left++;
        if ((terrainBits[x+1][(y-2)/32]&(1<<((y-2)%32)))!=0) left++;
        if ((terrainBits[x+2][(y-1)/32]&(1<<((y-1)%32)))!=0) left++;
        if ((terrainBits[x+2][(y-2)/32]&(1<<((y-2)%32)))!=0) left++;
        if ((terrainBits[x-1][(y+1)/32]&(1<<((y+1)%32)))!=0) left--;
        if ((terrainBits[x-1][(y+2)/32]&(1<<((y+2)%32)))!=0) left--;
        if ((terrainBits[x-2][(y+1)/32]&(1<<((y+1)%32)))!=0) left--;
        if ((terrainBits[x-2][(y+2)/32]&(1<<((y+2)%32)))!=0) left--;
        // Mostly solid up-right, as with a wall to the right, which gives +4: only vx flips, so
        // (3, 5) becomes (-3, 5).
        if (left > 1) { resultX=-vx; resultY=vy;  return resultX; }
        // Mostly solid down-left, as with a flat floor, which gives -4: only vy flips, so (3, 5)
        // becomes (3, -5).
        if (left < -1) { resultX=vx; resultY=-vy; return resultX; }
        // A balanced count, such as 0 with both patches full, reflects across the diagonal: (3, 5)
        // becomes (-5, -3). The return value equals resultX.
        resultX=-vy; resultY=-vx; return resultX;
    }

    // ---- bounceB: vx <= 0, vy > 0 ----

    public static final int bounceB(int x, int y, int vx, int vy) {
        int right = 0;
        // Same scheme as bounceA with the two patches, and so the slope, mirrored left to right.
        if ((terrainBits[x-1][(y-1)/32]&(1<<((y-1)%32)))!=0) right++;
        if ((terrainBits[x-1][(y-2)/32]&(1<<((y-2)%32)))!=0) right++;
        if ((terrainBits[x-2][(y-1)/32]&(1<<((y-1)%32)))!=0) right++;
        if ((terrainBits[x-2][(y-2)/32]&(1<<((y-2)%32)))!=0) right++;
        if ((terrainBits[x+1][(y+1)/32]&(1<<((y+1)%32)))!=0) right--;
        if ((terrainBits[x+1][(y+2)/32]&(1<<((y+2)%32)))!=0) right--;
        if ((terrainBits[x+2][(y+1)/32]&(1<<((y+1)%32)))!=0) right--;
        if ((terrainBits[x+2][(y+2)/32]&(1<<((y+2)%32)))!=0) right--;
        if (right > 1) { resultX=-vx; resultY=vy;  return resultX; }
        if (right < -1) { resultX=vx; resultY=-vy; return resultX; }
        // A wall on the left gives right > 1 and flips vx, a floor gives right < -1 and flips vy;
        // a balanced count turns (-3, 5) into (5, -3).
        resultX=vy; resultY=vx; return resultX;
    }

    // ---- bounceC: vx > 0, vy <= 0 ----

    public static final int bounceC(int x, int y, int vx, int vy) {
        int left = 0;
        // Same scheme with the patches chosen for upward motion; the sign outcomes are swapped
        // relative to bounceA and the slope mirrored as in bounceB.
        if ((terrainBits[x-1][(y-1)/32]&(1<<((y-1)%32)))!=0) left++;
        if ((terrainBits[x-1][(y-2)/32]&(1<<((y-2)%32)))!=0) left++;
        if ((terrainBits[x-2][(y-1)/32]&(1<<((y-1)%32)))!=0) left++;
        if ((terrainBits[x-2][(y-2)/32]&(1<<((y-2)%32)))!=0) left++;
        if ((terrainBits[x+1][(y+1)/32]&(1<<((y+1)%32)))!=0) left--;
        if ((terrainBits[x+1][(y+2)/32]&(1<<((y+2)%32)))!=0) left--;
        if ((terrainBits[x+2][(y+1)/32]&(1<<((y+1)%32)))!=0) left--;
        if ((terrainBits[x+2][(y+2)/32]&(1<<((y+2)%32)))!=0) left--;
        // Up-left mostly solid, as under a ceiling: only vy flips, so (3, -5) becomes (3, 5).
        if (left > 1) { resultX=vx; resultY=-vy; return resultX; }
        // Mostly solid down-right, as with a wall to the right: only vx flips.
        if (left < -1) { resultX=-vx; resultY=vy; return resultX; }
        // Balanced count swaps the components: (3, -5) becomes (-5, 3).
        resultX=vy; resultY=vx; return resultX;
    }

    // ---- bounceD: vx <= 0, vy <= 0 ----

    public static final int bounceD(int x, int y, int vx, int vy) {
        int left = 0;
        if ((terrainBits[x+1][(y-1)/32]&(1<<((y-1)%32)))!=0) left++;
        if ((terrainBits[x+1][(y-2)/32]&(1<<((y-2)%32)))!=0) left++;
        if ((terrainBits[x+2][(y-1)/32]&(1<<((y-1)%32)))!=0) left++;
        if ((terrainBits[x+2][(y-2)/32]&(1<<((y-2)%32)))!=0) left++;
        if ((terrainBits[x-1][(y+1)/32]&(1<<((y+1)%32)))!=0) left--;
        if ((terrainBits[x-1][(y+2)/32]&(1<<((y+2)%32)))!=0) left--;
        if ((terrainBits[x-2][(y+1)/32]&(1<<((y+1)%32)))!=0) left--;
        if ((terrainBits[x-2][(y+2)/32]&(1<<((y+2)%32)))!=0) left--;
        // For a shot moving left and up, a ceiling fills the up-right patch and flips vy, and a
        // wall on the left fills the down-left patch and flips vx.
        if (left > 1) { resultX=vx; resultY=-vy; return resultX; }
        if (left < -1) { resultX=-vx; resultY=vy; return resultX; }
        // Balanced count: (-3, -5) becomes (5, 3).
        resultX=-vy; resultY=-vx; return resultX;
    }

    // ---- Bounce dispatcher (picks bounceA/B/C/D by velocity sign) ----

    public static final int bounce(int x, int y, int vx, int vy) {
        // Nudging x and y keeps the patches, which reach two pixels out, inside the column array
        // and at or below row 0: x 0 becomes 2 and x 511 becomes 509.
        if (x < 2) x += 2;
        if (x >= MAX_TERRAIN_X - 2) x -= 2;
        if (y < 2) y += 2;
        // Zero components go to the non-positive side: vy 0 picks C or D and vx 0 picks B or D.
        if (vy > 0) {
            if (vx > 0) return bounceA(x, y, vx, vy);
            else         return bounceB(x, y, vx, vy);
        } else {
            if (vx > 0) return bounceC(x, y, vx, vy);
            else         return bounceD(x, y, vx, vy);
        }
    }

    /**
     * Second value left by the last bounce or stepProjectile call.
     */
    public static final int getResultY()
    {
        return resultY;
    }

    /**
     * Returns the surface Y at column x: scans up from startY when inside
     * terrain, down when in the air. Off-map columns give MAP_HEIGHT - 1.
     */
    public static final int findSurface(int x, int startY) {
        if (x < 0)                       return MAP_HEIGHT - 1;
        if (x >= MAX_TERRAIN_X)          return MAP_HEIGHT - 1;
        if (startY < 0)                  startY = 0;
        if (startY >= MAP_HEIGHT)        startY = MAP_HEIGHT - 1;
        try {
            long[] col = terrainBits[x];
            // Example: with the surface at row 150, startY 0 is air and scans down to 150; startY
            // 200 is solid and scans up to air at 149, also returning 150.
            if ((col[startY / 32] & (1 << (startY % 32))) != 0) {
                // Currently inside terrain — scan up for first air pixel
                for (int y = startY - 1; y > 0; y--)
                    if ((col[y / 32] & (1 << (y % 32))) == 0)
                        return y + 1;
                // Row 0 is never tested; a column solid from row 1 up to startY reports 0.
                return 0;
            } else {
                // Currently in air — scan down for first terrain pixel
                for (int y = startY + 1; y < 240; y++)
                    if ((col[y / 32] & (1 << (y % 32))) != 0)
                        return y;
                // No solid row below startY reports the bottom row 239.
                return MAP_HEIGHT - 1;
            }
        } catch (Exception e) { return MAP_HEIGHT - 1; }
    }

    // =================================================================
    //  EXPLOSION — draws crater into off-screen image AND updates terrainBits
    // =================================================================

    /**
     * Erase a crater from the terrain images and clear it in terrainBits.
     *
     * The crater is drawn column by column using the craterDepths table,
     * painted directly into mainBuffer / rightBuffer.
     */
    public static final void explode(int cx, int cy, int stepSize) {
        // Vibration only when stepSize is below 8 and BrivoLia.vibrationOn is set; an exception
        // from the vibrator is swallowed before the crater is drawn.
        try {
            if (stepSize < 8 && BrivoLia.vibrationOn) {
                Vibrator.triggerVibrator(100);
            }
        } catch (Exception e) {}

        // The clips are reset because the overlay branch below and earlier drawing leave narrow
        // clips behind.
        mainGraphics.setClip(0, 0, HALF_WIDTH, MAP_HEIGHT);
        rightGraphics.setClip(0, 0, HALF_WIDTH, MAP_HEIGHT);

        if (overlayImage == null) {
            mainGraphics.setColor(backgroundColor);
            rightGraphics.setColor(backgroundColor);
        }

        // x walks the depth table in steps of stepSize while xi counts columns out from the
        // centre; stepSize 2 gives xi 0..15 and a centre half-height of 31 / 2 = 15, so the crater
        // is 32 columns wide and 31 rows tall at most.
        for (int x = 0; x < 31; x += stepSize) {
            int xi = x / stepSize;
            int ht = craterDepths[x] / stepSize;
            int top = cy - ht;
            int bot = cy + ht + 1;
            if (top < 0) top = 0;
            // Because bot is capped at 239 and cleared rows stop before bot, the bottom row 239 is
            // never removed from terrainBits.
            if (bot >= MAP_HEIGHT) bot = MAP_HEIGHT - 1;

            // Both halves get the same lines with the right image shifted by 256; the clips set
            // above drop whatever falls outside each image.
            if (overlayImage == null) {
                // x-xi and x+xi+1 columns painted with background color
                mainGraphics.drawLine(cx - xi, top, cx - xi, bot);
                mainGraphics.drawLine(cx + xi + 1, top, cx + xi + 1, bot);
                rightGraphics.drawLine(cx - xi - HALF_WIDTH, top, cx - xi - HALF_WIDTH, bot);
                rightGraphics.drawLine(cx + xi + 1 - HALF_WIDTH, top, cx + xi + 1 - HALF_WIDTH, bot);
            } else {
                // Restore the background picture through a one-pixel clip
                if (cx - xi < HALF_WIDTH) {
                    mainGraphics.setClip(cx - xi, top, 1, bot - top);
                    mainGraphics.drawImage(overlayImage,
                        0, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    rightGraphics.setClip(cx - xi - HALF_WIDTH, top, 1, bot - top);
                    rightGraphics.drawImage(overlayImage,
                        0, 0, Graphics.LEFT | Graphics.TOP);
                }
                if (cx + xi + 1 < HALF_WIDTH) {
                    mainGraphics.setClip(cx + xi + 1, top, 1, bot - top);
                    mainGraphics.drawImage(overlayImage,
                        0, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    rightGraphics.setClip(cx + xi + 1 - HALF_WIDTH, top, 1, bot - top);
                    rightGraphics.drawImage(overlayImage,
                        0, 0, Graphics.LEFT | Graphics.TOP);
                }
            }

            // Clear terrainBits columns cx-xi and cx+xi+1
            if (cx - xi >= 0) {
                long[] col = terrainBits[cx - xi];
                for (int y = top; y < bot; y++)
                    col[y / 32] &= ~(1 << (y % 32));
            }
            if (cx + xi + 1 < MAX_TERRAIN_X) {
                long[] col = terrainBits[cx + xi + 1];
                for (int y = top; y < bot; y++)
                    col[y / 32] &= ~(1 << (y % 32));
            }
        }

        // Tells the settle loops that shells may have lost their support.
        needsRedraw = true;
    }

    // =================================================================
    //  WIND — random each game round
    // =================================================================

    public static final void changeWind() {
        // nextTurn calls this whenever the turn order wraps back to robot 0.
        wind = (random.nextInt() % 4);
    }

    // =================================================================
    //  PROGRESS BAR
    // =================================================================

    /**
     * Update progress counter (triggers paint() which draws the bar).
     * Negative values are shown while loading, positive ones while generating the map.
     */
    public static final void showProgress(int n) {
        // Requires BrivoLia.game to be set; the yield gives the UI thread a chance to paint before
        // loading continues.
        progress = n;
        BrivoLia.game.repaint();
        Thread.yield();
    }

    // =================================================================
    //  MAIN RENDER METHOD
    // =================================================================

    /**
     * Full frame render:
     * 1. Progress screen while loading.
     * 2. Terrain halves from off-screen images (with camera offset).
     * 3. Robots, shells and projectiles.
     * 4. Cursors, timers, HUD, labels, power gauge, weapon panel, message.
     */
    public void paint(Graphics g) {
        // Size is reread each frame so the layout follows the current screen.
        canvasWidth  = getWidth();
        canvasHeight = getHeight();
        // While progress is non-zero only the loading screen is drawn and the rest of paint is
        // skipped.
        if (progress != 0) {
            int xc = canvasWidth / 2, yc = canvasHeight / 2;
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xFFFFFF);
            if (progress < 0) {
                g.drawString(BrivoLia.strings[1], xc, yc - 13, Graphics.TOP | Graphics.HCENTER);
                // Loading: bar width is -progress
                g.drawRect(xc - 50, yc + 2, 100, 8);
                g.setColor(0xFF0000);
                // Example: progress -50 fills half of the 100-pixel frame; the generation bar
                // below uses progress directly, so 99 nearly fills it.
                g.fillRect(xc - 49, yc + 3, -progress, 7);
            } else {
                g.drawString(BrivoLia.strings[2], xc, yc - 13, Graphics.TOP | Graphics.HCENTER);
                // Generation: bar width is progress
                g.drawRect(xc - 50, yc + 2, 100, 8);
                g.setColor(0xFF0000);
                g.fillRect(xc - 49, yc + 3, progress, 7);
            }
            return;
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        // Fill sky above maps with game background color
        if (cameraY < 0) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, canvasWidth, -cameraY);
        }
        g.drawImage(mainBuffer,   -cameraX,           -cameraY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(rightBuffer, -cameraX + HALF_WIDTH, -cameraY, Graphics.LEFT | Graphics.TOP);

        // Draw all robots
        g.setColor(0x000000);
        for (int i = 0; i < robotCount; i++)
            robots[i].draw(g, cameraX, cameraY, state);

        for (int i = 0; i < shellCount; i++)
            shells[i].draw(g, cameraX, cameraY);

        // Draw all projectiles
        try {
        // particles is null until startGame runs; the catch keeps an early paint from failing.
        for (int i = 0; i < MAX_PROJECTILES; i++)
            particles[i].draw(g, cameraX, cameraY);
        } catch (Exception e2) {}

        // Target marker while choosing a target
        if (state == 9)
            g.drawImage(targetImage,
                        aimCursorX - cameraX - 8, aimCursorY - cameraY - 8,
                        Graphics.LEFT | Graphics.TOP);

        // planeX 99999 hides the plane; during a flight planeX stops advancing at about 1012,
        // which also lies past this limit.
        if (planeX < 612)
            g.drawImage(planeImage,
                        planeX - cameraX - 16,
                        planeY - cameraY - 10,
                        Graphics.LEFT | Graphics.TOP);

        // -9999 in aimCursorX hides the marker even in state 2.
        if (state == 2 && aimCursorX > -100)
            g.drawImage(aimMarkerImage, aimCursorX - cameraX - 4, aimCursorY - cameraY - 4,
                        Graphics.LEFT | Graphics.TOP);

        // Timed bomb countdown, blinking
        if (state == 11) {
            // Visible while the remainder of each 500 ms is below 300: 3200 ms shows 3, while 3400
            // ms falls in a blank moment.
            if (timeLeftMs % 500 < 300) {
                g.drawString(Integer.toString(timeLeftMs / 1000),
                             getWidth() - 2, 2,
                             Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Turn timer: solid above 5 s, blinking below
        if (state == 2 && timerMs > 0) {
            // Above five seconds the count is steady; below it blinks with the same 300-of-500 ms
            // rhythm.
            if (timerMs > 5000) {
                g.drawString(Integer.toString(timerMs / 1000),
                             getWidth() - 2, 2,
                             Graphics.TOP | Graphics.RIGHT);
            } else if (timerMs % 500 < 300) {
                g.drawString(Integer.toString(timerMs / 1000),
                             getWidth() - 2, 2,
                             Graphics.TOP | Graphics.RIGHT);
            }
        }

        // HUD
        int hudTop = canvasHeight - 17;
        // Screens taller than 128 get a grey strip across the whole width under the 128-wide HUD
        // image.
        if (canvasHeight > 128) {
            g.setColor(0xDEDEDE);
            g.fillRect(0, hudTop, canvasWidth, 17);
            g.setColor(0);
        }
        // Centres the 128-pixel HUD; on narrower screens xOff is negative and the HUD is cut at
        // both sides.
        int xOff = (canvasWidth - 128) / 2;
        g.drawImage(hudImage, xOff, hudTop, Graphics.LEFT | Graphics.TOP);
        hudTop += 3;
        // An 8-row clip makes each digit draw show only one glyph of the strip.
        g.setClip(0, hudTop, canvasWidth, 8);
        if ((hudFlags & 4) != 0) {
            if (displayValue < 0) displayValue = -displayValue;
            // Three digits cut from the digit strip; index 10 stands for a missing leading digit
            int p2 = displayValue >= 100 ? (displayValue/100) : 10;
            // Example: displayValue 45 draws glyph 10 here, then 4 five pixels right and 5 ten
            // pixels right.
            g.drawImage(digitImage, xOff+28, hudTop-p2*8, Graphics.LEFT|Graphics.TOP);
            int p1 = displayValue >= 10  ? (displayValue/10%10) : 10;
            g.drawImage(digitImage, xOff+28+5, hudTop-p1*8, Graphics.LEFT|Graphics.TOP);
            int p0 = displayValue % 10;
            g.drawImage(digitImage, xOff+28+10, hudTop-p0*8, Graphics.LEFT|Graphics.TOP);
        }
        // Wind indicator
        switch (wind) {
            // Wind -3..3 selects glyphs 11 up to 17 of the digit strip; 3 draws glyph 17.
            case 3:  g.drawImage(digitImage, xOff+65, hudTop-136, Graphics.LEFT|Graphics.TOP); break;
            case 2:  g.drawImage(digitImage, xOff+65, hudTop-128, Graphics.LEFT|Graphics.TOP); break;
            case 1:  g.drawImage(digitImage, xOff+65, hudTop-120, Graphics.LEFT|Graphics.TOP); break;
            case 0:  g.drawImage(digitImage, xOff+65, hudTop-112, Graphics.LEFT|Graphics.TOP); break;
            case -1: g.drawImage(digitImage, xOff+65, hudTop-104, Graphics.LEFT|Graphics.TOP); break;
            case -2: g.drawImage(digitImage, xOff+65, hudTop-96,  Graphics.LEFT|Graphics.TOP); break;
            case -3: g.drawImage(digitImage, xOff+65, hudTop-88,  Graphics.LEFT|Graphics.TOP); break;
        }
        // Score of the current human robot, up to 6 digits right-aligned
        if (!robots[currentRobot].computerControlled)
            displayedScore = robots[currentRobot].score;
        // The score's last digit sits at xOff + 118 and each higher digit 5 pixels further left.
        int fragX = xOff + 118;
        {
            int n = displayedScore;
            // Digits come out lowest first; the n == 0 test stops at the first leading zero but
            // lets a score of 0 draw one digit. Example: 305 draws 5, 0 and 3 and then stops.
            // Scores above 999999 show only their lowest six digits.
            for (int i = 0; i < 6; i++) {
                int dig = n % 10;
                if (n == 0 && i > 0) break;
                g.drawImage(digitImage, fragX - i * 5, hudTop - dig * 8, Graphics.LEFT | Graphics.TOP);
                n /= 10;
            }
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);

        // Current robot's name in a white box at the top
        if (state == 0) {
            Font f20 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            String robotName;
            switch (robots[currentRobot].index) {
                case 0:  robotName = BrivoLia.strings[61]; break;
                case 1:  robotName = BrivoLia.strings[62]; break;
                case 2:  robotName = BrivoLia.strings[63]; break;
                default: robotName = BrivoLia.strings[64]; break;
            }
            int lw = f20.stringWidth(robotName);
            int lh = f20.getHeight();
            int lx = (canvasWidth - lw) / 2;
            int ly = 0;
            g.setColor(0xFFFFFF);
            // White fill one pixel inside the rounded border drawn next, leaving a margin around
            // the name.
            g.fillRect(lx - 1, ly + 1, lw + 3, lh + 3);
            g.setColor(0x000000);
            g.drawRoundRect(lx - 2, ly, lw + 4, lh + 4, 2, 2);
            g.setFont(f20);
            g.drawString(robotName, lx, ly + 3, Graphics.TOP | Graphics.LEFT);
        }

        // Power gauge during charging
        if (power > 0) {
            // Example: power 500 fills 50 pixels of the 100-pixel frame; the maximum 990 fills 99.
            int gx = (canvasWidth - 100) / 2, gy = 1;
            g.setColor(0);
            g.drawRect(gx, gy, 100, 5);
            g.setColor(0xFF0000);
            g.fillRect(gx + 1, gy + 1, power / 10, 4);
        }

        // Weapon panel during selection
        if (state == 7) {
            // The 86-pixel panel sits 1 pixel from the right edge and 2 from the top.
            int panelW = 86;
            int px2 = canvasWidth - panelW - 1, py2 = 2;
            g.drawImage(weaponPanelImage, px2, py2, Graphics.LEFT | Graphics.TOP);
            // Weapon name and ammo, outlined in white
            if (selectedWeapon >= 0) {
                String wname = weaponNames[selectedWeapon];
                String cname = Integer.toString(weaponAmmo);
                g.setColor(0xFFFFFF);
                // Four white copies one pixel up, down, left and right, with the black copy drawn
                // last on top, give the text a white outline.
                g.drawString(wname, px2,     py2 + 18, Graphics.TOP | Graphics.LEFT);
                g.drawString(wname, px2,     py2 + 20, Graphics.TOP | Graphics.LEFT);
                g.drawString(wname, px2 - 1, py2 + 19, Graphics.TOP | Graphics.LEFT);
                g.drawString(wname, px2 + 1, py2 + 19, Graphics.TOP | Graphics.LEFT);
                // Negative counts are left out.
                if (weaponAmmo >= 0) {
                    g.drawString(cname, px2 + 86, py2 + 18, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(cname, px2 + 86, py2 + 20, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(cname, px2 - 1 + 86, py2 + 19, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(cname, px2 + 1 + 86, py2 + 19, Graphics.TOP | Graphics.RIGHT);
                }
                g.setColor(0x000000);
                g.drawString(wname, px2, py2 + 19, Graphics.TOP | Graphics.LEFT);
                if (weaponAmmo >= 0)
                    g.drawString(cname, px2 + 86, py2 + 19, Graphics.TOP | Graphics.RIGHT);
                // Red selection rectangle
                g.setColor(0xFF0000);
                // Slot icons are 12 pixels apart and two nested rectangles make a two-pixel frame;
                // slot 3, for example, starts 36 pixels into the panel.
                g.drawRect(px2 + selectedWeapon * 12,     py2,     13, 13);
                g.drawRect(px2 - 1 + selectedWeapon * 12, py2 - 1, 15, 15);
                // Cross out if no ammo
                if (weaponAmmo == 0) {
                    // An X over the slot marks a weapon with no ammo, which selectWeapon won't
                    // accept.
                    int cx = px2 + selectedWeapon * 12;
                    int cy = py2;
                    g.drawLine(cx, cy, cx + 13, cy + 13);
                    g.drawLine(cx + 13, cy, cx, cy + 13);
                }
            }
        }

        // Temporary message
        if (messageText != null) {
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            int mw = f.stringWidth(messageText);
            int mh = f.getHeight();
            // Centred horizontally and a little above the vertical middle.
            int mx = (canvasWidth - mw) / 2, my = (canvasHeight - mh - 8) / 2;
            g.setColor(0xFFFFFF);
            g.fillRect(mx - 1, my - 2, mw + 3, mh + 3);
            g.setColor(0);
            g.drawRect(mx - 2, my - 3, mw + 4, mh + 4);
            g.setFont(f);
            g.drawString(messageText, mx, my, Graphics.TOP | Graphics.LEFT);
            // Counted per paint: a timer of 3 keeps the message on screen for four paints and it
            // is cleared after the fourth has drawn it.
            messageTimer--;
            if (messageTimer < 0) messageText = null;
        }
    }

    // =================================================================
    //  INPUT HANDLING
    // =================================================================

    protected void keyPressed(int k) {
        // Number keys, star and pound are matched first; every other key code goes through its
        // game action.
        switch (k) {
            default:
                switch (getGameAction(k)) {
                    case LEFT:  keyAction = 3; break;
                    case RIGHT: keyAction = 4; break;
                    case UP:    keyAction = 1; break;
                    case DOWN:  keyAction = 2; break;
                    // Every other game action, and keys with none, becomes 10, which the aiming,
                    // targeting, free-camera and computer loops treat as the menu key.
                    default:    keyAction = 10; break;
                }
                break;
            case KEY_NUM1: keyAction = 8; break;
            case KEY_NUM2: keyAction = 1; break;
            case KEY_NUM3: keyAction = 9; break;
            case KEY_NUM4: keyAction = 3; break;
            case KEY_NUM6: keyAction = 4; break;
            // Key code -26 acts like 5, the fire key.
            case -26:
            case KEY_NUM5: keyAction = 5; break;
            case KEY_NUM8: keyAction = 2; break;
            case KEY_NUM0: keyAction = 10; break;
            case KEY_STAR:  keyAction = 6; break;
            case KEY_POUND: keyAction = 7; break;
        }
    }

    protected void keyReleased(int k) {
        // Any release clears the action, even if another key is still held down.
        keyAction = 0;
    }

    // =================================================================
    //  THROTTLE — keep paint() to max ~20fps
    // =================================================================

    void throttleFrame() {
        // Spaces calls at least 50 ms apart, at most 20 per second, by sleeping 20 ms at a time.
        // Example: called 10 ms after the last return, it sleeps twice and returns at 50 ms.
        try {
            Thread.yield();
            long t = System.currentTimeMillis();
            while (t - lastFrameTime < 50) {
                Thread.sleep(20);
                t = System.currentTimeMillis();
            }
            lastFrameTime = t;
        } catch (Exception e) {}
    }

    // =================================================================
    //  CAMERA MOVE HELPER
    // =================================================================

    /**
     * Scroll the camera so that (x, y) stays at least amountX/amountY pixels
     * inside the view, clamping to world bounds.
     */
    static final void moveCamera(int x, int y, int amountX, int amountY) {
        // Example with a 132-wide screen, x 300 and amountX 15: cameraX is pushed into 183..285,
        // so x stays at least 15 pixels from either edge.
        if (cameraX < x - canvasWidth + amountX)
            cameraX = x - canvasWidth + amountX;
        if (cameraX > x - amountX)
            cameraX = x - amountX;
        // The visible map height is canvasHeight - 17, the rest being the HUD strip.
        if (cameraY < y - (canvasHeight - 17) + amountY)
            cameraY = y - (canvasHeight - 17) + amountY;
        if (cameraY > y - amountY)
            cameraY = y - amountY;
        // Clamp to world bounds
        if (cameraX >= MAX_TERRAIN_X - canvasWidth)
            cameraX = MAX_TERRAIN_X - canvasWidth - 1;
        // The bounds come after the follow steps, so the map edges win over keeping the point in
        // view.
        if (cameraX < 0)      cameraX = 0;
        // Up to 140 rows of sky may show above the map.
        if (cameraY < -140)
            cameraY = -140;
        if (cameraY >= MAP_HEIGHT - (canvasHeight - 17))
            cameraY = MAP_HEIGHT - (canvasHeight - 17) - 1;
    }

    // =================================================================
    //  MAIN GAME LOOP  (state machine)
    // =================================================================

    /**
     * Top-level state machine.  Each state has its own method.
     * State -123 exits.
     */
    public void runGame() {
        try {
            state = -1;
            switch (levelIndex) {
                case 0:  turnDelay = 10; break;
                case 1:  turnDelay = 5;  break;
                default: turnDelay = 1;  break;
            }
        } catch (Exception e) {}

        // Any exception inside the state loop ends the game silently.
        try {
            // Each pass dispatches on state; most handlers loop frame by frame and return once
            // they have set a new state, and -123 ends the loop.
            while (true) {
                if (state == -123) break;
                switch (state) {
                    case -1:
                        // New round: draw the map and place the robots
                        drawTerrain(mainBuffer, rightBuffer);
                        // Each round starts with robot 0 and a fresh three-turn countdown to the
                        // first shell drop.
                        currentRobot = 0;
                        power = 0;
                        shotCountdown = 3;
                        for (int i = 0; i < robotCount; i++)
                            robots[i].initLane(i);
                        moveCamera(robots[currentRobot].x, robots[currentRobot].y - 5, 15, 15);
                        // Clearing progress switches paint from the loading screen to the map.
                        progress = 0;
                        // Both branches give the first turn a full minute; only the starting state
                        // differs.
                        if (playMode == 0) {
                            timerMs = 60000;
                            state = 2;
                        } else {
                            timerMs = 60000;
                            state = 0;
                        }
                        keyAction = 0;
                        break;
                    case 0:   runFreeCamera();  break;
                    case 2:   runAiming();      hudFlags = 0x01; break;
                    case 3:   runPower();       break;
                    case 4:   runExplosions();  break;
                    case 5:   runRobotFalls();  break;
                    case 6:   runComputerTurn(); break;
                    case 7:   selectWeapon();   break;
                    case 8:   nextTurn();       break;
                    case 9:   runTargeting();   hudFlags = 0x01; break;
                    case 10:  runFlyover();     break;
                    case 11:  runTimedBomb();   break;
                    case 12:  runDeathFlashes(); break;
                    // After showResult the loop ends.
                    case 13:  showResult();     state = -123; break;
                }
            }
            // Releasing the overlay image lets its memory be collected once the game is over.
            overlayImage = null;
            System.gc();
        } catch (Exception e) {}
    }

    /** State 8 — settle the shells, end the game or pass the turn to the next living robot. */
    void nextTurn() {
        try {
            // Each turn change counts down the lifetime of type 7 shells; maybeSpawnShell won't
            // drop a new one while any is above 0.
            for (int i = 0; i < shellCount; i++) {
                if (shells[i].type == 7 && shells[i].lifetime > 0)
                    shells[i].lifetime--;
            }
            needsRedraw = true;
            // Settle loop: shells are updated and repainted until a full pass reports no change.
            while (needsRedraw) {
                needsRedraw = false;
                for (int i = 0; i < shellCount; i++)
                    needsRedraw |= shells[i].update();
                repaint(); throttleFrame();
            }
            int alive = 0;
            for (int i = 0; i < robotCount; i++) {
                if (robots[i].getHealth() > 0) alive++;
            }
            // With fewer than two robots left the game ends with the result screen.
            if (alive < 2) {
                state = 13;
                return;
            }
            // Skips dead robots; at least two are alive here, so the loop always finds one.
            // Wrapping to robot 0 changes the wind.
            do {
                currentRobot++;
                if (currentRobot >= robotCount) {
                    currentRobot = 0;
                    changeWind();
                }
            } while (robots[currentRobot].getHealth() <= 0);
            // A crate flight, if one starts, runs to the end inside this call before the next
            // robot's turn begins.
            maybeSpawnShell();
            if (robots[currentRobot].computerControlled) {
                state = 6;
            } else if (playMode == 0) {
                timerMs = 60000;
                state = 2;
            } else {
                timerMs = 60000;
                state = 0;
            }
        } catch (Exception e) {}
    }

    /** State 11 — timed bomb: the robot can still move for five seconds, then it goes off. */
    void runTimedBomb() {
        try {
            keyAction = 0;
            // The bomb goes off five seconds from now, measured by the clock rather than by
            // frames.
            long targetTime = System.currentTimeMillis() + 5000;
            // Particle 0 carries the bomb from the robot's position; runExplosions follows it with
            // the camera after the state change.
            particles[0].launch(3, robots[currentRobot].x, robots[currentRobot].y, 0, 0, 0);
            hudFlags = 1;

            while (state == 11) {
                switch (keyAction) {
                    // Same movement keys as aiming, without fire, menu or weapon change; with no
                    // key held moveX(0) still runs every frame.
                    case 0: robots[currentRobot].moveX( 0); break;
                    case 1: robots[currentRobot].rotate(2); break;
                    case 2: robots[currentRobot].rotate(-2); break;
                    case 3: robots[currentRobot].moveX(-1); break;
                    case 4: robots[currentRobot].moveX( 1); break;
                    case 8: jump(-1); break;
                    case 9: jump(1); break;
                }
                int ax = robots[currentRobot].x;
                int ay = robots[currentRobot].y - 5;
                int msRemaining = (int)(targetTime - System.currentTimeMillis());
                timeLeftMs = msRemaining;
                // On expiry particle 0 switches to frame 1 and state 4 hands it to runExplosions.
                if (msRemaining < 0) {
                    msRemaining = 0;
                    particles[0].frame = 1;
                    state = 4;
                }
                moveCamera(ax, ay, 15, 15);
                // Whole seconds left appear in the HUD digits.
                displayValue = msRemaining / 1000;
                hudFlags = 4 | 8;
                repaint(); throttleFrame();
            }
        } catch (Exception e) {}
    }

    /** State 12 — step each robot whose flashTimer is still running, then end the turn. */
    void runDeathFlashes() {
        try {
            int i = 0;
            // i is kept across passes of the outer loop, so robots are handled in index order: the
            // loop stays on robot i while its flashTimer is positive and moves on only when it is
            // 0 or below.
            outer: while (state == 12) {
                while (true) {
                    if (robots[i].flashTimer > 0) {
                        for (int j = 0; j < shellCount; j++) {
                            needsRedraw |= shells[j].update();
                        }
                        boolean moving = robots[i].moveX(0);
                        moveCamera(robots[i].x, robots[i].y, 15, 15);
                        repaint(); throttleFrame();
                        // An extra 300 ms pause after each frame in which moveX(0) returned true.
                        if (moving) Thread.sleep(300);
                        continue outer;
                    }
                    i++;
                    if (i >= robotCount) { state = 8; return; }
                }
            }
        } catch (Exception e) {}
    }

    /** State 2 — the human player moves and aims; the turn ends after timerMs. */
    //
    // For the timed bomb (mode 3) the camera tracks the robot; for all other
    // weapons it tracks the aim marker.
    //
    void runAiming() {
        try {
            // The deadline is rebuilt from timerMs on each entry, so time spent in the weapon
            // panel or free camera is not counted against the turn.
            long targetTime = System.currentTimeMillis() + timerMs;
            hudFlags = 0x01;

            // A robot whose mode is 6 goes straight to targeting if that weapon has ammo,
            // otherwise it falls back to weapon 0.
            if (robots[currentRobot].mode == 6 &&
                robots[currentRobot].ammo[robots[currentRobot].mode] != 0)
                state = 9;
            else if (robots[currentRobot].mode == 6)
                robots[currentRobot].setMode(0);

            while (state == 2) {
                switch (keyAction) {
                    // ── fire ──────────────────────────────────────────────
                    case 5:
                        // Fire is ignored while earlier projectiles are still alive.
                        if (aliveParticles <= 0) {
                            // ammo holds the count per weapon: any non-zero value
                            // fires, and the decrements only apply to positive counts, so a
                            // negative count never runs out.
                            if (robots[currentRobot].ammo[robots[currentRobot].mode] != 0) {
                                // The timed bomb skips power charging and goes to state 11.
                                if (robots[currentRobot].mode == 3) {
                                    // Timed bomb
                                    if (robots[currentRobot].ammo[3] > 0)
                                        robots[currentRobot].ammo[3]--;
                                    state = 11;
                                    return;
                                }
                                state = 3;
                                return;             // go charge power
                            }
                            // A weapon with 0 ammo opens the weapon panel instead of firing.
                            state = 7;     // no ammo → weapon panel
                            keyAction = 0;
                        }
                        break;
                    // ── open weapon panel ─────────────────────────────────
                    case 6: // KEY_STAR
                        state = 7;
                        keyAction = 0;
                        break;
                    // ── tank movement ─────────────────────────────────────
                    case 3: robots[currentRobot].moveX(-1); break;
                    case 4: robots[currentRobot].moveX( 1); break;
                    case 0: robots[currentRobot].moveX( 0); break;
                    // ── aim-direction rotation ────────────────────────────
                    case 1: robots[currentRobot].rotate( 2); break;
                    case 2: robots[currentRobot].rotate(-2); break;
                    // ── jumps ─────────────────────────────────────────────
                    case 8: jump(-1); break;
                    case 9: jump( 1); break;
                    // ── in-game menu ──────────────────────────────────────
                    case 10: {
                        // The menu is shown again after the options screen (choice 2); cancel (-1)
                        // and choice 0 resume, 1 ends the turn and 3 quits the game.
                        int cursor = 0;
                        do {
                            cursor = BrivoLia.showChoiceList(null, cursor, BrivoLia.strings[44], menuOptions, true);
                            switch (cursor) {
                                case -1:
                                case  0:
                                    BrivoLia.display.setCurrent(this);
                                    break;
                                case 1:
                                    state = 8;
                                    BrivoLia.display.setCurrent(this);
                                    break;
                                case 2:
                                    BrivoLia.showOptionsScreen(true);
                                    break;
                                case 3:
                                    state = -123;
                                    return;
                            }
                        } while (cursor == 2);
                        keyAction = 0;
                    } break;
                    case 7: // KEY_POUND — free camera
                        state = 0;
                        keyAction = 0;
                        break;
                }

                // ── update aim marker position each frame ──────────────────
                if (robots[currentRobot].mode == 3) {
                    // With the timed bomb selected the camera follows the robot and no marker is
                    // drawn.
                    moveCamera(robots[currentRobot].x,
                               robots[currentRobot].y - 5, 15, 15);
                    aimCursorX = -9999;
                } else {
                    int rx = robots[currentRobot].x;
                    int ry = robots[currentRobot].y;
                    // The marker sits three direction steps from the robot, 9 rows up: robot (100,
                    // 150) with dxLine 5 and dyLine 4 gives (115, 129).
                    aimCursorX = rx + robots[currentRobot].dxLine * 3;
                    aimCursorY = ry - robots[currentRobot].dyLine * 3 - 9;
                    moveCamera(aimCursorX, aimCursorY, 20, 15);
                }

                // Let shells settle
                needsRedraw = false;
                for (int i = 0; i < shellCount; i++)
                    needsRedraw |= shells[i].update();
                // Runs only if the first pass above reported a change; it then repeats with
                // repaints until the shells are still.
                while (needsRedraw) {
                    needsRedraw = false;
                    for (int i = 0; i < shellCount; i++)
                        needsRedraw |= shells[i].update();
                    repaint(); throttleFrame();
                }

                // Timer countdown
                timerMs = (int)(targetTime - System.currentTimeMillis());
                // Running out of time ends the turn without a shot.
                if (timerMs < 0) state = 8;

                // A robot whose health drops below 1 during its turn loses the rest of it.
                if (robots[currentRobot].getHealth() < 1) state = 8;

                // Angle display
                displayValue = robots[currentRobot].getAngle();
                hudFlags = 4 | 8;
                repaint(); throttleFrame();

                // Cleared after each frame; the next pass sets it again, so it stays hidden once
                // the loop ends.
                aimCursorX = -9999;
            }
        } catch (Exception e) {}
    }

    /** State 3 — charge power while KEY_NUM5 is held, then fire. */
    //
    // Weapons 0 and 4 fire at once; otherwise the shot goes off on release
    // or at full charge (990).
    void runPower() {
        power = 0;
        try {
            while (state == 3) {
                // Weapons 0 and 4 don't charge: keyAction is forced to 0 on the first pass, so
                // they fire with power 0.
                if (robots[currentRobot].mode == 0) keyAction = 0;
                if (robots[currentRobot].mode == 4) keyAction = 0;
                // Full charge fires by itself.
                if (power >= 990)                   keyAction = 0;

                switch (keyAction) {
                    case 0:  // released / forced fire
                        state = 4;
                        // Shot strength is power / 5: holding fire for 25 frames gives 500 and
                        // fire(100); full charge gives 198.
                        robots[currentRobot].fire(power / 5);
                        break;
                    case 5:  // KEY_NUM5 — charge
                        // 20 per frame reaches the 990 cap after about 50 frames, roughly 2.5 s at
                        // the 20-per-second frame limit.
                        power += 20;
                        break;
                }
                if (power > 990) power = 990;

                // Bit 4 is cleared so the angle digits disappear while the gauge shows.
                hudFlags = 8;
                repaint();
                throttleFrame();
            }
            // Back to 0 so paint hides the gauge.
            power = 0;
        } catch (Exception e) {}
    }

    /** State 4 — animate projectiles until none is alive, then let robots fall (state 5). */
    void runExplosions() {
        try {
            while (state == 4) {
                // Alive particles are recounted each frame; when none is left the falling phase
                // starts.
                aliveParticles = 0;
                for (int i = 0; i < MAX_PROJECTILES; i++)
                    if (particles[i].update()) aliveParticles++;

                if (aliveParticles <= 0) { state = 5; return; }

                // The camera follows particle 0 only.
                int cx = particles[0].posX, cy = particles[0].posY;

                // Shells are updated only in frames after something, such as explode, has set
                // needsRedraw.
                if (needsRedraw) {
                    needsRedraw = false;
                    for (int i = 0; i < shellCount; i++)
                        needsRedraw |= shells[i].update();
                }

                // Wider margins than elsewhere keep more space around the projectile.
                moveCamera(cx, cy, 50, 30);
                repaint(); throttleFrame();
            }
        } catch (Exception e) {}
    }

    /** State 5 — step every robot that is not yet clear, one at a time. */
    void runRobotFalls() {
        try {
            int i = 0;
            // Same scheme as runDeathFlashes: robot i is stepped until isClear returns true, then
            // the next one, and after the last comes state 12.
            outer: while (state == 5) {
                while (true) {
                    if (!robots[i].isClear()) {
                        for (int j = 0; j < shellCount; j++) {
                            needsRedraw |= shells[j].update();
                        }
                        boolean moving = robots[i].moveX(0);
                        moveCamera(robots[i].x, robots[i].y, 15, 15);
                        repaint(); throttleFrame();
                        if (moving) Thread.sleep(300);
                        continue outer;
                    }
                    i++;
                    if (i >= robotCount) { state = 12; return; }
                }
            }
        } catch (Exception e) {}
    }

    /** State 6 — computer-controlled robot thinks and fires. */
    //
    // Up to two think steps per frame, four while power is non-zero.
    //
    void runComputerTurn() {
        try {
            // The target is chosen once per turn, before the think loop.
            robots[currentRobot].chooseTarget();
            while (state == 6) {
                // The gauge shows Robot.stateCounter times 10 while the computer works.
                power = Robot.stateCounter * 10;

                // Two think steps per frame, and two more while the gauge is above 0, until one of
                // them returns true.
                boolean done = robots[currentRobot].think(0);
                if (!done) {
                    done = robots[currentRobot].think(0);
                }
                if (power > 0) {
                    if (!done) done = robots[currentRobot].think(0);
                    if (!done) done = robots[currentRobot].think(0);
                }
                if (done) {
                    // A negative result from fireBestShot starts the air strike; anything else
                    // follows the projectiles.
                    if (robots[currentRobot].fireBestShot() < 0) {
                        state = 10;
                    } else {
                        state = 4;
                    }
                }

                // Same settle loop as in aiming: it repeats only after the first pass reports a
                // change.
                needsRedraw = false;
                for (int i = 0; i < shellCount; i++)
                    needsRedraw |= shells[i].update();
                while (needsRedraw) {
                    needsRedraw = false;
                    for (int i = 0; i < shellCount; i++)
                        needsRedraw |= shells[i].update();
                    repaint(); throttleFrame();
                }

                if (robots[currentRobot].getHealth() < 1) {
                    state = 8;
                }

                // The menu key works even on the computer's turn; choice 1 ends that turn.
                if (keyAction == 10) {
                    // In-game menu
                    int cursor = 0;
                    do {
                        cursor = BrivoLia.showChoiceList(null, cursor, BrivoLia.strings[44], menuOptions, true);
                        switch (cursor) {
                            case -1:
                            case  0:
                                BrivoLia.display.setCurrent(this);
                                break;
                            case 1:
                                state = 8;
                                BrivoLia.display.setCurrent(this);
                                break;
                            case 2:
                                BrivoLia.showOptionsScreen(true);
                                break;
                            case 3:
                                state = -123;
                                return;
                        }
                    } while (cursor == 2);
                    keyAction = 0;
                }

                moveCamera(robots[currentRobot].x,
                           robots[currentRobot].y - 5, 15, 15);
                repaint(); throttleFrame();
            }
            power = 0;
        } catch (Exception e) {}
    }

    /**
     * State 10 — the plane flies over the map and drops five bombs
     * starting 20 px before the chosen target.
     */
    void runFlyover() {
        try {
            int bombsDropped = 0;
            // The target is capped at the map width before the 20-pixel lead is taken off.
            if (aimCursorX > MAX_TERRAIN_X) aimCursorX = MAX_TERRAIN_X;
            // Bombs fall 12 columns apart starting 20 before the target: a target at 200 drops at
            // 180, 192, 204, 216 and 228.
            aimCursorX -= 20;
            planeX = -50;
            planeY = -14;

            while (state == 10) {
                // 3 pixels per frame from -50, stopping at about 1012, well past the right edge.
                if (planeX < MAX_TERRAIN_X + 500) planeX += 3;

                if (planeX >= aimCursorX) {
                    // Bombs reuse particle slots 0..4 in drop order, launched as type 6 from the
                    // plane's row.
                    particles[bombsDropped].launch(6, aimCursorX, planeY, 0, 0, 0);
                    bombsDropped++;
                    aimCursorX += 12;
                    // 99999 lies beyond the plane's reach, so no sixth bomb is dropped.
                    if (bombsDropped >= 5) aimCursorX = 99999; // stop dropping after 5
                }

                // Animate projectiles — exit when all have finished
                aliveParticles = 0;
                for (int i = 0; i < MAX_PROJECTILES; i++)
                    if (particles[i].update()) aliveParticles++;
                // Ends only when all five are down and none is still alive; the plane is then
                // parked at 99999.
                if (bombsDropped >= 5 && aliveParticles <= 0) {
                    state = 5;
                    planeX = 99999;
                    return;
                }

                // The camera follows the plane until the last drop.
                if (bombsDropped < 5) {
                    moveCamera(planeX, planeY, 50, 15);
                }
                // With bombs in the air the camera tracks the newest and then the first; where
                // both can't fit, the later call on particle 0 wins.
                if (bombsDropped > 0) {
                    if (bombsDropped > 1)
                        moveCamera(particles[bombsDropped-1].posX,
                                   particles[bombsDropped-1].posY, 15, 30);
                    moveCamera(particles[0].posX, particles[0].posY, 15, 30);
                }
                repaint(); throttleFrame();
            }
        } catch (Exception e) {}
    }

    /** State 0 — free camera: the player scrolls the map; fire or # returns to aiming. */
    void runFreeCamera() {
        try {
            // Starts centred on the current robot; after that only the arrow keys move the view.
            moveCamera(robots[currentRobot].x, robots[currentRobot].y - 5, 15, 15);
            while (state == 0) {
                switch (keyAction) {
                    case 1: // UP — pan camera up
                        // Steps of 4 up to a top of -60 rows of sky, with the same bottom limit as
                        // moveCamera.
                        if (cameraY > -56) cameraY -= 4;
                        else cameraY = -60;
                        if (cameraY > MAP_HEIGHT - canvasHeight - 4 + 17)
                            cameraY = MAP_HEIGHT - canvasHeight - 1 + 17;
                        break;
                    case 2: // DOWN — pan camera down
                        // Down to 240 - (canvasHeight - 17) - 1, the same bottom limit as
                        // moveCamera.
                        if (cameraY < MAP_HEIGHT - canvasHeight - 4 + 17)
                            cameraY += 4;
                        else cameraY = MAP_HEIGHT - canvasHeight - 1 + 17;
                        break;
                    case 3: // LEFT — pan camera left
                        if (cameraX > 4) cameraX -= 4;
                        else cameraX = 0;
                        break;
                    case 4: // RIGHT — pan camera right
                        // Right up to column 511 - canvasWidth, the same limit as moveCamera.
                        if (cameraX < MAX_TERRAIN_X - canvasWidth - 4)
                            cameraX += 4;
                        else cameraX = MAX_TERRAIN_X - canvasWidth - 1;
                        break;
                    // Fire or # returns to aiming, which resumes the paused turn timer.
                    case 5:
                    case 7: // KEY_POUND
                        state = 2;
                        keyAction = 0;
                        break;
                    // ── in-game menu ────────────────────────────────────────────
                    case 10: {
                        // Same menu handling as in aiming: choice 2 reopens the menu after the
                        // options screen and choice 3 quits.
                        int cursor = 0;
                        do {
                            cursor = BrivoLia.showChoiceList(null, cursor, BrivoLia.strings[44], menuOptions, true);
                            switch (cursor) {
                                case -1:
                                case  0:
                                    BrivoLia.display.setCurrent(this);
                                    break;
                                case 1:
                                    BrivoLia.display.setCurrent(this);
                                    state = 8;
                                    break;
                                case 2:
                                    BrivoLia.showOptionsScreen(true);
                                    break;
                                case 3:
                                    state = -123;
                                    return;
                            }
                        } while (cursor == 2);
                        keyAction = 0;
                    } break;
                }
                repaint(); throttleFrame();
            }
        } catch (Exception e) {}
    }

    /** State 7 — weapon selection panel (after pressing *). */
    //
    // Up/left and down/right cycle through the seven weapon slots.
    // Fire or * selects a weapon that still has ammo.
    void selectWeapon() {
        try {
            // Start the panel on the robot's current weapon
            selectedWeapon = robots[currentRobot].mode;

            while (state == 7) {
                switch (keyAction) {
                    case 1: // previous weapon
                    case 3:
                        // Wraps around: previous of slot 0 is slot 6, next of slot 6 is slot 0.
                        if (selectedWeapon > 0) selectedWeapon--;
                        else selectedWeapon = 6;
                        break;
                    case 2: // next weapon
                    case 4:
                        if (selectedWeapon < 6) selectedWeapon++;
                        else selectedWeapon = 0;
                        break;
                    case 5: // confirm selection
                    case 6:
                        weaponAmmo = robots[currentRobot].ammo[selectedWeapon];
                        // A slot with 0 ammo can't be chosen; negative counts pass like any
                        // non-zero count.
                        if (weaponAmmo != 0) {
                            robots[currentRobot].setMode(selectedWeapon);
                            // Weapon 6 continues to targeting, any other goes back to aiming.
                            if (selectedWeapon == 6) {
                                state = 9;
                            } else {
                                state = 2;
                            }
                            selectedWeapon = -1;
                        }
                        // With no ammo the panel stays open (crossed out in paint)
                        break;
                }
                // Unlike the other loops the key is consumed every frame, so each key press moves
                // the highlight one slot.
                keyAction = 0;
                // Keeps weaponAmmo in step with the highlight for paint's count and cross.
                if (selectedWeapon >= 0)
                    weaponAmmo = robots[currentRobot].ammo[selectedWeapon];
                repaint(); throttleFrame();
            }
        } catch (Exception e) {}
    }

    /** State 9 — the player moves the target marker for the air strike. */
    void runTargeting() {
        try {
            // The marker starts 5 rows above the robot.
            aimCursorX = robots[currentRobot].x;
            aimCursorY = robots[currentRobot].y - 5;
            moveCamera(aimCursorX, aimCursorY, 15, 15);

            while (state == 9) {
                switch (keyAction) {
                    case 1: // UP — move marker up
                        // Marker limits: rows -40..239 and columns 0..511.
                        if (aimCursorY > -36) aimCursorY -= 4;
                        else aimCursorY = -40;
                        break;
                    case 2: // DOWN — move marker down
                        if (aimCursorY < 236) aimCursorY += 4;
                        else aimCursorY = 239;
                        break;
                    case 3: // LEFT — move marker left
                        if (aimCursorX > 4) aimCursorX -= 4;
                        else aimCursorX = 0;
                        break;
                    case 4: // RIGHT — move marker right
                        if (aimCursorX < 508) aimCursorX += 4;
                        else aimCursorX = 511;
                        break;
                    // Confirming spends one air strike when the count is positive and starts the
                    // flyover; runFlyover reads aimCursorX as the target.
                    case 5: // commit
                        if (robots[currentRobot].ammo[6] > 0)
                            robots[currentRobot].ammo[6]--;
                        state = 10;
                        keyAction = 0;
                        break;
                    case 6: // KEY_STAR — back to weapon panel
                        keyAction = 0;
                        state = 7;
                        break;
                    // Free camera returns to state 2, and runAiming sends a robot whose mode is 6
                    // and which has ammo back here.
                    case 7: // KEY_POUND — free camera
                        state = 0;
                        keyAction = 0;
                        break;
                    case 10: { // in-game menu
                        int cursor = 0;
                        do {
                            cursor = BrivoLia.showChoiceList(null, cursor, BrivoLia.strings[44], menuOptions, true);
                            switch (cursor) {
                                case -1:
                                case  0:
                                    BrivoLia.display.setCurrent(this); break;
                                case 1:
                                    state = 8;
                                    BrivoLia.display.setCurrent(this);
                                    break;
                                case 2:
                                    BrivoLia.showOptionsScreen(true);
                                    break;
                                case 3:
                                    state = -123;
                                    return;
                            }
                        } while (cursor == 2);
                        keyAction = 0;
                    } break;
                }
                moveCamera(aimCursorX, aimCursorY, 15, 15);
                repaint(); throttleFrame();
            }
        } catch (Exception e) {}
    }

    /**
     * Jump in the given direction, following the current robot with the
     * camera until it lands.
     */
    static void jump(int direction) {
        try {
            playJumpSound();
            // The flight loop stops once isClear has been true on four frames, or earlier when
            // step returns false.
            int count = 3;
            // Vertical step is power >> 2: starting at -10 it gives -3, -3, then four frames each
            // of -2 and -1, then 0 and more, rising by one every four frames up to 5.
            int power = -10;
            while (robots[currentRobot].step(direction, power >> 2)) {
                if (power < 20) power++;
                if (robots[currentRobot].isClear()) count--;
                if (robots[currentRobot].mode == 3) {
                    moveCamera(robots[currentRobot].x, robots[currentRobot].y - 5, 15, 15);
                    aimCursorX = -9999;
                } else {
                    int rx = robots[currentRobot].x;
                    int ry = robots[currentRobot].y;
                    moveCamera(rx + robots[currentRobot].dxLine*3, ry - robots[currentRobot].dyLine*3 - 9,
                            20, 15);
                }
                aimCursorX = -9999; // hide the aim marker while jumping
                needsRedraw = false;
                for (int i = 0; i < shellCount; i++) needsRedraw |= shells[i].update();
                // Shells are settled inside every jump frame as well.
                while (needsRedraw) {
                    needsRedraw = false;
                    for (int i = 0; i < shellCount; i++) needsRedraw |= shells[i].update();
                    BrivoLia.game.repaint();
                    BrivoLia.game.throttleFrame();
                }

                // As a static method, jump repaints and paces frames through BrivoLia.game.
                BrivoLia.game.repaint();
                BrivoLia.game.throttleFrame();
                if (count < 0) break;
            }
            // After the flight, moveX(0) is repeated each frame until it returns true.
            while (!robots[currentRobot].moveX(0)) {
                moveCamera(robots[currentRobot].x, robots[currentRobot].y - 5, 15, 15);
                aimCursorX = -9999;
                needsRedraw = false;
                for (int i = 0; i < shellCount; i++) needsRedraw |= shells[i].update();
                while (needsRedraw) {
                    needsRedraw = false;
                    for (int i = 0; i < shellCount; i++) needsRedraw |= shells[i].update();
                    BrivoLia.game.repaint();
                    BrivoLia.game.throttleFrame();
                }
                BrivoLia.game.repaint();
                BrivoLia.game.throttleFrame();
            }
        } catch (Exception e) {}
    }

    /** Called at each turn change — every third turn the plane may drop a new shell. */
    //
    // No drop on terrain style 2, while a type-7 shell is still counting down,
    // when more than one type-7 shell exists, or when the shell pool is full.
    //
    void maybeSpawnShell() {
        // oldCrate ends up as the last type 7 shell found; the drop site must keep 12 columns from
        // it.
        Projectile oldCrate = null;
        try {
            if (terrainStyle == 2) return;

            // The countdown is reset only when a drop goes ahead, so a drop blocked by the checks
            // below is retried on the following turn.
            shotCountdown--;
            if (shotCountdown > 0) return;

            int crateCount = 0;
            int countingDown = 0;
            for (int i = 0; i < shellCount; i++) {
                if (shells[i].type == 7) {
                    oldCrate = shells[i];
                    crateCount++;
                    if (shells[i].lifetime > 0) countingDown++;
                }
            }
            // A crate still counting down, or two or more crates on the map, blocks the drop.
            if (countingDown > 0) return;
            if (crateCount > 1) return;
            if (shellCount >= 15) return; // shell pool full — can't spawn

            // Existing type 7 shells get a lifetime of 4, counted down by nextTurn, so the next
            // drop waits for them.
            for (int i = 0; i < shellCount; i++) {
                if (shells[i].type == 7) shells[i].lifetime = 4;
            }
            shotCountdown = 3;
        } catch (Exception e) {}

        try {
            // Pick a drop position away from living robots
            int slot = -1;
            int startX = 0;
            boolean collision = true;
            while (collision) {
                // Drop x is 256 ± 245, i.e. 11..501, retried until it is at least 12 px from every
                // robot and from the type-7 shell already on the map.
                startX = HALF_WIDTH + (random.nextInt() % 246);
                collision = false;
                for (int i = 0; i < robotCount; i++) {
                    if (robots[i].health < 0) continue;
                    int dx = robots[i].x - startX;
                    if (dx > -12 && dx < 12) collision = true;
                    if (oldCrate != null) {
                        dx = oldCrate.posX - startX;
                        if (dx > -12 && dx < 12) collision = true;
                    }
                }
            }

            // Plane flies in and drops the shell at startX
            planeX = -50;
            planeY = -14;
            while (true) {
                if (planeX < MAX_TERRAIN_X + 500) planeX += 3;
                // The shell drops once, when the plane first reaches startX, into the next free
                // slot.
                if (planeX >= startX && slot < 0) {
                    slot = shellCount;
                    shellCount++;
                    // Slots above the five from startGame may still be null.
                    if (shells[slot] == null) shells[slot] = new Projectile();
                    shells[slot].launch(7, startX, planeY, 0, 0, 0);
                }
                aliveParticles = 0;
                // Only the new shell is updated during the flight.
                if (slot >= 0 && shells[slot].update()) aliveParticles++;
                // Returns once the shell's update returns false and the plane is past the right
                // edge of the view.
                if (slot >= 0 && aliveParticles <= 0 && planeX > cameraX + getWidth()) {
                    planeX = 99999;
                    repaint(); throttleFrame(); throttleFrame();
                    return;
                }
                // The camera follows the plane until the drop, then the falling shell.
                if (slot < 0) {
                    moveCamera(planeX, planeY, 30, 15);
                } else {
                    moveCamera(shells[slot].posX, shells[slot].posY, 15, 15);
                }
                repaint(); throttleFrame();
            }
        } catch (Exception e) {
            return;
        }
    }

    // =================================================================
    //  RESULT SCORE SCREEN + HIGH SCORE ENTRY
    // =================================================================

    /** Display result screen. */
    public final void showResult() {
        // Free overlay to prevent OOM in ScoreCanvas
        overlayImage = null;
        System.gc();
        ScoreCanvas sc = new ScoreCanvas();
        sc.initFonts();
        // showResults runs on the robots array before the winner's name and score are read from
        // robots[0].
        sc.showResults(robots, 0);
        String winnerName;
        // strings 57..60 hold one name per robot index.
        switch (robots[0].index) {
            case 0:  winnerName = BrivoLia.strings[57]; break;
            case 1:  winnerName = BrivoLia.strings[58]; break;
            case 2:  winnerName = BrivoLia.strings[59]; break;
            default: winnerName = BrivoLia.strings[60]; break;
        }
        sc.promptNewScore(levelIndex, winnerName, robots[0].score);
    }

    /** Adds 10 to the score of every robot still alive. */
    public static final void addBonusToRobots() {
        // A robot needs health of at least 1 to get the bonus.
        for (int i = 0; i < robotCount; i++) {
            if (robots[i].health >= 1) {
                robots[i].score += 10;
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Sound playback utilities                                            */
    /* ------------------------------------------------------------------ */

    /** Load all audio clips (called once at startup). */
    public static final void loadSounds(Canvas canvas) {
        // s1.wav
        try {
            // Each clip loads in its own try, so one failure leaves only that field null. The
            // class of BrivoLia.game locates the resources, so that field must be set before this
            // runs.
            explosionSound = Manager.createPlayer(
                BrivoLia.game.getClass().getResourceAsStream("/BrivoLia/s1.wav"),
                "audio/x-wav");
            explosionSound.setLoopCount(1);
            // Realizing and prefetching now leaves start less to do when the effect plays.
            explosionSound.realize();
            explosionSound.prefetch();
            System.gc();
        } catch (Exception e) {
        }

        // s0.wav
        try {
            jumpSound = Manager.createPlayer(
                BrivoLia.game.getClass().getResourceAsStream("/BrivoLia/s0.wav"),
                "audio/x-wav");
            jumpSound.setLoopCount(1);
            jumpSound.realize();
            jumpSound.prefetch();
            System.gc();
        } catch (Exception e) {
        }

        // m0.mid
        try {
            // Music players are only created here; start completes the remaining setup when a
            // track first plays.
            introMusic = Manager.createPlayer(
                BrivoLia.game.getClass().getResourceAsStream("/BrivoLia/m0.mid"),
                "audio/midi");
        } catch (Exception e) {
        }

        // m1.mid
        try {
            gameMusic = Manager.createPlayer(
                BrivoLia.game.getClass().getResourceAsStream("/BrivoLia/m1.mid"),
                "audio/midi");
        } catch (Exception e) {
        }

        // m2.mid
        try {
            endMusic = Manager.createPlayer(
                BrivoLia.game.getClass().getResourceAsStream("/BrivoLia/m2.mid"),
                "audio/midi");
        } catch (Exception e) {
        }
    }

    /** Play s0.wav from the start, stopping s1.wav. */
    public static final void playJumpSound() {
        try {
            // Silent when sound is off or the clip failed to load.
            if (!BrivoLia.soundOn) return;
            if (jumpSound == null) return;
            if (explosionSound != null) {
                try { explosionSound.stop(); } catch (Exception e) {}
            }
            // Stopped and rewound to 0 so a repeat call restarts the clip from the beginning.
            jumpSound.stop();
            jumpSound.setMediaTime(0);
            jumpSound.setLoopCount(1);
            jumpSound.start();
        } catch (Exception e) {}
    }

    /** Play s1.wav from the start, stopping s0.wav. */
    public static final void playExplosionSound() {
        try {
            if (!BrivoLia.soundOn) return;
            if (explosionSound == null) return;
            if (jumpSound != null) {
                try { jumpSound.stop(); } catch (Exception e) {}
            }
            explosionSound.stop();
            explosionSound.setMediaTime(0);
            explosionSound.setLoopCount(1);
            explosionSound.start();
        } catch (Exception e) {}
    }

    /* ------------------------------------------------------------------ */
    /*  Music playback utilities                                           */
    /* ------------------------------------------------------------------ */

    /**
     * Play a music track once.
     * @param index 0 = m0.mid, 1 = m1.mid, 2 = m2.mid
     */
    static final void playMusic(int index) {
        // Unlike the effects, tracks are not rewound before start, and a player left null by
        // loadSounds throws inside its try and is skipped.
        if (!BrivoLia.soundOn) return;
        switch (index) {
            case 0:
                try {
                    introMusic.setLoopCount(1);
                    introMusic.start();
                } catch (Exception e) { /* MIDI unavailable */ }
                break;
            case 1:
                try {
                    gameMusic.setLoopCount(1);
                    gameMusic.start();
                } catch (Exception e) { /* MIDI unavailable */ }
                break;
            case 2:
                try {
                    endMusic.setLoopCount(1);
                    endMusic.start();
                } catch (Exception e) { /* MIDI unavailable */ }
                break;
        }
    }

    /** Stop all music. */
    static final void stopMusic() {
        // Each stop has its own try, so a failure on one track still stops the others.
        try {
            if (introMusic != null) {
                try { introMusic.stop(); } catch (Exception e) {}
            }
        } catch (Exception e) {}
        try {
            if (gameMusic != null) {
                try { gameMusic.stop(); } catch (Exception e) {}
            }
        } catch (Exception e) {}
        try {
            if (endMusic != null) {
                try { endMusic.stop(); } catch (Exception e) {}
            }
        } catch (Exception e) {}
    }
}
