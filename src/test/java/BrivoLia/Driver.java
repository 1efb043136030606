package BrivoLia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Drives the running game as a player would, from the test thread: it waits for screens with
 * short sleeps and a bound, and gives commands and keys to the game's own screens.
 */
final class Driver {

    static Displayable current() {
        return BrivoLia.display.getCurrent();
    }

    /** Waits for a screen of the given type; the splash and loading screens don't count. */
    static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = current();
            if (type.isInstance(d) && !(d instanceof ScoreCanvas && ScoreCanvas.showImage))
                return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + ", showing " + current());
    }

    /** Waits for the list with the given title. */
    static List list(String title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = current();
            if (d instanceof List && title.equals(d.getTitle()))
                return (List) d;
            Thread.sleep(50);
        }
        throw new AssertionError("no list " + title + ", showing " + current());
    }

    /** Waits for the main menu, pressing a key on the splash screen on the way. */
    static List mainMenu() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = current();
            if (d instanceof ScoreCanvas && ScoreCanvas.showImage)
                ((ScoreCanvas) d).keyPressed(Canvas.KEY_NUM5);
            if (d instanceof List && d.getTitle().equals(BrivoLia.strings[3]))
                return (List) d;
            Thread.sleep(50);
        }
        throw new AssertionError("no main menu, showing " + current());
    }

    static void choose(List list, int index) {
        list.setSelectedIndex(index, true);
        BrivoLia.midlet.commandAction(List.SELECT_COMMAND, list);
    }

    static void back(Displayable screen) {
        BrivoLia.midlet.commandAction(BrivoLia.okCommand, screen);
    }

    /** Waits until GameCanvas.state is the given state with the map shown. */
    static void state(int state) throws InterruptedException {
        for (int i = 0; i < 600 && (GameCanvas.state != state || GameCanvas.progress != 0); i++)
            Thread.sleep(50);
        if (GameCanvas.state != state)
            throw new AssertionError("state " + GameCanvas.state + ", not " + state);
    }

    /** A condition polled with short sleeps and a bound of 20 s. */
    abstract static class Until {
        abstract boolean met();

        void waitFor(String what) throws InterruptedException {
            for (int i = 0; i < 400 && !met(); i++)
                Thread.sleep(50);
            if (!met())
                throw new AssertionError("gave up waiting for " + what + " in state " + GameCanvas.state);
        }
    }

    /** Holds a key on the game canvas for the given time. */
    static void hold(int key, int ms) throws InterruptedException {
        BrivoLia.game.keyPressed(key);
        Thread.sleep(ms);
        BrivoLia.game.keyReleased(key);
    }

    /** Presses a key on the game canvas and releases it once the game has taken it. */
    static void tap(int key) throws InterruptedException {
        BrivoLia.game.keyPressed(key);
        for (int i = 0; i < 100 && GameCanvas.keyAction != 0; i++)
            Thread.sleep(10);
        BrivoLia.game.keyReleased(key);
    }

    /** Waits for the turn to pass to the given robot. */
    static void turnOf(final int robot, final int state) throws InterruptedException {
        new Until() {
            boolean met() {
                return GameCanvas.currentRobot == robot && GameCanvas.state == state;
            }
        }.waitFor("the turn of robot " + robot);
    }

    /** Starts a one-player game on the given level from the main menu. */
    static void newGame(int level) throws InterruptedException {
        choose(mainMenu(), 0);
        choose(list(BrivoLia.strings[11]), level);
        state(2);
    }

    /** Starts a game of several human players on the given map from the main menu, aiming. */
    static void playersGame(int players, int map) throws InterruptedException {
        choose(mainMenu(), 1);
        choose(list(BrivoLia.strings[15]), players - 2);
        choose(list(BrivoLia.strings[19]), map);
        state(0);
        BrivoLia.game.keyPressed(Canvas.KEY_POUND);
        state(2);
    }

    /** Opens the in-game menu with 0 and chooses the given entry. */
    static void menu(int entry) throws InterruptedException {
        BrivoLia.game.keyPressed(Canvas.KEY_NUM0);
        choose(list(BrivoLia.strings[44]), entry);
    }

    /** Leaves a game in play through the in-game menu's last entry. */
    static void exitGame() throws InterruptedException {
        menu(3);
        mainMenu();
    }
}
