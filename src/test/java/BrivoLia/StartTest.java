package BrivoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToMainMenu() throws Exception {
        Displayable d = null;
        for (int i = 0; i < 100 && !((d = BrivoLia.display.getCurrent()) instanceof ScoreCanvas); i++)
            Thread.sleep(50);
        assertTrue(d instanceof ScoreCanvas);
        ((ScoreCanvas) d).keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 200 && !((d = BrivoLia.display.getCurrent()) instanceof List); i++)
            Thread.sleep(50);
        List menu = (List) d;
        assertEquals(BrivoLia.strings[3], menu.getTitle());
        assertEquals(7, menu.size());
        for (int i = 0; i < 7; i++)
            assertEquals(BrivoLia.strings[4 + i], menu.getString(i));
    }
}
