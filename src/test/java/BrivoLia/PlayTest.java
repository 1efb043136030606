/*
 * Plays games on the game canvas by sending key presses and releases, then polling the shared game
 * statics until an expected state appears. It covers walking, aiming and jumping, charged shots,
 * the weapon panel, the free camera, the in-game menu, computer turns, every weapon, mines and
 * crates, and the end of a game with its results and high scores. Seeding GameCanvas.random before
 * a game keeps its random choices the same from run to run. The static helpers wrap common key
 * sequences: arm and fire aim and shoot, pan moves the camera to a bound, and endTurn ends a turn
 * through the in-game menu.
 */
package BrivoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A game in play, driven with the canvas's keys. */
@RunWith(EmulatorRunner.class)
public class PlayTest {

    /**
     * Counts the solid pixels over a 512 by 240 area, so a crater shows up as a drop in the count.
     */
    static int solidBits() {
        int n = 0;
        for (int x = 0; x < 512; x++)
            for (int y = 0; y < 240; y++)
                if (GameCanvas.isSolid(x, y))
                    n++;
        return n;
    }

    @Test
    public void robotWalksAimsAndJumps() throws Exception {
        GameCanvas.random = new Random(1);
        Driver.newGame(0);
        final Robot r = GameCanvas.robots[0];
        final int x0 = r.x;
        // Holding 4 walks the robot left and turns its aim to a negative angle. Once it has
        // landed, the right key turns the aim back to a positive angle.
        Driver.hold(Canvas.KEY_NUM4, 400);
        assertTrue(r.x < x0);
        assertTrue(r.angle < 0);
        new Driver.Until() {
            boolean met() {
                return r.y == GameCanvas.findSurface(r.x, r.y - 1);
            }
        }.waitFor("the robot on the surface");
        Driver.hold(BrivoLia.game.getKeyCode(Canvas.RIGHT), 400);
        assertTrue(r.angle > 0);

        // Holding 2 from angle 7 stops at 1, and holding DOWN from 129 stops at 135. The HUD must
        // show the same 1 through displayValue.
        r.setAngle(7);
        Driver.hold(Canvas.KEY_NUM2, 400);
        assertEquals(1, r.angle);
        new Driver.Until() {
            boolean met() {
                return GameCanvas.displayValue == 1;
            }
        }.waitFor("the angle in the HUD");
        r.setAngle(129);
        Driver.hold(BrivoLia.game.getKeyCode(Canvas.DOWN), 400);
        assertEquals(135, r.angle);

        final int x1 = r.x;
        final int y1 = r.y;
        // Key 3 starts a jump. The robot must rise more than 5 pixels, and after the release it
        // must land more than 5 pixels right of where it took off.
        BrivoLia.game.keyPressed(Canvas.KEY_NUM3);
        new Driver.Until() {
            boolean met() {
                return r.y < y1 - 5;
            }
        }.waitFor("a jump");
        BrivoLia.game.keyReleased(Canvas.KEY_NUM3);
        new Driver.Until() {
            boolean met() {
                return r.x > x1 + 5 && r.y == GameCanvas.findSurface(r.x, r.y - 1);
            }
        }.waitFor("a jump to the right");

        // Once aiming has ended (runGame then sets hudFlags to 1), the timer is set short.
        BrivoLia.game.keyPressed(Canvas.KEY_POUND);
        new Driver.Until() {
            boolean met() {
                return GameCanvas.state == 0 && GameCanvas.hudFlags == 1;
            }
        }.waitFor("free camera");
        // A 300 ms timer lets the turn run out quickly once # is pressed again, so the next turn
        // belongs to robot 1.
        GameCanvas.timerMs = 300;
        BrivoLia.game.keyPressed(Canvas.KEY_POUND);
        Driver.turnOf(1, 6);
        Driver.exitGame();
    }

