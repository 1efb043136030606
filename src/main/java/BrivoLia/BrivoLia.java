/*
 * Runs the game's whole life on one background thread: it loads the text table and saved options,
 * shows two splash images, then loops between a main menu and one game at a time. Each menu entry
 * either opens a modal screen or sets static GameCanvas fields before a game starts. Every screen
 * builds an LCDUI List or Form, registers the MIDlet as its listener, clears selectedCommand and
 * polls it until commandAction stores a command. The file also reads packed image frames through
 * one cached stream, and keeps settings in the "Cfg" record store and score tables in stores named
 * "Scr" plus a level index. loadStrings must run before any screen is shown, because menu labels
 * and okCommand come from it.
 */
package BrivoLia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The one instance is the command listener for every screen and the Runnable run by gameThread;
 * the other state is static so the static helpers and other classes can reach it.
 */
public class BrivoLia extends MIDlet implements CommandListener, Runnable {

    /**
     * Filled in file order by loadStrings; screens in this file use indexes 0 and 3 to 43, and any
     * slot the file does not reach stays null.
     */
    public static final String[] strings = new String[78];

        /**
         * Stays non-null once started, which is what stops a later startApp call from launching a
         * second game loop.
         */
        static Thread gameThread;

        /**
         * Taken in the constructor; every screen change in this file goes through it, including
         * those made from static helpers.
         */
        static Display display;

		/**
		 * Static so the static screen helpers can register the instance as command listener and
		 * the exit paths can call destroyApp on it.
		 */
		public static BrivoLia midlet;
		
        /**
         * Built in run after strings and settings are loaded; the menu passes the chosen setup
         * through GameCanvas static fields, not through this reference.
         */
        static GameCanvas game;

        /**
         * Stays null until loadStrings builds it, so any screen that adds it must be shown after
         * loading.
         */
        public static Command okCommand;

        /**
         * Seven labels whose positions are the choice numbers 0 to 6 handled by the switch in run;
         * loadStrings fills them from strings 4 to 10.
         */
        private static String[] menuItems = new String[7];

        /**
         * Set on the UI thread by commandAction and read on the game thread by the polling loops;
         * each screen sets it to null before it is shown so that only a command from that screen
         * ends the wait.
         */
        public static Command selectedCommand;

        /**
         * Set by a key on a ScoreCanvas screen, which ends its wait. Reset to false before each game
         * starts.
         */
        public static boolean keyPressed;

        /**
         * Defaults kept when no "Cfg" record exists or it cannot be read; loadSettings and
         * showOptionsScreen overwrite it.
         */
        public static boolean soundOn = true;
        /**
         * Read by applyBacklight; the same default and overwrite rules as soundOn apply.
         */
        public static boolean backlightOn = true;
        /**
         * Same default and overwrite rules as soundOn; in this file it is only loaded, saved and
         * edited on the options screen.
         */
        public static boolean vibrationOn = true;

        /**
         * Stored as the last field of the "Cfg" record; loadSettings replaces the default only
         * when the record reaches that field.
         */
        public static String playerName = "Hrac";

        /**
         * Records the instance and its Display before startApp runs, since the game thread and the
         * static screens need both.
         */
        public BrivoLia()
                {
                        System.gc();
						
						// Must be set before any screen registers the listener or an exit path
						// calls destroyApp.
						BrivoLia.midlet = this;
						
                        // get display
                        BrivoLia.display = Display.getDisplay(this);
						
                        // Starting with no key and no command means nothing left over can end the
                        // first splash wait or the first menu.
                        keyPressed = false;
                        BrivoLia.selectedCommand = null;
                }

        /**
         * Runs on the UI thread for every command from any screen that uses the MIDlet as
         * listener, including List.SELECT_COMMAND fired by implicit lists.
         */
        public void commandAction(Command command, Displayable displayable)
                {
                        // Only stores the command and returns, so the UI thread is never held; the
                        // game thread's polling loop reacts within about 100 ms.
                        BrivoLia.selectedCommand = command;
                }

        /**
         * The unconditional flag is not consulted; the display is cleared and destruction is
         * reported here, so callers need nothing more.
         */
        protected void destroyApp(boolean unconditional)
                {
                        // clear display and exit
						display.setCurrent(null);
                        // Reports destruction itself, so the exit paths in run end the MIDlet
                        // through this call alone.
                        notifyDestroyed();
                }

        /**
         * Saves no state and does not stop gameThread; it only reports the paused state.
         */
        protected void pauseApp()
                {
                        // enter paused state
						notifyPaused();
                }

        /**
         * Can be called again after a pause; only the first call, when gameThread is still null,
         * starts the game loop.
         */
        protected void startApp()
                {
                        System.gc();
                        // A resume finds the thread already set, so the game carries on instead of
                        // restarting from the splash screens.
                        if (BrivoLia.gameThread == null)
                                {
                                        BrivoLia.gameThread = new Thread(this);
                                        BrivoLia.gameThread.start();
                                        System.gc();
                                }
                }

