package com.lanvolio.unixbased;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Robolectric runner for the app. The app ends its process with System.exit (DSApplication.release,
 * restartApplication); in the app's utils classes that call is routed to {@link #exit(int)}, which
 * records the status and returns, so the test run goes on and a test can see that the app exited.
 */
public class AppRunner extends RobolectricTestRunner {
    /** Status of the last System.exit the app asked for; -1 while it asked for none. */
    public static volatile int exitStatus = -1;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * getMethodHandle looks this up by name and type, so it has to stay static void exit(int).
     */
    public static void exit(int status) {
        exitStatus = status;
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // Robolectric's own interceptors are kept and this one is added.
        List<Interceptor> list = new ArrayList<>(super.findInterceptors());
        list.add(new ExitInterceptor());
        return list;
    }

    /** Sends System.exit calls to {@link #exit(int)}. */
    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            super(new MethodRef("java.lang.System", "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                // params[0] is the boxed exit status. System.exit returns nothing, so null is
                // returned.
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // The requested name and type are ignored; every matched call goes to exit(int).
            return MethodHandles.lookup().findStatic(AppRunner.class, "exit", MethodType.methodType(void.class, int.class));
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Calls outside the utils package are not instrumented and still end the JVM. AppRunner is
        // left to the parent loader, so tests and the interceptor share one exitStatus.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("com.lanvolio.unixbased.utils")
                .doNotAcquireClass(AppRunner.class)
                .build();
    }
}
