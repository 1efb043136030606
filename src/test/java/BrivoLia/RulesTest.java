/*
 * Checks the game's physics and turn rules by driving GameCanvas, Robot and Projectile through
 * their shared static state: terrain bits, robots, wind, current robot and state. Each test first
 * calls ready() to reset that state. It then draws a map with ground() or a Terrain subclass and
 * places robots with place(). Because these fields are static and carry over between tests, this
 * setup order matters. Projectile steps, bounces, surface searches, craters, terrain generation,
 * robot moves, turn changes and blast damage are each fed chosen coordinates and compared with
 * exact expected numbers.
 */
package BrivoLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules that a game in play rests on. A game is started and left once, so that the map, the
 * robots and the projectiles exist; the game thread then waits at the main menu.
 */
@RunWith(EmulatorRunner.class)
public class RulesTest {

    /**
     * Holds the same array as GameCanvas.robots once ready() runs, so writes through it change the
     * robots the game code reads.
     */
    static Robot[] robots;

    /**
     * Starts and leaves a game only while terrainBits is still null, so the first test builds the
     * map and robots and later tests reuse them. It then zeroes the wind and current robot, and
     * the health, score and flash timer of the first four robots, leaving every robot dead until a
     * test places it.
     */
    static void ready() throws Exception {
        if (GameCanvas.terrainBits == null) {
            Driver.newGame(0);
            Driver.exitGame();
        }
        Driver.mainMenu();
        robots = GameCanvas.robots;
        GameCanvas.wind = 0;
        GameCanvas.currentRobot = 0;
        for (int i = 0; i < 4; i++) {
            robots[i].health = 0;
            robots[i].score = 0;
            robots[i].flashTimer = 0;
        }
    }

    /** Fills the map with solid pixels where solid(x, y) says so. */
    abstract static class Terrain {
        abstract boolean solid(int x, int y);

        /**
         * Rewrites all 512 columns by 240 rows, so no earlier map survives. Each column packs its
         * rows 32 to a long, with row y in word y / 32 at bit y % 32, so row 100 is bit 4 of word
         * 3.
         */
        void fill() {
            for (int x = 0; x < 512; x++)
                for (int y = 0; y < 240; y++) {
                    long bit = 1 << (y % 32);
                    if (solid(x, y))
                        GameCanvas.terrainBits[x][y / 32] |= bit;
                    else
                        GameCanvas.terrainBits[x][y / 32] &= ~bit;
                }
        }
    }

    /**
     * Makes every row from row down solid and everything above it air; ground(0) fills the whole
     * map and ground(240) leaves it empty.
     */
    static void ground(final int row) {
        new Terrain() {
            boolean solid(int x, int y) {
                return y >= row;
            }
        }.fill();
    }

    /**
     * Full health makes the robot count as alive for hits, scoring and turn order; its angle and
     * score are left as they were.
     */
    static void place(Robot r, int x, int y) {
        r.x = x;
        r.y = y;
        r.health = 100;
    }

    @Test
    public void stepProjectileStopsAtTerrainAndRobotsAndMissesOffTheMap() throws Exception {
        ready();
        ground(100);
        // With ground from row 100, a shot from (10, 50) toward (30, 150) must stop at (30, 100)
        // with hitRobot -1, meaning no robot.
        assertTrue(GameCanvas.stepProjectile(10, 50, 30, 150));
        assertEquals(30, GameCanvas.resultX);
        assertEquals(100, GameCanvas.resultY);
        assertEquals(-1, GameCanvas.hitRobot);
        // From (300, 95) toward (290, 120) the reported stop is (295, 100).
        assertTrue(GameCanvas.stepProjectile(300, 95, 290, 120));
        assertEquals(295, GameCanvas.resultX);
        assertEquals(100, GameCanvas.resultY);
        // Both ends lie above row 100 and touch nothing, so the step returns false.
        assertFalse(GameCanvas.stepProjectile(300, 50, 290, 60));

        // With robot 1 at (200, 100), a level shot along row 92 from x 190 stops at x 194, six
        // pixels short of the robot's x, and hitRobot names robot 1.
        place(robots[1], 200, 100);
        assertTrue(GameCanvas.stepProjectile(190, 92, 210, 92));
        assertEquals(1, GameCanvas.hitRobot);
        assertEquals(194, GameCanvas.resultX);

        // Leaving the map through the top, right or left edge returns false.
        assertFalse(GameCanvas.stepProjectile(50, 3, 40, -10));
        assertFalse(GameCanvas.stepProjectile(505, 50, 530, 50));
        assertFalse(GameCanvas.stepProjectile(5, 50, -10, 60));
        // With ground(240) nothing is solid, yet a shot passing below row 239 still stops, at
        // resultY 240.
        ground(240);
        assertTrue(GameCanvas.stepProjectile(20, 230, 20, 260));
        assertEquals(240, GameCanvas.resultY);
    }