        /**
         * Returns only through the menu's exit entry or after an exception, and both paths end the
         * MIDlet; otherwise it cycles between menu and game for good.
         */
        public void run()
                {
                        try
                                {
                                        // Must come first, because menu labels, screen titles and
                                        // okCommand are all taken from the loaded strings.
                                        loadStrings();
                                        // Loaded before the backlight is applied and before the
                                        // options screen can show the saved flags.
                                        loadSettings();

                                        // Uses the backlightOn value that loadSettings has just
                                        // restored.
                                        applyBacklight();
                                        // Created before the splash so it exists when its loaders
                                        // run behind the second image.
                                        game = new GameCanvas();
                                        // One canvas shows both splash images, and loadSounds
                                        // receives it as well.
                                        ScoreCanvas scoreCanvas = new ScoreCanvas();
                                        // display splash screen
                                        scoreCanvas.showImage(0);
                                        // Image 0 is made current; waitForKey then holds this
                                        // thread until a key is pressed.
                                        display.setCurrent(scoreCanvas);
                                        scoreCanvas.waitForKey();
                                        // display second image
                                        scoreCanvas.showImage(1);
                                        // Image 1 stays on screen during the image and sound
                                        // loading below.
                                        display.setCurrent(scoreCanvas);
                                        // The repaint request and the yield let the UI thread draw
                                        // image 1 before the loaders occupy this thread.
                                        scoreCanvas.repaint();
                                        Thread.currentThread().yield();
                                        // load game images and sounds
                                        game.loadImages();
                                        // The canvas passed in is still the one showing image 1.
                                        game.loadSounds(scoreCanvas);
                                        // start music
                                        game.playMusic(0);
                                        // Called after the music starts and before the first menu,
                                        // so the menu appears only when this call returns.
                                        scoreCanvas.pause();                                        
                                        
                                        // Each pass shows menus until a game is fully set up,
                                        // plays one game, then starts over with a fresh menu.
                                        while (true)
                                                {
                                                        // Starting at -1 means the first menu of each pass
                                                        // preselects nothing, because showChoiceList ignores
                                                        // indexes that are out of range.
                                                        int choice = -1;
                                                        // Only branches that have set every GameCanvas field
                                                        // the game needs assign 666, so leaving any submenu
                                                        // shows the main menu again.
                                                        while (choice != 666)
                                                                {
                                                                        // The last choice is passed back as the preselected
                                                                        // index. The main menu has no back command.
                                                                        choice = showChoiceList(null, choice, strings[3], menuItems, false);
                                                                        // A -1 from showChoiceList falls to default and
                                                                        // shows the menu again; 666 is assigned only inside
                                                                        // the branches, so it never arrives here as a menu
                                                                        // index.
                                                                        switch (choice)
                                                                                {
                                                                                        // The first entry lists three choices from strings
                                                                                        // 12 to 14 under title strings[11]; leaving with
                                                                                        // okCommand returns -1, so no branch matches and the
                                                                                        // main menu comes back.
                                                                                        case 0:
                                                                                                {
                                                                                                        String[] choices = new String[]
                                                                                                        {
                                                                                                                strings[12], strings[13], strings[14]
                                                                                                        };
                                                                                                        // For example, choosing the second entry gives 1,
                                                                                                        // which sets levelIndex to 1 with the fixed playMode
                                                                                                        // 0, robotCount 4 and terrainStyle 1.
                                                                                                        int levelChoice = showChoiceList(null, -1, strings[11], choices, true);
                                                                                                        // The three branches differ only in levelIndex,
                                                                                                        // which always equals the chosen index.
                                                                                                        if (levelChoice == 0)
                                                                                                                {
                                                                                                                        GameCanvas.levelIndex = 0;
                                                                                                                        choice = 666;
                                                                                                                        GameCanvas.playMode = 0;
                                                                                                                        GameCanvas.robotCount = 4;
                                                                                                                        GameCanvas.terrainStyle = 1;
                                                                                                                }
                                                                                                        else if (levelChoice == 1)
                                                                                                                {
                                                                                                                        GameCanvas.levelIndex = 1;
                                                                                                                        choice = 666;
                                                                                                                        GameCanvas.playMode = 0;
                                                                                                                        GameCanvas.robotCount = 4;
                                                                                                                        GameCanvas.terrainStyle = 1;
                                                                                                                }
                                                                                                        else if (levelChoice == 2)
                                                                                                                {
                                                                                                                        GameCanvas.levelIndex = 2;
                                                                                                                        choice = 666;
                                                                                                                        GameCanvas.playMode = 0;
                                                                                                                        GameCanvas.robotCount = 4;
                                                                                                                        GameCanvas.terrainStyle = 1;
                                                                                                                }
                                                                                                        break;
                                                                                                }
                                                                                        // The second entry asks two questions in turn: a
                                                                                        // mode list that sets playMode and robotCount, then
                                                                                        // a map list that sets terrainStyle.
                                                                                        case 1:
                                                                                                {
                                                                                                        String[] modeChoices = new String[]
                                                                                                        {
                                                                                                                strings[16], strings[17], strings[18]
                                                                                                        };
                                                                                                        // get game mode
                                                                                                        int modeChoice = showChoiceList(null, -1, strings[15], modeChoices, true);
                                                                                                        // Each mode sets playMode and robotCount to the same
                                                                                                        // number, 2, 3 or 4, and resets levelIndex to 0.
                                                                                                        switch (modeChoice)
                                                                                                                {
                                                                                                                        case 0:
                                                                                                                                GameCanvas.levelIndex = 0;
                                                                                                                                GameCanvas.playMode = 2;
                                                                                                                                GameCanvas.robotCount = 2;
                                                                                                                                break;
                                                                                                                        case 1:
                                                                                                                                GameCanvas.levelIndex = 0;
                                                                                                                                GameCanvas.playMode = 3;
                                                                                                                                GameCanvas.robotCount = 3;
                                                                                                                                break;
                                                                                                                        case 2:
                                                                                                                                GameCanvas.levelIndex = 0;
                                                                                                                                GameCanvas.playMode = 4;
                                                                                                                                GameCanvas.robotCount = 4;
                                                                                                                                break;
                                                                                                                        // -1 from leaving the list changes nothing and the
                                                                                                                        // map list is then skipped.
                                                                                                                        default:
                                                                                                                                break;
                                                                                                                }
                                                                                                        // If the map list is left, the mode fields already
                                                                                                        // set stay as they are but choice is not 666, so the
                                                                                                        // main menu returns and the next setup overwrites
                                                                                                        // them.
                                                                                                        if (modeChoice >= 0)
                                                                                                                {
                                                                                                                        // get map type
                                                                                                                        String[] mapChoices = new String[]
                                                                                                                        {
                                                                                                                                strings[20], strings[21], strings[22]
                                                                                                                        };
                                                                                                                        // Map choice 0, 1 or 2 becomes terrainStyle 0, 1 or
                                                                                                                        // 2.
                                                                                                                        int mapChoice = showChoiceList(null, -1, strings[19], mapChoices, true);
                                                                                                                        // Only here does this entry finish the setup, so a
                                                                                                                        // game in this mode needs an answer to both lists.
                                                                                                                        if (mapChoice == 0)
                                                                                                                                {
                                                                                                                                        choice = 666;
                                                                                                                                        GameCanvas.terrainStyle = 0;
                                                                                                                                }
                                                                                                                        else if (mapChoice == 1)
                                                                                                                                {
                                                                                                                                        choice = 666;
                                                                                                                                        GameCanvas.terrainStyle = 1;
                                                                                                                                }
                                                                                                                        else if (mapChoice == 2)
                                                                                                                                {
                                                                                                                                        choice = 666;
                                                                                                                                        GameCanvas.terrainStyle = 2;
                                                                                                                                }
                                                                                                                }
                                                                                                        break;
                                                                                                }
                                                                                        // The third entry shows scores on a new ScoreCanvas;
                                                                                        // showScores runs on this thread, so the menu comes
                                                                                        // back only after it returns.
                                                                                        case 2:
                                                                                                {
                                                                                                        System.gc();
                                                                                                        Thread.currentThread().yield();
                                                                                                        // A new canvas each time, and initFonts is called on
                                                                                                        // it before the scores are shown.
                                                                                                        ScoreCanvas scoreCanvas2 = new ScoreCanvas();
                                                                                                        scoreCanvas2.initFonts();
                                                                                                        scoreCanvas2.showScores();
                                                                                                        System.gc();
                                                                                                        Thread.currentThread().yield();
                                                                                                        break;
                                                                                                }
                                                                                        case 3:
                                                                                                {
                                                                                                        // The options screen saves the settings and applies
                                                                                                        // the backlight itself, so only the music needs
                                                                                                        // handling here.
                                                                                                        showOptionsScreen(false);
                                                                                                        // Music is stopped when sound was switched off;
                                                                                                        // switching sound back on does not restart it here.
                                                                                                        if (!soundOn)
                                                                                                                {
                                                                                                                        game.stopMusic();
                                                                                                                }
                                                                                                        break;
                                                                                                }
                                                                                        case 4:
                                                                                                {
                                                                                                        // Blocks until its okCommand or any other command
                                                                                                        // arrives, then the main menu is shown again.
                                                                                                        showAboutScreen();
                                                                                                        break;
                                                                                                }
                                                                                        case 5:
                                                                                                {
                                                                                                        // Blocks the same way as the about screen until a
                                                                                                        // command arrives.
                                                                                                        showHelpScreen();
                                                                                                        break;
                                                                                                }
                                                                                        // The last entry ends the application from the game
                                                                                        // thread.
                                                                                        case 6:
                                                                                                {
																									// destroyApp clears the display and reports
																									// destruction itself before run returns.
																									midlet.destroyApp(false);
																									midlet.notifyDestroyed();
                                                                                                    // Returning ends run, so the game loop stops along
                                                                                                    // with the MIDlet.
                                                                                                    return;
                                                                                                }
                                                                                        default:
                                                                                                break;
                                                                                }
                                                                }
                                                        // Reached only after a branch set choice to 666, so
                                                        // GameCanvas holds a complete setup by now.
                                                        System.gc();
                                                        keyPressed = false;	
                                                        // startGame, stopMusic and runGame always run in
                                                        // this order on every pass.
                                                        game.startGame();
														
                                                        game.stopMusic();
                                                        // When runGame returns, the outer loop shows the
                                                        // main menu again with choice reset to -1.
                                                        game.runGame();
                                                }
					} catch (Exception ex)
                        {
							// Any exception in loading, in a menu or in a game ends the
							// application rather than returning to the menu.
							midlet.destroyApp(false);
							midlet.notifyDestroyed();
							return;
                        }                        
                }

