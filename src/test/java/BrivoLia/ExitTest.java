/*
 * Checks that main-menu entry 6 ends the running MIDlet. It reads the emulator's current MIDlet
 * through reflection, picks that entry and waits up to five seconds for the game thread to stop,
 * then expects the bridge to report a different MIDlet.
 */
package BrivoLia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ExitTest {

    @Test
    public void exitEndsTheMidletAndItsThread() throws Exception {
        // The emulator's own bridge, not the copy that this test's class loader would define.
        Class bridge = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge");
        Object running = bridge.getMethod("getCurrentMIDlet").invoke(null);
        assertNotNull(running);
        Driver.choose(Driver.mainMenu(), 6);
        BrivoLia.gameThread.join(5000);
        assertFalse(BrivoLia.gameThread.isAlive());
        assertNotSame(running, bridge.getMethod("getCurrentMIDlet").invoke(null));
    }
}