    /**
     * Always bounces at (100, 100); the returned new x speed must also be in resultX, and the new
     * y speed is read through getResultY().
     */
    static void assertBounce(int vx, int vy, int newVx, int newVy) {
        assertEquals(newVx, GameCanvas.bounce(100, 100, vx, vy));
        assertEquals(newVx, GameCanvas.resultX);
        assertEquals(newVy, GameCanvas.getResultY());
    }

    @Test
    public void bounceTurnsOffFloorsCeilingsWallsAndSlopes() throws Exception {
        ready();
        // Each map puts a flat or 45-degree surface through (100, 100). Floors and ceilings flip
        // vy and walls flip vx. Slopes swap the two speeds, negating both on the x + y slopes, as
        // (3, 5) becomes (-5, -3), but not on the y = x slopes.
        ground(100);
        assertBounce(3, 5, 3, -5);
        assertBounce(-3, 5, -3, -5);
        new Terrain() {
            boolean solid(int x, int y) {
                return y <= 100;
            }
        }.fill();
        assertBounce(3, -5, 3, 5);
        assertBounce(-3, -5, -3, 5);
        new Terrain() {
            boolean solid(int x, int y) {
                return x >= 100;
            }
        }.fill();
        assertBounce(3, 5, -3, 5);
        assertBounce(3, -5, -3, -5);
        new Terrain() {
            boolean solid(int x, int y) {
                return x <= 100;
            }
        }.fill();
        assertBounce(-3, 5, 3, 5);
        assertBounce(-3, -5, 3, -5);
        new Terrain() {
            boolean solid(int x, int y) {
                return x + y >= 200;
            }
        }.fill();
        assertBounce(3, 5, -5, -3);
        new Terrain() {
            boolean solid(int x, int y) {
                return x + y <= 200;
            }
        }.fill();
        assertBounce(-3, -5, 5, 3);
        new Terrain() {
            boolean solid(int x, int y) {
                return y >= x;
            }
        }.fill();
        assertBounce(-3, 5, 5, -3);
        new Terrain() {
            boolean solid(int x, int y) {
                return y <= x;
            }
        }.fill();
        assertBounce(3, -5, -5, 3);
    }

    @Test
    public void findSurfaceFromTheAirFromTheGroundAndOffTheMap() throws Exception {
        ready();
        // Ground from row 100 plus a floating band at rows 80 to 89, with columns 500 and up left
        // empty.
        new Terrain() {
            boolean solid(int x, int y) {
                return x < 500 && (y >= 100 || y >= 80 && y < 90);
            }
        }.fill();
        // From the air the search goes down to the first solid row: starting at 10 it lands on the
        // band at 80, and at 95 on the ground at 100.
        assertEquals(80, GameCanvas.findSurface(50, 10));
        assertEquals(100, GameCanvas.findSurface(50, 95));
        // Starting inside solid it returns the top of that solid run: 150 gives 100 and 85 gives
        // 80.
        assertEquals(100, GameCanvas.findSurface(50, 150));
        assertEquals(80, GameCanvas.findSurface(50, 85));
        // An empty column, and columns -1 and 512 off the map, all give 239, the bottom row.
        assertEquals(239, GameCanvas.findSurface(505, 10));
        assertEquals(239, GameCanvas.findSurface(-1, 10));
        assertEquals(239, GameCanvas.findSurface(512, 10));
    }

