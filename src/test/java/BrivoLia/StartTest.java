/*
 * Polls every 50 ms, up to 100 times, until the splash hands over to a ScoreCanvas. It then opens
 * the main menu and checks its seven entries against strings 4 to 10.
 */
package BrivoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToMainMenu() throws Exception {
        for (int i = 0; i < 100 && !(Driver.current() instanceof ScoreCanvas); i++)
            Thread.sleep(50);
        assertTrue(Driver.current() instanceof ScoreCanvas);
        List menu = Driver.mainMenu();
        assertEquals(7, menu.size());
        for (int i = 0; i < 7; i++)
            assertEquals(BrivoLia.strings[4 + i], menu.getString(i));
    }
}