    @Test
    public void chargedShotCratersHurtsAndPassesTheTurn() throws Exception {
        // Robot 1 is placed on the surface 12 pixels right of the shooter, the wind is zeroed and
        // the aim set to 135. The solid count is taken before firing so the crater can be
        // measured.
        GameCanvas.random = new Random(2);
        Driver.playersGame(2, 0);
        GameCanvas.wind = 0;
        Robot shooter = GameCanvas.robots[0];
        Robot other = GameCanvas.robots[1];
        other.x = shooter.x + 12;
        other.y = GameCanvas.findSurface(other.x, 0);
        shooter.setAngle(135);
        final int y0 = other.y;
        int solid = solidBits();

        // Holding 5 charges the power in state 3 until it reaches 200. Releasing fires, and the
        // turn then passes to robot 1.
        BrivoLia.game.keyPressed(Canvas.KEY_NUM5);
        new Driver.Until() {
            boolean met() {
                return GameCanvas.power >= 200;
            }
        }.waitFor("the power to charge");
        assertEquals(3, GameCanvas.state);
        BrivoLia.game.keyReleased(Canvas.KEY_NUM5);
        Driver.turnOf(1, 0);

        // Afterwards the missile count reads 4. The shot's last position is not solid, and its
        // buffer pixel, with the alpha byte masked off by 0xFFFFFF, equals the background colour.
        assertEquals(4, shooter.ammo[1]);
        assertTrue(solidBits() < solid);
        Projectile shot = GameCanvas.particles[0];
        assertFalse(GameCanvas.isSolid(shot.posX, shot.posY));
        int[] pixel = new int[1];
        GameCanvas.mainBuffer.getRGB(pixel, 0, 1, shot.posX, shot.posY, 1, 1);
        assertEquals(GameCanvas.backgroundColor, pixel[0] & 0xFFFFFF);
        // The neighbour loses health and falls (a larger y is lower), the shooter gains score, and
        // isClear holds for both robots.
        assertTrue(other.health < 100);
        assertTrue(shooter.score > 0);
        assertTrue(other.y > y0);
        for (int i = 0; i < 2; i++)
            assertTrue(GameCanvas.robots[i].isClear());
        Driver.exitGame();
    }

    /** The robot's weapon counts added up; the two that never run out are made countable. */
    static int ammo(Robot r) {
        // A negative count in slot 0 marks the unlimited pair, slots 0 and 5. Setting both to 3
        // means sums taken before and after a turn differ only by the limited weapons used.
        if (r.ammo[0] < 0) {
            r.ammo[0] = 3;
            r.ammo[5] = 3;
        }
        int n = 0;
        for (int i = 0; i < 7; i++)
            n += r.ammo[i];
        return n;
    }

    @Test
    public void weaponPanelCyclesAndTakesOnlyWeaponsWithAmmo() throws Exception {
        Driver.newGame(0);
        Robot r = GameCanvas.robots[0];
        // Slot 2 is emptied, so taking weapon 2 must fail.
        r.ammo[2] = 0;
        Driver.tap(Canvas.KEY_STAR);
        new Driver.Until() {
            boolean met() {
                return GameCanvas.selectedWeapon == 1;
            }
        }.waitFor("the panel on the missile");
        // From weapon 1, keys 2 and UP each step back, to 0 and then round to 6. Keys 8, 6 and 6
        // then step forward, round through 0 and 1 to 2.
        Driver.tap(Canvas.KEY_NUM2);
        Driver.tap(BrivoLia.game.getKeyCode(Canvas.UP));
        assertEquals(6, GameCanvas.selectedWeapon);
        Driver.tap(Canvas.KEY_NUM8);
        Driver.tap(Canvas.KEY_NUM6);
        Driver.tap(Canvas.KEY_NUM6);
        assertEquals(2, GameCanvas.selectedWeapon);
        // Key 5 on the empty weapon 2 shows a count of 0 and leaves the panel open in state 7.
        // Stepping to weapon 3 shows 2, and * takes it, returning to aiming in state 2 with mode
        // 3.
        Driver.tap(Canvas.KEY_NUM5);
        assertEquals(0, GameCanvas.weaponAmmo);
        assertEquals(7, GameCanvas.state);
        Driver.tap(Canvas.KEY_NUM6);
        assertEquals(2, GameCanvas.weaponAmmo);
        Driver.tap(Canvas.KEY_STAR);
        Driver.state(2);
        assertEquals(3, r.mode);
        Driver.exitGame();
    }

    /** Holds a key until the camera reaches the given position, then checks that it stays there. */
    static void pan(int key, final boolean x, final int bound) throws InterruptedException {
        // The key is sent as the game action's key code, and keyReleased(0) then ends the hold.
        // The 200 ms wait before the last check shows that the camera stays at the bound rather
        // than just passing it.
        BrivoLia.game.keyPressed(BrivoLia.game.getKeyCode(key));
        new Driver.Until() {
            boolean met() {
                return (x ? GameCanvas.cameraX : GameCanvas.cameraY) == bound;
            }
        }.waitFor("the camera at " + bound);
        Thread.sleep(200);
        BrivoLia.game.keyReleased(0);
        assertEquals(bound, x ? GameCanvas.cameraX : GameCanvas.cameraY);
    }

