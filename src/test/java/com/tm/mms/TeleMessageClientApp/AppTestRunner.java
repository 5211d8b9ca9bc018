/*
 * Customises Robolectric's runner at the two points around each test. Before a test, it turns on
 * content provider installation so that start-up matches a device. After a test, it interrupts and
 * waits for threads running the app's network requests so their callbacks cannot reach the next
 * test.
 */
package com.tm.mms.TeleMessageClientApp;

import java.lang.reflect.Method;
import java.util.Map;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Starts the app as Android does: the manifest's content providers (FirebaseInitProvider, the
 * app's own providers, WorkManager's initializer) are installed before Application.onCreate.
 * After each test the app's requests still in flight are ended, as a process's end ends them:
 * their answers would otherwise reach the next test's main looper.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The setter is looked up by name on the environment's runtime class; it must run before
        // super.beforeTest, which creates the application.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        // One 20-second deadline covers all threads together, not each thread.
        long end = System.currentTimeMillis() + 20000;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() != Thread.currentThread() && runsRequest(e.getValue())) {
                e.getKey().interrupt();
                try {
                    // Math.max keeps the wait at 1 ms or more, since join(0) would wait without
                    // limit once the deadline has passed.
                    e.getKey().join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException ignored) {
                    // Restores this thread's interrupt flag and goes on with the remaining
                    // threads.
                    Thread.currentThread().interrupt();
                }
            }
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static boolean runsRequest(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            // A prefix match, so nested and anonymous classes of TMRequest, such as TMRequest$1,
            // count as well.
            if (frame.getClassName().startsWith("com.tm.mms.TeleMessageClientApp.server.network.TMRequest")) {
                return true;
            }
        }
        return false;
    }
}
