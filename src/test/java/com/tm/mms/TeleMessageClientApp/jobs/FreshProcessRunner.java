/*
 * Loads NewProcess inside each test's sandbox and calls reset before the Application is created
 * and afterStart after it.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import com.tm.mms.TeleMessageClientApp.AppTestRunner;
import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * AppTestRunner, with each test started as in a new process: the app's static state left by
 * earlier tests in this class loader is reset ({@link NewProcess}) before the Application is
 * created.
 */
public class FreshProcessRunner extends AppTestRunner {
    public FreshProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // NewProcess is loaded through the sandbox's class loader, so reset and afterStart act on
        // the statics the test's app classes see, not on the runner's own copies.
        Class<?> newProcess = Class.forName(NewProcess.class.getName(), true, sandbox.getRobolectricClassLoader());
        newProcess.getMethod("reset").invoke(null);
        // super.beforeTest sets up the Application, which is why reset must precede it and
        // afterStart must follow.
        super.beforeTest(sandbox, method, bootstrappedMethod);
        newProcess.getMethod("afterStart").invoke(null);
    }
}