    @Test
    public void freeCameraPansWithinTheMap() throws Exception {
        Driver.newGame(0);
        Driver.tap(Canvas.KEY_POUND);
        Driver.state(0);
        // The camera is bounded by 0 and MAX_TERRAIN_X - canvasWidth - 1 across, and by -60 and
        // MAP_HEIGHT - canvasHeight + 16 down. Moving it to 10 and 20 before the second pan on
        // each axis shortens the way to the far bound.
        pan(Canvas.RIGHT, true, GameCanvas.MAX_TERRAIN_X - GameCanvas.canvasWidth - 1);
        GameCanvas.cameraX = 10;
        pan(Canvas.LEFT, true, 0);
        pan(Canvas.UP, false, -60);
        GameCanvas.cameraY = 20;
        pan(Canvas.DOWN, false, GameCanvas.MAP_HEIGHT - GameCanvas.canvasHeight + 16);
        // Key 5 leaves the free camera and returns to aiming in state 2.
        Driver.tap(Canvas.KEY_NUM5);
        Driver.state(2);
        Driver.exitGame();
    }

    @Test
    public void inGameMenuContinuesOpensOptionsEndsTurnsAndExits() throws Exception {
        Driver.newGame(0);
        // Key 7 opens the in-game menu titled strings[44], with entries strings[45..48]. Entry 0
        // returns to the canvas. keyAction back at 0 shows the game has taken the answer, still
        // aiming in state 2.
        BrivoLia.game.keyPressed(Canvas.KEY_NUM7);
        javax.microedition.lcdui.List menu = Driver.list(BrivoLia.strings[44]);
        for (int i = 0; i < 4; i++)
            assertEquals(BrivoLia.strings[45 + i], menu.getString(i));
        Driver.choose(menu, 0);
        Driver.waitFor(GameCanvas.class);
        new Driver.Until() {
            boolean met() {
                return GameCanvas.keyAction == 0;
            }
        }.waitFor("the game to take the menu's answer");
        assertEquals(2, GameCanvas.state);

        // Entry 2 opens the options list, and backing out returns to the in-game menu. There,
        // entry 1 ends the turn and hands it to robot 1.
        Driver.menu(2);
        Driver.back(Driver.list(BrivoLia.strings[28]));
        Driver.choose(Driver.list(BrivoLia.strings[44]), 1);
        Driver.turnOf(1, 6);

        Robot computer = GameCanvas.robots[1];
        // Ending the computer's turn at once through the menu must leave its weapon counts
        // unchanged.
        int ammo = ammo(computer);
        Driver.menu(1);
        Driver.turnOf(2, 6);
        assertEquals(ammo, ammo(computer));

        Driver.exitGame();
        // After leaving the game, state is expected to read -123.
        assertEquals(-123, GameCanvas.state);
    }

    @Test
    public void computerAimsFiresOnceAndSkipsTheDead() throws Exception {
        GameCanvas.random = new Random(7);
        // With robot 2 dead, computer robot 1 must pick a living target other than itself and fire
        // once. The next turn must then go to robot 3, passing over robot 2.
        Driver.newGame(2);
        GameCanvas.wind = 0;
        GameCanvas.robots[2].setHealth(0);
        Robot computer = GameCanvas.robots[1];
        int ammo = ammo(computer);
        Driver.menu(1);
        Driver.turnOf(1, 6);
        new Driver.Until() {
            boolean met() {
                return GameCanvas.state == 4 || GameCanvas.state == 10;
            }
        }.waitFor("the computer's shot");
        int target = computer.targetIndex;
        assertTrue(target != 1 && GameCanvas.robots[target].health > 0);
        Driver.turnOf(3, 6);
        // The shot costs one from the counted total and must end within 20 pixels across of its
        // target.
        assertEquals(ammo - 1, ammo(computer));
        Projectile shot = GameCanvas.particles[0];
        int dx = shot.posX - GameCanvas.robots[target].x;
        assertTrue("missed by " + dx, dx > -20 && dx < 20);
        Driver.exitGame();
    }