        /**
         * Shows a list and blocks until any command arrives. It returns the selected index for
         * List.SELECT_COMMAND and -1 for any other command or on an exception. Choosing an entry
         * of the IMPLICIT list fires SELECT_COMMAND at once.
         */
        public static int showChoiceList(Displayable displayable, int selectedIndex, String title, String[] items, boolean skippable)
                {
                        // Stays -1 if building, showing or waiting on the list throws, so callers
                        // treat a failure the same as leaving the list.
                        int selected = -1;
                        try
                                {
                                        // create list view
                                        List list = new List(title, List.IMPLICIT);
                                        // Cleared before the list is made current, so a command
                                        // left over from the previous screen cannot end this wait.
                                        selectedCommand = null;
                                        // append list items
                                        for (int j = 0; j < items.length; j++)
                                                {
                                                        // A null item shows as an exception and the catch
                                                        // returns -1; items with no image are added as plain
                                                        // text.
                                                        list.append(items[j], null);
                                                }
                                        // set default selected index
                                        try
                                                {
                                                        // The range check skips -1 and stale indexes, and
                                                        // the inner catch keeps a failed preselection from
                                                        // stopping the list.
                                                        if (selectedIndex >= 0 && selectedIndex < items.length)
                                                                {
                                                                        list.setSelectedIndex(selectedIndex, true);
                                                                }
                                                }
                                        catch (Exception ex)
                                                {
                                                }
                                        // add command and listener
                                        if (skippable)
                                                {
                                                        // A list shown without okCommand can only be left by
                                                        // choosing an entry, as the main menu is.
                                                        list.addCommand(okCommand);
                                                }
                                        // Routes both the implicit selection and okCommand to
                                        // commandAction, which stores them in selectedCommand.
                                        list.setCommandListener(midlet);
                                        // display view
                                        display.setCurrent(list);
                                        // wait for command
                                        System.gc();
                                        // Polls every 100 ms on the game thread; nothing else ends
                                        // the wait, so without a command this call never returns.
                                        while (selectedCommand == null)
                                                {
                                                        Thread.currentThread().yield();
                                                        Thread.sleep(100L);
                                                }
                                        // Compared by identity with the platform's SELECT_COMMAND;
                                        // any other command, okCommand included, means the list
                                        // was left.
                                        if (selectedCommand == List.SELECT_COMMAND)
                                                {
                                                        // Read after the wait, so it is the entry that was
                                                        // highlighted when it was chosen.
                                                        selected = list.getSelectedIndex();
                                                }
                                        else
                                                {
                                                        // For example, pressing okCommand on the mode list
                                                        // leads here and returns -1.
                                                        selected = -1;
                                                }
                                }
                        catch (Exception ex)
                                {
                                }
                        // restore main display
                        if (displayable != null)
                                {
                                        // When displayable is null, as in every call from run, the
                                        // list stays current until the next screen replaces it.
                                        display.setCurrent(displayable);
                                }
                        return selected;
                }