    @Test
    public void explodeClearsTheCraterInBothHalvesAndAtTheEdges() throws Exception {
        ready();
        ground(100);
        // A size-2 blast at (256, 100) clears row 100 from 241 to 272 and the centre column down
        // to row 115, keeping 240, 273 and row 116 solid.
        GameCanvas.explode(256, 100, 2);
        for (int x = 241; x <= 272; x++)
            assertFalse(GameCanvas.isSolid(x, 100));
        assertTrue(GameCanvas.isSolid(240, 100));
        assertTrue(GameCanvas.isSolid(273, 100));
        assertFalse(GameCanvas.isSolid(256, 115));
        assertTrue(GameCanvas.isSolid(256, 116));
        // The crater must be painted in the background colour in both image halves; the mask drops
        // the alpha byte that getRGB returns.
        int[] pixel = new int[1];
        GameCanvas.mainBuffer.getRGB(pixel, 0, 1, 250, 110, 1, 1);
        assertEquals(GameCanvas.backgroundColor, pixel[0] & 0xFFFFFF);
        GameCanvas.rightBuffer.getRGB(pixel, 0, 1, 10, 110, 1, 1);
        assertEquals(GameCanvas.backgroundColor, pixel[0] & 0xFFFFFF);

        // Size-4 blasts three pixels from either edge are clipped to the map: columns 0 to 11 and
        // 501 to 511 are cleared, while 12 and 500 stay solid.
        GameCanvas.explode(3, 100, 4);
        assertFalse(GameCanvas.isSolid(0, 100));
        assertFalse(GameCanvas.isSolid(11, 100));
        assertTrue(GameCanvas.isSolid(12, 100));
        GameCanvas.explode(508, 100, 4);
        assertFalse(GameCanvas.isSolid(511, 100));
        assertFalse(GameCanvas.isSolid(501, 100));
        assertTrue(GameCanvas.isSolid(500, 100));
    }

    @Test
    public void drawTerrainRebuildsEveryRowOfTheMap() throws Exception {
        ready();
        // Style 1 and the same seed 10 give the same generated map both times, so only the earlier
        // map contents differ.
        GameCanvas.terrainStyle = 1;
        // Rows 224 to 239 are bits 0 to 15 of word 7, since 224 / 32 is 7 with no remainder.
        long[][] rows224to239 = new long[2][512];
        for (int k = 0; k < 2; k++) {
            // The same map is drawn over a full map and over an empty one.
            ground(k * 240);
            GameCanvas.random = new Random(10);
            GameCanvas.drawTerrain(GameCanvas.mainBuffer, GameCanvas.rightBuffer);
            for (int x = 0; x < 512; x++)
                rows224to239[k][x] = GameCanvas.terrainBits[x][7] & 0xFFFF;
        }
        // Requiring some heightMap entry beyond 224 makes sure the generated map reaches into the
        // compared rows.
        int deep = 0;
        for (int x = 0; x < 512; x++)
            if (GameCanvas.heightMap[x] > 224)
                deep++;
        assertTrue(deep > 0);
        assertArrayEquals(rows224to239[1], rows224to239[0]);
    }

    @Test
    public void robotWalksUpSmallRisesFallsFourPixelsAPassAndDiesOnce() throws Exception {
        ready();
        // Ground heights by column: 110 up to 40, 100 from 41 to 59, 97 from 60 to 69 and 90 from
        // 70.
        new Terrain() {
            boolean solid(int x, int y) {
                return y >= (x <= 40 ? 110 : x < 60 ? 100 : x < 70 ? 97 : 90);
            }
        }.fill();
        Robot r = robots[0];
        // A 3-pixel rise from 100 to 97 is climbed. The 7-pixel rise at column 70 blocks the step,
        // leaving the robot at 69, yet the call still returns true.
        place(r, 59, 100);
        r.setAngle(45);
        assertTrue(r.moveX(1));
        assertEquals(60, r.x);
        assertEquals(97, r.y);
        place(r, 69, 97);
        assertTrue(r.moveX(1));
        assertEquals(69, r.x);
        assertEquals(97, r.y);
        // Stepping left onto ground at 110 falls 4 pixels a call, 100 to 104 to 108, returning
        // false while airborne and true once resting at 110. The leftward step also makes the
        // angle negative.
        place(r, 41, 100);
        assertFalse(r.moveX(-1));
        assertEquals(40, r.x);
        assertEquals(104, r.y);
        assertTrue(r.angle < 0);
        assertFalse(r.moveX(0));
        assertTrue(r.moveX(0));
        assertEquals(110, r.y);

        // Robots stand at x 50, 150, 250 and 350, and setHealth clamps -5 to 0. After that death
        // and a further hit on the dead robot, every other robot holds 10 points and robot 2 none.
        for (int i = 0; i < 4; i++)
            place(robots[i], 100 * i + 50, 100);
        robots[2].damage(30);
        assertEquals(70, robots[2].health);
        robots[2].setHealth(-5);
        assertEquals(0, robots[2].health);
        robots[2].damage(10);
        for (int i = 0; i < 4; i++)
            assertEquals(i == 2 ? 0 : 10, robots[i].score);
    }

