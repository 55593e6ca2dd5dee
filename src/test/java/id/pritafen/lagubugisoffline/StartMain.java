package id.pritafen.lagubugisoffline;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Entry point of `mvn -q -Pstart`: runs StartScreen, which opens the app under Robolectric. */
public final class StartMain {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // An explicit status: 0 only when the test passed, 1 after printing each failure's trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
