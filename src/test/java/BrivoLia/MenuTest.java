/*
 * Drives each main-menu entry in the emulator and checks the game's statics afterwards: new game,
 * several players, high scores, options, about and help, the score and settings stores, the
 * choice-list helper and the frame loader. EmulatorRunner loads every test through one shared
 * MIDlet class loader, so all methods see the same game statics. For that reason each method
 * returns to the main menu, or puts back the flags it changed, before it ends.
 */
package BrivoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu's entries, each started from the menu as a player would. */
@RunWith(EmulatorRunner.class)
public class MenuTest {

    /**
     * Removes a record store and ignores any exception, so a store that does not exist yet counts
     * as already gone.
     */
    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    @Test
    public void newGameStartsFourRobotsOnTheChosenLevel() throws Exception {
        // Entry 0 opens the list titled strings[11]. Backing out of it must land on the main menu
        // with entry 0 still selected.
        Driver.choose(Driver.mainMenu(), 0);
        Driver.back(Driver.list(BrivoLia.strings[11]));
        assertEquals(0, Driver.mainMenu().getSelectedIndex());

        // With level 1 chosen the game holds four robots at full health, robot 0 for the player
        // and robots 1 to 3 for the computer, and the timer above 50 seconds.
        Driver.newGame(1);
        assertEquals(4, GameCanvas.robotCount);
        assertEquals(0, GameCanvas.playMode);
        assertEquals(1, GameCanvas.terrainStyle);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(5, GameCanvas.turnDelay);
        assertTrue(GameCanvas.timerMs > 50000);
        assertFalse(GameCanvas.robots[0].computerControlled);
        for (int i = 0; i < 4; i++) {
            Robot r = GameCanvas.robots[i];
            assertEquals(i > 0, r.computerControlled);
            assertEquals(100, r.health);
            // findSurface, called from the row just above each robot, gives back that robot's own
            // row, so each robot starts standing on the ground.
            assertEquals(r.y, GameCanvas.findSurface(r.x, r.y - 1));
        }
        Driver.exitGame();
    }

    @Test
    public void severalPlayersTakeTheModeAndMap() throws Exception {
        // Entry 1 leads through two lists, strings[15] and then strings[19]. Backing out of the
        // second returns straight to the main menu with entry 1 selected.
        Driver.choose(Driver.mainMenu(), 1);
        Driver.choose(Driver.list(BrivoLia.strings[15]), 1);
        Driver.back(Driver.list(BrivoLia.strings[19]));
        assertEquals(1, Driver.mainMenu().getSelectedIndex());

        Driver.choose(Driver.mainMenu(), 1);
        Driver.choose(Driver.list(BrivoLia.strings[15]), 1);
        // Index 1 in the first list and index 2 in the second give three robots, all
        // human-controlled, with play mode 3 and terrain style 2.
        Driver.choose(Driver.list(BrivoLia.strings[19]), 2);
        Driver.state(0);
        assertEquals(3, GameCanvas.robotCount);
        assertEquals(3, GameCanvas.playMode);
        assertEquals(2, GameCanvas.terrainStyle);
        for (int i = 0; i < 3; i++)
            assertFalse(GameCanvas.robots[i].computerControlled);
        Driver.exitGame();
    }

    @Test
    public void highScoresShowTheThreeStoresAndScroll() throws Exception {
        // Emptying all three score stores first means only table 1 holds data once saveScores(1,
        // ...) has run.
        for (int k = 0; k < 3; k++)
            deleteStore("Scr" + k);
        String[] names = {"Ana", "Bo", "Cyril", "Dan", "Eva", "Fero", "Gita", "Hana", "Ivo", "Jan"};
        int[] scores = {90, 80, 70, 60, 50, 40, 30, 20, 10, 5};
        BrivoLia.saveScores(1, names, scores);

        Driver.choose(Driver.mainMenu(), 2);
        ScoreCanvas screen = (ScoreCanvas) Driver.waitFor(ScoreCanvas.class);
        // The screen has 34 rows: one title row, then a header row and ten entries for each of the
        // three tables, 1 + 3 × 11 = 34. Headers sit at rows 1, 12 and 23. Table 1's entries
        // therefore fill rows 13 to 22, and the last row, 33, is table 2's tenth entry, which is
        // still empty.
        assertEquals(34, ScoreCanvas.rowCount);
        assertEquals(BrivoLia.strings[23], screen.labels[0]);
        for (int k = 0; k < 3; k++)
            assertEquals(BrivoLia.strings[24 + k], screen.labels[1 + 11 * k]);
        // An entry of an empty table shows "-" with a value of 0.
        assertEquals("-", screen.labels[2]);
        assertEquals(0, screen.values[2]);
        assertEquals("Ana", screen.labels[13]);
        assertEquals(90, screen.values[13]);
        assertEquals("Jan", screen.labels[22]);
        assertEquals("-", screen.labels[33]);

        // DOWN scrolls away from the top, and UP is given time to bring scrollY back to 0. Key 5
        // then closes the screen, which mainMenu() waits for.
        screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
        assertTrue(ScoreCanvas.scrollY > 0);
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        new Driver.Until() {
            boolean met() {
                return ScoreCanvas.scrollY == 0;
            }
        }.waitFor("the scores scrolled back");
        assertSame(screen, Driver.waitFor(ScoreCanvas.class));
        screen.keyPressed(Canvas.KEY_NUM5);
        Driver.mainMenu();
    }