        /**
         * Shows strings 33 to 36 under title strings[32] and blocks until any command arrives; the
         * form stays on screen until the caller shows another.
         */
        public static void showAboutScreen()
                {
                        try
                                {
                                        Form about = new Form(strings[32]);
                                        // Cleared before the form is shown so only a command from
                                        // this form ends the wait.
                                        selectedCommand = null;
                                        about.append(new StringItem(null, strings[33]));
                                        about.append(new StringItem(null, strings[34]));
                                        about.append(new StringItem(null, strings[35]));
                                        about.append(new StringItem(null, strings[36]));
                                        // okCommand is the form's only command, so pressing it is
                                        // the way out; it must already exist, so loadStrings must
                                        // have run.
                                        about.addCommand(okCommand);
                                        about.setCommandListener(midlet);
                                        // display view
                                        display.setCurrent(about);
                                        // wait for command
                                        while (selectedCommand == null)
                                                {
                                                        // The same 100 ms poll as showChoiceList; an
                                                        // exception during the wait ends the screen through
                                                        // the empty catch.
                                                        Thread.currentThread().yield();
                                                        Thread.sleep(100L);
                                                }
                                }
                        catch (Exception ex)
                                {
                                }
                }

        /**
         * Shows strings 38 to 43 under title strings[37] and blocks like the about screen until a
         * command arrives.
         */
        public static void showHelpScreen()
                {
                        try
                                {
                                        Form help = new Form(strings[37]);
                                        // Cleared before the form is shown so a stale command
                                        // cannot close the help at once.
                                        selectedCommand = null;
                                        help.append(new StringItem(null, strings[38]));
                                        help.append(new StringItem(null, strings[39]));
                                        help.append(new StringItem(null, strings[40]));
                                        help.append(new StringItem(null, strings[41]));
                                        help.append(new StringItem(null, strings[42]));
                                        help.append(new StringItem(null, strings[43]));
                                        // okCommand is the form's only command, so it is the way
                                        // back to the menu.
                                        help.addCommand(okCommand);
                                        help.setCommandListener(midlet);
                                        // display view
                                        display.setCurrent(help);
                                        // wait for command
                                        while (selectedCommand == null)
                                                {
                                                        // Polls every 100 ms until commandAction stores a
                                                        // command.
                                                        Thread.currentThread().yield();
                                                        Thread.sleep(100L);
                                                }
                                }
                        catch (Exception ex)
                                {
                                }
                }