    /** Gives the current robot a weapon and an angle in free camera, then goes to aiming. */
    static Robot arm(int mode, int angle) throws InterruptedException {
        Robot r = GameCanvas.robots[GameCanvas.currentRobot];
        r.setMode(mode);
        r.setAngle(angle);
        Driver.tap(Canvas.KEY_POUND);
        // The air strike, mode 6, goes to state 9 to place its marker, and every other weapon goes
        // to aiming in state 2.
        Driver.state(mode == 6 ? 9 : 2);
        return r;
    }

    /** Holds 5 until the gauge reaches the given power, then releases it. */
    static void fire(final int power) throws InterruptedException {
        BrivoLia.game.keyPressed(Canvas.KEY_NUM5);
        new Driver.Until() {
            boolean met() {
                // The wait also ends once the state has moved past 3, so it cannot hang if the
                // shot has already left charging. fire(0) therefore releases as soon as charging
                // starts.
                return GameCanvas.state > 3 || GameCanvas.state == 3 && GameCanvas.power >= power;
            }
        }.waitFor("power " + power);
        BrivoLia.game.keyReleased(Canvas.KEY_NUM5);
    }

    @Test
    public void everyWeaponFiresAndTakesOneFromItsCount() throws Exception {
        GameCanvas.random = new Random(3);
        Driver.playersGame(2, 0);
        // Free camera is entered first, because arm taps # to leave it.
        Driver.tap(Canvas.KEY_POUND);
        Driver.state(0);
        Projectile[] shots = GameCanvas.particles;

        // Machine gun: fifteen pellets at once, a count of -1 that never runs out.
        for (int i = 0; i < 15; i++)
            shots[i].lifetime = 999;
        Robot r = arm(0, 90);
        fire(0);
        Driver.turnOf(1, 0);
        // Each of the first fifteen particles must have been rewritten below 15 from the 999 set
        // before firing, and slot 0 stays at -1.
        for (int i = 0; i < 15; i++)
            assertTrue(shots[i].lifetime < 15);
        assertEquals(-1, r.ammo[0]);

        // Bomb: on flat ground, a crater wider than the missile's 16 columns.
        for (int x = 0; x < 512; x++)
            for (int w = 0; w < 8; w++)
                GameCanvas.terrainBits[x][w] = w < 5 ? 0 : (w > 5 ? -1 : 0xFFFFFFFFFFFF0000L);
        GameCanvas.robots[1].y = 176;
        // The loop gave every column the same words: 0 to 4 empty, word 5 with its upper 48 bits
        // set, and words 6 and 7 full, making flat ground. A copy of each column is kept so the
        // columns the blast changed can be counted.
        long[][] before = new long[512][];
        for (int x = 0; x < 512; x++)
            before[x] = (long[]) GameCanvas.terrainBits[x].clone();
        r = arm(2, 135);
        fire(100);
        Driver.turnOf(0, 0);
        int changed = 0;
        for (int x = 0; x < 512; x++)
            if (!java.util.Arrays.equals(before[x], GameCanvas.terrainBits[x]))
                changed++;
        assertTrue("crater " + changed, changed > 16);
        assertEquals(0, r.ammo[2]);

        // Bouncing bomb: two bounces, then the blast.
        r = arm(5, 60);
        fire(300);
        Driver.turnOf(1, 0);
        // The bouncing bomb has no bounces left and its frame count has passed 20, while its slot
        // still reads -1.
        assertEquals(0, shots[0].bouncesLeft);
        assertTrue(shots[0].frame > 20);
        assertEquals(-1, r.ammo[5]);

        // Mine: laid on the ground, it goes off under the next robot that comes near.
        r = arm(4, 90);
        // Robot 1 lays the mine, which costs one and leaves 1. It becomes the newest shell, type
        // 4, resting on the surface. Robot 0, armed with mode 3, is then moved onto the mine and
        // is hurt once its type turns negative.
        fire(0);
        Driver.turnOf(0, 0);
        assertEquals(1, r.ammo[4]);
        final Projectile mine = GameCanvas.shells[GameCanvas.shellCount - 1];
        assertEquals(4, mine.type);
        assertEquals(mine.posY, GameCanvas.findSurface(mine.posX, mine.posY - 1));
        r = arm(3, 45);
        r.x = mine.posX;
        new Driver.Until() {
            boolean met() {
                return mine.type < 0;
            }
        }.waitFor("the mine");
        assertTrue(r.health < 100);

        // Timed bomb: five seconds in which the robot walks away from it.
        final int x0 = r.x;
        // With mode 3, key 5 lays the timed bomb at once and enters state 11. While 4 is held for
        // a second, the robot walks more than 10 pixels left and the bomb stays at x0 with frame
        // 0. By robot 1's turn the bomb's frame has passed 20.
        BrivoLia.game.keyPressed(Canvas.KEY_NUM5);
        Driver.state(11);
        assertEquals(1, r.ammo[3]);
        Driver.hold(Canvas.KEY_NUM4, 1000);
        assertTrue(r.x < x0 - 10);
        assertEquals(x0, shots[0].posX);
        assertEquals(0, shots[0].frame);
        Driver.turnOf(1, 0);
        assertTrue(shots[0].frame > 20);

        // Air strike: the marker moves, 5 sends the plane and its five bombs.
        r = arm(6, 45);
        // The marker must appear, with aimCursorX at 0 or more, and then move more than 20 pixels
        // right while 6 is held.
        new Driver.Until() {
            boolean met() {
                return GameCanvas.aimCursorX >= 0;
            }
        }.waitFor("the target marker");
        final int marker = GameCanvas.aimCursorX;
        BrivoLia.game.keyPressed(Canvas.KEY_NUM6);
        new Driver.Until() {
            boolean met() {
                return GameCanvas.aimCursorX > marker + 20;
            }
        }.waitFor("the marker to move");
        BrivoLia.game.keyReleased(Canvas.KEY_NUM6);
        Driver.tap(Canvas.KEY_NUM5);
        Driver.state(10);
        assertEquals(0, r.ammo[6]);
        // After the turn passes, only the first five of the fifteen particles carry
        // projectileImages[1].
        Driver.turnOf(0, 0);
        for (int i = 0; i < 15; i++)
            assertEquals(i < 5, shots[i].image == GameCanvas.projectileImages[1]);
        Driver.exitGame();
    }

