package BrivoLia;

import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator, as the host runs the game: the MIDlet is started
 * headless with memory record stores, and the test instance is loaded through the MIDlet's own
 * class loader, so that it shares the game's statics and resources.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    static synchronized ClassLoader midletLoader() throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--rms", "memory", "BrivoLia.BrivoLia"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++)
                Thread.sleep(50);
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            loader.addURL(EmulatorRunner.class.getProtectionDomain().getCodeSource().getLocation());
        }
        return loader;
    }

    protected Object createTest() throws Exception {
        return midletLoader().loadClass(getTestClass().getName()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
