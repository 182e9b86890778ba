// Runs the tests inside the stand-in loader: JUnit loads the test classes through its game class
// loader, so the mod's mixins apply to what they use.
package net.fabricmc.loader.launch;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public class TestSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            Thread.currentThread().setContextClassLoader(Launch.gameLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