    /** Ends the current turn through the in-game menu and waits for the next robot's. */
    static void endTurn(int next) throws InterruptedException {
        Driver.menu(1);
        Driver.turnOf(next, 0);
    }

    @Test
    public void minesGoOffAndEveryThirdTurnBringsACrate() throws Exception {
        // With seed 4, a two-player game starts with five shells, the third of them a mine on the
        // surface. Moving robot 0 onto it sets it off.
        GameCanvas.random = new Random(4);
        Driver.playersGame(2, 0);
        assertEquals(5, GameCanvas.shellCount);
        final Projectile mine = GameCanvas.shells[2];
        assertEquals(4, mine.type);
        assertEquals(mine.posY, GameCanvas.findSurface(mine.posX, mine.posY - 1));
        Robot walker = GameCanvas.robots[0];
        walker.x = mine.posX;
        new Driver.Until() {
            boolean met() {
                return mine.type < 0;
            }
        }.waitFor("the mine");
        assertTrue(walker.health < 100);

        // The first two ended turns add nothing. The third adds a sixth shell, a crate of type 7
        // resting on the surface.
        endTurn(1);
        endTurn(0);
        assertEquals(5, GameCanvas.shellCount);
        endTurn(1);
        assertEquals(6, GameCanvas.shellCount);
        Projectile crate = GameCanvas.shells[5];
        assertEquals(7, crate.type);
        assertEquals(crate.posY, GameCanvas.findSurface(crate.posX, crate.posY - 1));

        // A robot beside the first crate keeps the next drop away from both.
        Robot taker = GameCanvas.robots[1];
        // With robot 1 10 pixels from the crate, the crate's lifetime at 0 and shotCountdown at 1,
        // the next ended turn drops another crate. It must land at least 12 pixels from both the
        // first crate and robot 1.
        taker.x = crate.posX + 10;
        crate.lifetime = 0;
        GameCanvas.shotCountdown = 1;
        endTurn(0);
        Projectile next = GameCanvas.shells[6];
        assertEquals(7, next.type);
        assertTrue(Math.abs(next.posX - crate.posX) >= 12 && Math.abs(next.posX - taker.x) >= 12);

        // In free camera nothing else updates the crate; the seed makes it a bomb.
        taker.x = crate.posX;
        taker.y = crate.posY;
        int bombs = taker.ammo[2];
        // Finds the first seed whose first nextInt() gives 2 for Math.abs(n % 7). The crate,
        // updated with robot 1 standing on it, is then expected to give weapon 2: update returns
        // false, the type becomes -1, message strings[73] shows, and the bomb count rises by one.
        int seed = 0;
        while (Math.abs(new Random(seed).nextInt() % 7) != 2)
            seed++;
        GameCanvas.random = new Random(seed);
        assertFalse(crate.update());
        assertEquals(-1, crate.type);
        assertEquals(BrivoLia.strings[73], GameCanvas.messageText);
        assertEquals(bombs + 1, taker.ammo[2]);
        Driver.exitGame();

        // A second game, started with 2 as the second argument and put in free camera, must still
        // hold five shells after three turns.
        Driver.playersGame(2, 2);
        Driver.tap(Canvas.KEY_POUND);
        Driver.state(0);
        endTurn(1);
        endTurn(0);
        endTurn(1);
        assertEquals(5, GameCanvas.shellCount);
        Driver.exitGame();
    }