    @Test
    public void optionsAreShownSavedAndRestored() throws Exception {
        BrivoLia.soundOn = true;
        BrivoLia.backlightOn = false;
        BrivoLia.vibrationOn = true;
        Driver.choose(Driver.mainMenu(), 3);
        List options = Driver.list(BrivoLia.strings[28]);
        assertEquals(BrivoLia.strings[29], options.getString(0));
        assertEquals(BrivoLia.strings[31], options.getString(2));
        // The list's selected flags follow the order sound, backlight, vibration, here on, off and
        // on.
        boolean[] shown = new boolean[3];
        options.getSelectedFlags(shown);
        assertTrue(shown[0] && !shown[1] && shown[2]);

        // Backing out of the list copies the new flags into the three fields.
        options.setSelectedFlags(new boolean[] {false, true, false});
        Driver.back(options);
        Driver.mainMenu();
        assertFalse(BrivoLia.soundOn);
        assertTrue(BrivoLia.backlightOn);
        assertFalse(BrivoLia.vibrationOn);

        // loadSettings must replace the values set just before with the ones the options list
        // saved.
        BrivoLia.soundOn = true;
        BrivoLia.backlightOn = false;
        BrivoLia.loadSettings();
        assertFalse(BrivoLia.soundOn);
        assertTrue(BrivoLia.backlightOn);
        // Sound and vibration are turned back on, because the shared statics carry over into the
        // methods that run later.
        BrivoLia.soundOn = true;
        BrivoLia.vibrationOn = true;
    }