        /**
         * The entries are read into and written back to soundOn, backlightOn and vibrationOn, in
         * the same order as the appends. Any command ends the screen. The settings are then saved
         * and applyBacklight is called.
         */
        public static final void showOptionsScreen(boolean stringLabels)
                {
                        // Has one slot more than the three entries; MIDP accepts an array at least
                        // as long as the list and sets extra slots to false when reading back.
                        boolean[] flags = new boolean[]
                        {
                                false, false, false, false
                        };
                        try
                                {
                                        // A shared counter keeps the copies into and out of flags
                                        // in the same order as the three appends below.
                                        int i = 0;
                                        // set initial option states
                                        flags[i++] = soundOn;
                                        flags[i++] = backlightOn;
                                        flags[i++] = vibrationOn;
                                        // create list view
                                        List optList = new List(strings[28], List.MULTIPLE);
                                        // Cleared before the list is shown so only a command from
                                        // this screen ends it.
                                        selectedCommand = null;
                                        // append list items
                                        optList.append(strings[29], null);
                                        // With strings[29] above and strings[31] below, this entry
                                        // is the second, so it maps to backlightOn.
                                        optList.append(strings[30], null);
                                        optList.append(strings[31], null);
                                        // add command and listener
                                        optList.addCommand(okCommand);
                                        // Selection changes in a MULTIPLE list fire no command, so
                                        // only okCommand ends the screen.
                                        optList.setCommandListener(midlet);
                                        // set default states
                                        optList.setSelectedFlags(flags);
                                        // display view
                                        display.setCurrent(optList);
                                        // wait for command
                                        while (selectedCommand == null)
                                                {
                                                        // Polls every 100 ms until okCommand arrives through
                                                        // commandAction.
                                                        Thread.currentThread().yield();
                                                        Thread.sleep(100L);
                                                }
                                        // get final states
                                        optList.getSelectedFlags(flags);
                                        // Reading back in the same order as the appends maps entry
                                        // 0 to soundOn, 1 to backlightOn and 2 to vibrationOn.
                                        i = 0;
                                        soundOn = flags[i++];
                                        backlightOn = flags[i++];
                                        vibrationOn = flags[i++];
                                        // save settings
                                        saveSettings();
                                        // Applied after saving, so the light changes only once the
                                        // screen is closed.
                                        applyBacklight();
                                }
                        catch (Exception ex)
                                {
                                }
                }

        /**
         * Called at startup and after the options screen, so the light follows the current
         * backlightOn value.
         */
        public static final void applyBacklight()
                {
                        // flashBacklight takes milliseconds, so Integer.MAX_VALUE asks for about
                        // 24.8 days of light, while 0 stops any flashing.
                        display.flashBacklight(backlightOn ? Integer.MAX_VALUE : 0);
					}

        /**
         * Reads "/BrivoLia/g.0": a big-endian short count, then that many readUTF strings.
         * Screens refer to these strings only by index, so their order in the file is fixed. Menu
         * entries 0..6 come from strings 4..10.
         */
        public static final void loadStrings()
                {
                        // Any read failure is swallowed and the strings read so far are kept; the
                        // second block below still runs.
                        try
                                {
                                        // The leading slash makes the name absolute, so it is
                                        // looked up from the root of the application's resources.
                                        DataInputStream stringStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/BrivoLia/g.0"));
                                        // A readShort count is signed, so a value above 32767
                                        // reads as negative and no string is loaded.
                                        short numStrings = stringStream.readShort();
                                        for (int i = 0; i < numStrings; i++)
                                                {
                                                        // readUTF takes a two-byte length and then modified
                                                        // UTF-8 bytes, so each string carries its own
                                                        // length.
                                                        strings[i] = stringStream.readUTF();
                                                }
                                        // Skipped when a read throws, since the catch comes
                                        // straight after the loop.
                                        stringStream.close();
                                }
                        catch (Exception ex)
                                {
                                }
                        // A separate try, so the menu labels and okCommand are built even when
                        // loading failed; the labels may then be null.
                        try
                                {
                                        // A fixed mapping: menu index n gets strings[n + 4].
                                        menuItems[0] = strings[4];
                                        menuItems[1] = strings[5];
                                        menuItems[2] = strings[6];
                                        menuItems[3] = strings[7];
                                        menuItems[4] = strings[8];
                                        menuItems[5] = strings[9];
                                        menuItems[6] = strings[10];
                                        // Every screen that attaches it treats it as leave or
                                        // confirm.
                                        okCommand = new Command(strings[0], Command.BACK, 1);
                                }
                        catch (Exception ex)
                                {
                                }
                }