    @Test
    public void nextTurnSkipsTheDeadChangesTheWindOnWrappingAndEndsTheGame() throws Exception {
        ready();
        // From robot 1, nextTurn skips dead robot 2 to reach 3 and keeps the wind. It then wraps
        // to 0 and draws a new wind between -3 and 3.
        GameCanvas.shellCount = 0;
        GameCanvas.shotCountdown = 100;
        for (int i = 0; i < 4; i++)
            robots[i].health = i == 2 ? 0 : 100;
        GameCanvas.currentRobot = 1;
        GameCanvas.wind = 9;
        BrivoLia.game.nextTurn();
        assertEquals(3, GameCanvas.currentRobot);
        assertEquals(9, GameCanvas.wind);
        assertEquals(6, GameCanvas.state);
        BrivoLia.game.nextTurn();
        assertEquals(0, GameCanvas.currentRobot);
        assertTrue(GameCanvas.wind > -4 && GameCanvas.wind < 4);
        assertEquals(2, GameCanvas.state);
        // With only robot 0 alive, nextTurn sets state 13 and keeps robot 0 as the current robot.
        robots[1].health = 0;
        robots[3].health = 0;
        BrivoLia.game.nextTurn();
        assertEquals(13, GameCanvas.state);
        assertEquals(0, GameCanvas.currentRobot);
    }

    /** Explodes a projectile of the given type at (200, 100) with the robots at the given distances. */
    static void blast(int type, Robot direct, int[] distances) {
        // On an empty map the robots hang at row 100, each the given distance to the right of the
        // blast. A zero-speed launch with frame 1 and 20 updates applies the damage at (200, 100).
        ground(240);
        for (int i = 0; i < 4; i++)
            place(robots[i], 200 + distances[i], 100);
        Projectile p = new Projectile();
        p.launch(type, 200, 100, 0, 0, 0);
        p.hitTarget = direct;
        p.frame = 1;
        for (int i = 0; i < 20; i++)
            p.update();
    }

    @Test
    public void damageFallsOffWithDistanceForMissileBombAndPellets() throws Exception {
        ready();
        // Each row of rings pairs with the row of damage below it. Missile distances 3, 8 and 14
        // take 8, 4 and 2; bomb distances 5, 12 and 20 take 40, 20 and 15. Pellets hurt only at 2,
        // by 1, and robot 0 at 30 takes nothing.
        int[][] rings = {{30, 3, 8, 14}, {30, 5, 12, 20}, {30, 2, 6, 40}};
        int[][] damage = {{0, 8, 4, 2}, {0, 40, 20, 15}, {0, 1, 0, 0}};
        int[] types = {1, 2, 0};
        for (int t = 0; t < 3; t++) {
            // Robot 0 is the current robot from ready() and collects 6 points for the missile and
            // the bomb and 1 for pellets; its score is reset before each blast.
            robots[0].score = 0;
            blast(types[t], null, rings[t]);
            for (int i = 0; i < 4; i++)
                assertEquals(100 - damage[t][i], robots[i].health);
            assertEquals(t == 2 ? 1 : 6, robots[0].score);
        }
        // A direct hit on robot 1 at distance 0 costs 16 for the missile, 40 for the bomb and 1
        // for pellets.
        int[] direct = {16, 40, 1};
        for (int t = 0; t < 3; t++) {
            blast(types[t], robots[1], new int[] {30, 0, 40, 40});
            assertEquals(100 - direct[t], robots[1].health);
        }

        // A pellet waits its delay, flies straight without gravity and vanishes on its 15th tick.
        ground(240);
        Projectile pellet = new Projectile();
        // Two updates leave the pellet at x 100; the third moves it 5 pixels to 105 at the same y.
        pellet.launch(0, 100, 50, 90, 100, 2);
        pellet.update();
        pellet.update();
        assertEquals(100, pellet.posX);
        pellet.update();
        assertEquals(105, pellet.posX);
        assertEquals(50, pellet.posY);
        // That first move is one of 14 updates returning true; the update that returns false
        // leaves type -1, frame 0 and y still 50.
        int moves = 1;
        while (pellet.update())
            moves++;
        assertEquals(14, moves);
        assertEquals(-1, pellet.type);
        assertEquals(50, pellet.posY);
        assertEquals(0, pellet.frame);
    }
}