    @Test
    public void vibrationFollowsOptionThree() throws Exception {
        // System.out is swapped for a buffer because the emulator writes vibration to it as text
        // such as "Vibrator: 100 ms". The old stream comes back in finally, even when an assertion
        // fails.
        Driver.newGame(0);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Of the three explosions only the last one, with vibration on and a last argument of
            // 3, may print the vibrator line. The call with 8 prints nothing.
            BrivoLia.vibrationOn = false;
            GameCanvas.explode(100, 0, 3);
            BrivoLia.vibrationOn = true;
            GameCanvas.explode(100, 0, 8);
            assertFalse(printed.toString().contains("Vibrator"));
            GameCanvas.explode(100, 0, 3);
            assertTrue(printed.toString().contains("Vibrator: 100 ms"));
        } finally {
            System.setOut(out);
        }
        Driver.exitGame();
    }

    @Test
    public void aboutAndHelpShowTheirTextsAndClose() throws Exception {
        // Each row is {main-menu entry, title string, first text string, item count}. Entry 4
        // shows title strings[32] with texts strings[33..36]. Entry 5 shows strings[37] with
        // strings[38..43].
        int[][] screens = {{4, 32, 33, 4}, {5, 37, 38, 6}};
        for (int s = 0; s < 2; s++) {
            Driver.choose(Driver.mainMenu(), screens[s][0]);
            Form form = (Form) Driver.waitFor(Form.class);
            assertEquals(BrivoLia.strings[screens[s][1]], form.getTitle());
            assertEquals(screens[s][3], form.size());
            for (int i = 0; i < form.size(); i++)
                assertEquals(BrivoLia.strings[screens[s][2] + i], ((StringItem) form.get(i)).getText());
            Driver.back(form);
        }
        Driver.mainMenu();
    }

    @Test
    public void scoresAndSettingsKeepInTheirStores() throws Exception {
        // Ten names, P0 to P9, with scores 100 down to 91 are saved as table 2, and table 0 gets
        // other names with all zeros. Reading table 2 back therefore shows that the stores are
        // kept apart.
        String[] names = new String[10];
        int[] scores = new int[10];
        for (int i = 0; i < 10; i++) {
            names[i] = "P" + i;
            scores[i] = 100 - i;
        }
        BrivoLia.saveScores(2, names, scores);
        BrivoLia.saveScores(0, new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"}, new int[10]);
        String[] readNames = new String[10];
        int[] readScores = new int[10];
        BrivoLia.loadScores(2, readNames, readScores);
        for (int i = 0; i < 10; i++) {
            assertEquals(names[i], readNames[i]);
            assertEquals(scores[i], readScores[i]);
        }
        // With store Scr1 deleted, loadScores(1, ...) is expected to leave the arrays as the
        // previous read filled them. Entry 9 therefore still holds P9 and 100 - 9 = 91.
        deleteStore("Scr1");
        BrivoLia.loadScores(1, readNames, readScores);
        assertEquals("P9", readNames[9]);
        assertEquals(91, readScores[9]);

        BrivoLia.soundOn = false;
        BrivoLia.backlightOn = true;
        BrivoLia.vibrationOn = false;
        BrivoLia.playerName = "Zuzka";
        // A settings round trip: the values saved here must come back over the different ones set
        // in between.
        BrivoLia.saveSettings();
        BrivoLia.soundOn = true;
        BrivoLia.backlightOn = false;
        BrivoLia.vibrationOn = true;
        BrivoLia.playerName = "Hrac";
        BrivoLia.loadSettings();
        assertTrue(!BrivoLia.soundOn && BrivoLia.backlightOn && !BrivoLia.vibrationOn);
        assertEquals("Zuzka", BrivoLia.playerName);

        // With store Cfg deleted, loadSettings is expected to leave every field as it stood: sound
        // and vibration just set on, backlight still on from the previous load, and the name Hrac.
        deleteStore("Cfg");
        BrivoLia.soundOn = true;
        BrivoLia.vibrationOn = true;
        BrivoLia.playerName = "Hrac";
        BrivoLia.loadSettings();
        assertTrue(BrivoLia.soundOn && BrivoLia.backlightOn && BrivoLia.vibrationOn);
        assertEquals("Hrac", BrivoLia.playerName);
    }

    @Test
    public void choiceListGivesTheIndexOrMinusOne() throws Exception {
        // The game thread waits for a key on the score screen meanwhile, so it takes no command.
        Driver.choose(Driver.mainMenu(), 2);
        final ScoreCanvas screen = (ScoreCanvas) Driver.waitFor(ScoreCanvas.class);
        final int[] chosen = new int[2];
        // showChoiceList blocks until the list is answered, so it runs on its own thread while
        // this one answers the lists. The first call has no screen and index 1 preselected, and
        // returns the chosen index 2. The second is left with back and returns -1, and the score
        // screen must be shown again afterwards.
        Thread lists = new Thread() {
            public void run() {
                chosen[0] = BrivoLia.showChoiceList(null, 1, "T", new String[] {"a", "b", "c"}, true);
                chosen[1] = BrivoLia.showChoiceList(screen, -1, "U", new String[] {"a", "b"}, true);
            }
        };
        lists.start();
        List first = Driver.list("T");
        assertEquals(1, first.getSelectedIndex());
        Driver.choose(first, 2);
        Driver.back(Driver.list("U"));
        lists.join(5000);
        assertEquals(2, chosen[0]);
        assertEquals(-1, chosen[1]);
        assertSame(screen, Driver.waitFor(ScoreCanvas.class));
        screen.keyPressed(Canvas.KEY_NUM5);
        Driver.mainMenu();
    }

    @Test
    public void framesComeOutOfOrderWithThePackSizes() throws Exception {
        // Each row is {pack, frame, expected width, expected height}. Frames are asked for out of
        // order and from two packs.
        int[][] asked = {{1, 17, 128, 17}, {1, 5, 86, 14}, {1, 0, 2, 2}, {2, 0, 256, 240}, {1, 26, 14, 13}};
        for (int i = 0; i < asked.length; i++) {
            javax.microedition.lcdui.Image frame = BrivoLia.loadFrame(asked[i][0], asked[i][1]);
            assertEquals(asked[i][2], frame.getWidth());
            assertEquals(asked[i][3], frame.getHeight());
        }
        // Pack 0, frame 2 gives null. The call with -1, -1 only has to return without throwing.
        assertEquals(null, BrivoLia.loadFrame(0, 2));
        BrivoLia.loadFrame(-1, -1);
    }
}