        /**
         * The one open frame file shared by all loadFrame calls, or null when none is open.
         */
        static InputStream resourceStream = null;
        /**
         * Bytes consumed from resourceStream since it was opened; it decides whether a frame is
         * reached by skipping ahead or by reopening.
         */
        static int streamPosition = 0;

        /**
         * Header offsets of the current file, indexed by frame number; they stay valid across
         * reopens of the same file.
         */
        static int[] frameOffsets;
        /**
         * Header sizes of the current file, in step with frameOffsets.
         */
        static int[] frameSizes;
        /**
         * -1 until a file is first opened, so the first call always reads a header.
         */
        static int currentResourceId = -1;

        /**
         * Returns one frame from the resource file "/BrivoLia/d." plus resourceIdx, or null if
         * anything fails. The file starts with a frame count byte and one more byte, then a 4-byte
         * entry per frame. Each entry is a 16-bit size and a 16-bit offset, both low byte first.
         * Offsets count from the start of the file. Only one resource stream is open at a time.
         * Frames read in rising offset order only skip forward; reading an earlier frame reopens
         * the file.
         */
        public static final Image loadFrame(int resourceIdx, int pageIdx)
                {
                        // Stays null when anything below throws, which is how callers see a failed
                        // load.
                        Image img = null;
                        try
                                {
                                        // A negative pageIdx only releases the open stream; if
                                        // none is open the close throws, the catch swallows it and
                                        // null is returned either way.
                                        if (pageIdx < 0)
                                                {
                                                        resourceStream.close();
                                                        resourceStream = null;
                                                        return null;
                                                }
                                        // Switching to another file closes the old stream, so its
                                        // header tables are replaced below.
                                        if (resourceIdx != currentResourceId && resourceStream != null)
                                                {
                                                        resourceStream.close();
                                                        resourceStream = null;
                                                }
                                        // A fresh open reads the header before any frame, whether
                                        // the file changed or the stream was released.
                                        if (resourceStream == null)
                                                {
                                                        resourceStream = Runtime.getRuntime().getClass().getResourceAsStream(
                                                                        new StringBuffer().append("/BrivoLia/d.").append(resourceIdx).toString());
                                                        // The position counter restarts with the stream, so
                                                        // the skip logic below measures from byte 0.
                                                        currentResourceId = resourceIdx;
                                                        streamPosition = 0;
                                                        // number of frames
                                                        int numFrames = resourceStream.read();
                                                        // skip second header byte
                                                        resourceStream.read();
                                                        // The count is one byte, so a file holds 0 to 255
                                                        // frames; a failed first read gives -1 and the array
                                                        // allocation throws.
                                                        frameOffsets = new int[numFrames];
                                                        frameSizes = new int[numFrames];
                                                        // Each entry is four bytes: size low, size high,
                                                        // offset low, offset high.
                                                        for (int j = 0; j < numFrames; j++)
                                                                {
                                                                        // bytes low - high byte
                                                                        int frameSize = resourceStream.read() + (resourceStream.read() << 8);
                                                                        // For example, bytes 0x34 and 0x12 give 0x34 + (0x12
                                                                        // << 8) = 0x1234, a size of 4660 bytes.
                                                                        frameSizes[j] = frameSize;
                                                                        // bytes low - high byte
                                                                        int frameOffset = resourceStream.read() + (resourceStream.read() << 8);
                                                                        // Built the same way as the size, so an offset can
                                                                        // reach at most 65535 bytes into the file.
                                                                        frameOffsets[j] = frameOffset;
                                                                }
                                                        // The header is 2 bytes plus 4 per frame, so with 3
                                                        // frames the stream stands at 14.
                                                        streamPosition = 2 + (numFrames * 4);
                                                }
                                        int size;
                                        // A pageIdx at or above the frame count throws here, and
                                        // the call returns null without reading.
                                        byte[] imgData = new byte[size = frameSizes[pageIdx]];
                                        int offset = frameOffsets[pageIdx];
                                        // For example, at position 14 a frame at offset 100 is
                                        // reached by skipping 86 bytes; an equal position needs no
                                        // skip.
                                        if (streamPosition <= offset)
                                                {
                                                        if (streamPosition < offset)
                                                                {
                                                                        // Skipping from the current position works only
                                                                        // because frames are read forward in the same
                                                                        // stream.
                                                                        resourceStream.skip(offset - streamPosition);
                                                                        streamPosition = offset;
                                                                }
                                                }
                                        else
                                                {
                                                        // reopen the stream to seek backwards
                                                        resourceStream.close();
                                                        // Opening again starts at byte 0, so skipping the
                                                        // full offset lands on the frame; the header tables
                                                        // from the first open are kept.
                                                        resourceStream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/BrivoLia/d.").append(resourceIdx).toString());
                                                        currentResourceId = resourceIdx;
                                                        // Reached when the wanted frame lies before the
                                                        // current position, for example asking for frame 0
                                                        // after frame 3.
                                                        resourceStream.skip(offset);
                                                        streamPosition = offset;
                                                }
                                        // fill image buffer
                                        try
                                                {
                                                        // read may return fewer bytes than asked, so the
                                                        // loop keeps filling from where the last read
                                                        // stopped.
                                                        int bytesRead = 0;
                                                        // Stops when the buffer is full or the stream ends;
                                                        // a read error is swallowed and whatever bytes
                                                        // arrived are used.
                                                        for (int bytes; (bytes = resourceStream.read(imgData, bytesRead, imgData.length - bytesRead)) != -1 && (bytesRead += bytes) < imgData.length;)
                                                                {
                                                                }
                                                }
                                        catch (Exception ex)
                                                {
                                                }
                                        // Assumes the whole frame was consumed, keeping
                                        // streamPosition in step for the next forward skip.
                                        streamPosition += size;
                                        // create image
                                        img = Image.createImage(imgData, 0, size);
                                        // createImage has decoded the bytes, so the buffer is
                                        // dropped before the collection request.
                                        imgData = null;
                                        System.gc();
                                }
                        catch (Exception ex)
                                {
                                }
                        // Returns null after any failure, including an out-of-range pageIdx or a
                        // missing file.
                        return img;
                }