    @Test
    public void gameEndShowsResultsAndRanksAHighScore() throws Exception {
        // Table 2 is filled with 100 down to 10, so a score of 65 ranks fifth, between 70 and 60.
        String[] names = {"N0", "N1", "N2", "N3", "N4", "N5", "N6", "N7", "N8", "N9"};
        BrivoLia.saveScores(2, names, new int[] {100, 90, 80, 70, 60, 50, 40, 30, 20, 10});
        BrivoLia.playerName = "Zofia";
        Driver.newGame(2);
        Robot[] robots = GameCanvas.robots;
        // Robot 0's score goes from 55 to 65 when robot 1, the last one alive besides it, is set
        // to 0 health.
        robots[2].setHealth(0);
        robots[3].setHealth(0);
        robots[0].score = 55;
        robots[1].setHealth(0);
        assertEquals(65, robots[0].score);
        Driver.menu(1);

        // The results screen has 8 rows, the six labels in this order and robot 0's 65 in row 3.
        // Key 5 then asks for a name, prefilled with playerName.
        ScoreCanvas results = (ScoreCanvas) Driver.waitFor(ScoreCanvas.class);
        String[] labels = {BrivoLia.strings[50], BrivoLia.strings[52], BrivoLia.strings[53],
            BrivoLia.strings[57], BrivoLia.strings[54], BrivoLia.strings[58]};
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], results.labels[i]);
        assertEquals(65, results.values[3]);
        assertEquals(8, ScoreCanvas.rowCount);
        results.keyPressed(Canvas.KEY_NUM5);

        TextBox box = (TextBox) Driver.waitFor(TextBox.class);
        assertEquals(BrivoLia.strings[55], box.getTitle());
        assertEquals("Zofia", box.getString());
        box.setString("Eva");
        // After backing out of the name box, table 2's screen, titled strings[26], lists Eva in
        // row 5: the title is in row 0 and N0 to N3 are in rows 1 to 4.
        Driver.back(box);
        ScoreCanvas table = (ScoreCanvas) Driver.waitFor(ScoreCanvas.class);
        assertEquals(BrivoLia.strings[26], table.labels[0]);
        assertEquals("Eva", table.labels[5]);
        table.keyPressed(Canvas.KEY_NUM5);
        Driver.mainMenu();

        // The saved table moves N4 to N8 down one place and drops N9. The typed name is also
        // stored in the settings as playerName.
        String[] saved = new String[10];
        int[] scores = new int[10];
        BrivoLia.loadScores(2, saved, scores);
        assertEquals("N3", saved[3]);
        assertEquals("Eva", saved[4]);
        assertEquals(65, scores[4]);
        assertEquals("N4", saved[5]);
        assertEquals("N8", saved[9]);
        BrivoLia.playerName = "";
        BrivoLia.loadSettings();
        assertEquals("Eva", BrivoLia.playerName);
    }

    @Test
    public void gameEndOfSeveralPlayersListsEachAndAsksNoNameForALowScore() throws Exception {
        // With table 0 full of 1000s there is no place for a score of 10. The three-row results
        // screen therefore closes straight to the main menu without a name box.
        int[] high = new int[10];
        java.util.Arrays.fill(high, 1000);
        BrivoLia.saveScores(0, new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"}, high);
        Driver.playersGame(2, 0);
        GameCanvas.robots[1].setHealth(0);
        Driver.menu(1);
        ScoreCanvas results = (ScoreCanvas) Driver.waitFor(ScoreCanvas.class);
        assertEquals(3, ScoreCanvas.rowCount);
        assertEquals(BrivoLia.strings[57], results.labels[1]);
        assertEquals(10, results.values[1]);
        assertEquals(BrivoLia.strings[58], results.labels[2]);
        results.keyPressed(Canvas.KEY_NUM5);
        Driver.mainMenu();
    }
}