        /**
         * Restores the three option flags and the player name from record 1 of "Cfg"; the fields
         * keep their defaults when the store or record is missing.
         */
        public static void loadSettings()
                {
                        try
                                {
                                        // open record store
                                        // three option flags, a reserved byte and the player name
                                        RecordStore store = RecordStore.openRecordStore("Cfg", false);
                                        // Opening with false throws when "Cfg" does not exist yet,
                                        // and the outer catch then keeps every default.
                                        if (store != null)
                                                {
                                                        try
                                                                {
                                                                        // Only record 1 is read, which is the ID
                                                                        // saveSettings gives the first record in a newly
                                                                        // created store.
                                                                        if (store.getNumRecords() > 0)
                                                                                {
                                                                                        byte[] record = store.getRecord(1);
                                                                                        ByteArrayInputStream bytesinp = new ByteArrayInputStream(record);
                                                                                        DataInputStream dataStream = new DataInputStream(bytesinp);
                                                                                        // The read order must match the write order in
                                                                                        // saveSettings; a record that ends early keeps the
                                                                                        // fields read so far and defaults for the rest.
                                                                                        soundOn = dataStream.readBoolean();
                                                                                        backlightOn = dataStream.readBoolean();
                                                                                        vibrationOn = dataStream.readBoolean();
                                                                                        // Skips the reserved byte so that the name is read
                                                                                        // from the right place.
                                                                                        dataStream.readByte();
                                                                                        playerName = dataStream.readUTF();
                                                                                }
                                                                }
                                                        catch (Exception ex)
                                                                {
                                                                }
                                                        // Sits after the inner catch, so the store is closed
                                                        // even when the record cannot be parsed.
                                                        store.closeRecordStore();
                                                }
                                }
                        catch (Exception ex)
                                {
                                }
                }

        /**
         * Replaces the stored settings with the current field values; it is called from the
         * options screen after the flags have been read back.
         */
        public static void saveSettings()
                {
                        // delete previous record
                        try
                                {
                                        // Removing the whole store means the new store's first
                                        // record gets ID 1, the ID loadSettings reads; when no
                                        // store exists the exception is ignored.
                                        RecordStore.deleteRecordStore("Cfg");
                                }
                        catch (Exception ex)
                                {
                                }
                        try
                                {
                                        // open record store
                                        // three option flags, a reserved byte and the player name
                                        RecordStore store = RecordStore.openRecordStore("Cfg", true);
                                        // Opening with true creates the store, so a failure here
                                        // is rare and is swallowed by the outer catch.
                                        if (store != null)
                                                {
                                                        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                                                        DataOutputStream dataStream = new DataOutputStream(bytesOut);
                                                        // The layout written here is exactly what
                                                        // loadSettings reads: three booleans, one byte, then
                                                        // a length-prefixed name.
                                                        dataStream.writeBoolean(soundOn);
                                                        dataStream.writeBoolean(backlightOn);
                                                        dataStream.writeBoolean(vibrationOn);
                                                        // The reserved byte is always written as 0 and
                                                        // skipped when read.
                                                        dataStream.writeByte(0);
                                                        dataStream.writeUTF(playerName);
                                                        byte[] record = bytesOut.toByteArray();
                                                        try
                                                                {
                                                                        // After the delete the store is new and empty, so
                                                                        // addRecord is the usual path; setRecord on ID 1
                                                                        // runs only if the delete did not take place.
                                                                        if (store.getNumRecords() <= 0)
                                                                                {
                                                                                        store.addRecord(record, 0, record.length);
                                                                                }
                                                                        else
                                                                                {
                                                                                        store.setRecord(1, record, 0, record.length);
                                                                                }
                                                                }
                                                        catch (Exception ex)
                                                                {
                                                                }
                                                        // Closed whether or not the record could be written.
                                                        store.closeRecordStore();
                                                }
                                }
                        catch (Exception ex)
                                {
                                }
                }

        /**
         * Fills the first ten slots of both arrays from record 1 of "Scr" plus levelIndex, for
         * example "Scr2" for level 2; both arrays must hold at least ten entries.
         */
        public static final void loadScores(int levelIndex, String[] playerAliases, int[] scoreValues)
                {
                        try
                                {
                                        // open record store
                                        // ten entries of player name, score and an unused int
                                        RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("Scr").append(levelIndex).toString(), false);
                                        // A missing store makes openRecordStore throw, and the
                                        // arrays keep whatever the caller put in them.
                                        if (store != null)
                                                {
                                                        try
                                                                {
                                                                        // With no record the arrays are left as they were,
                                                                        // the same as for a missing store.
                                                                        if (store.getNumRecords() > 0)
                                                                                {
                                                                                        byte[] record = store.getRecord(1);
                                                                                        ByteArrayInputStream bytesinp = new ByteArrayInputStream(record);
                                                                                        DataInputStream dataStream = new DataInputStream(bytesinp);
                                                                                        // load player names and scores
                                                                                        for (int idx = 0; idx < 10; idx++)
                                                                                                {
                                                                                                        // Entries are read in order, so a short or damaged
                                                                                                        // record updates only the entries before the
                                                                                                        // failure.
                                                                                                        playerAliases[idx] = dataStream.readUTF();
                                                                                                        scoreValues[idx] = dataStream.readInt();
                                                                                                        // The third int of each entry is read and discarded
                                                                                                        // to keep the next entry aligned.
                                                                                                        dataStream.readInt();
                                                                                                }
                                                                                }
                                                                }
                                                        catch (Exception ex)
                                                                {
                                                                }
                                                        // Sits after the inner catch, so the store is closed
                                                        // even when parsing fails.
                                                        store.closeRecordStore();
                                                }
                                }
                        catch (Exception ex)
                                {
                                }
                }

        /**
         * Writes ten entries of name, score and a zero int as one record, in the layout loadScores
         * reads; both arrays must have at least ten entries.
         */
        public static final void saveScores(int levelIndex, String[] playerAliases, int[] scoreValues)
                {
                        // delete previous record
                        try
                                {
                                        // Deleting first makes the new record ID 1 and leaves no
                                        // old data; a missing store raises an exception that is
                                        // ignored.
                                        RecordStore.deleteRecordStore(new StringBuffer().append("Scr").append(levelIndex).toString());
                                }
                        catch (Exception ex)
                                {
                                }
                        try
                                {
                                        // open record store
                                        // ten entries of player name, score and an unused int
                                        RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("Scr").append(levelIndex).toString(), true);
                                        // Opening with true creates the store under the same "Scr"
                                        // plus level name used when loading.
                                        if (store != null)
                                                {
                                                        try
                                                                {
                                                                        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                                                                        DataOutputStream dataStream = new DataOutputStream(bytesOut);

                                                                        // write player names and scores
                                                                        for (int idx = 0; idx < 10; idx++)
                                                                                {
                                                                                        // writeUTF throws on a null name, and the catch then
                                                                                        // closes the store with no record, so the next
                                                                                        // loadScores leaves the arrays unchanged.
                                                                                        dataStream.writeUTF(playerAliases[idx]);
                                                                                        dataStream.writeInt(scoreValues[idx]);
                                                                                        // The written zero fills the int slot that
                                                                                        // loadScores skips.
                                                                                        dataStream.writeInt(0);
                                                                                }
                                                                        byte[] record = bytesOut.toByteArray();
                                                                        // A newly created store is empty, so addRecord
                                                                        // normally gives the record ID 1; setRecord is used
                                                                        // only if the delete did not take place.
                                                                        if (store.getNumRecords() <= 0)
                                                                                {
                                                                                        store.addRecord(record, 0, record.length);
                                                                                }
                                                                        else
                                                                                {
                                                                                        store.setRecord(1, record, 0, record.length);
                                                                                }
                                                                }
                                                        catch (Exception ex)
                                                                {
                                                                }
                                                        // Closed whether or not the record was written.
                                                        store.closeRecordStore();
                                                }
                                }
                        catch (Exception ex)
                                {
                                }
                }
}
