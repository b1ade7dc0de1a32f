package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/**
 * Runner of the app's tests: Robolectric, with the stand-in booking server (stubs/server) started once on
 * https://localhost:8443 and its data made anew before each test. The server stays outside Robolectric's
 * sandbox, so every test and the server share one stub.server.StubServer (read it with StubServer.data()).
 * The app's AsyncTasks run on one tracked background thread (as AsyncTask's serial executor does);
 * settle() waits for them and runs what they post to the main looper.
 */
public class StubRunner extends RobolectricTestRunner {

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServer.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // org.apache.http: the app's HttpClient 4.5 comes from the classpath, not from the legacy pieces
        // bundled in android-all. The class entry makes this configuration differ from the default one:
        // Robolectric reuses a sandbox when configurations are equal, and equality ignores packages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stub.server")
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass(StubServer.class.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The data is made anew before Robolectric's setup, so nothing the app does while starting
        // sees an earlier test's data.
        StubServer.reset();
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // The reset runs on the sandbox's class loader, because the app classes the test uses are
        // the sandbox's copies.
        resetAppStatics(sandbox.getRobolectricClassLoader());
        // The override is set on the sandbox's copy of ShadowPausedAsyncTask. Each test gets a new
        // tracker whose count starts at 0.
        sandbox.bootstrappedClass(ShadowPausedAsyncTask.class)
                .getMethod("overrideExecutor", Executor.class)
                .invoke(null, new TaskTracker());
    }

    /**
     * The app keeps its session in static fields, which outlive one test in a reused sandbox: they go
     * back to their first values, as in a freshly started process.
     */
    private static void resetAppStatics(ClassLoader loader) throws Exception {
        Class<?> state = loader.loadClass("app.config.AppState");
        // Each value must fit its field's type and each name must exist, or the reflection throws
        // and the test's setup fails.
        Object[][] values = {{"passportMode", false}, {"sidMode", false}, {"installationId", -1},
                {"savedInstallationId", 0}, {"installationName", null}, {"configVersion", "0"}, {"cadenaCode", -1},
                {"baseUrl", null}, {"userProfile", null}, {"partners", null}, {"pendingId", 0}, {"installations", null},
                {"rememberedPassword", null}, {"appContext", null}, {"recoveryUrls", null}, {"config", null},
                {"currentFamilyMember", null}, {"familyMembers", new java.util.ArrayList<>()}};
        for (Object[] value : values) {
            java.lang.reflect.Field field = state.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
        Class<?> start = loader.loadClass("com.alralia.activity.UnificadaActivity");
        start.getField("loginResponse").set(null, null);
        start.getField("rememberLogin").set(null, false);
        loader.loadClass("com.alralia.activity.TPVActivity").getField("pendingUrl").set(null, null);
        // FileProvider keeps its roots in a static cache, which would still point at an earlier test's folders.
        java.lang.reflect.Field roots = loader.loadClass("androidx.core.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        roots.set(null, new java.util.HashMap<>());
    }

    /** Runs the app's AsyncTasks one at a time, counting those not yet done. */
    static final class TaskTracker implements Executor, BooleanSupplier {
        private final AtomicInteger pending = new AtomicInteger();
        /**
         * A single thread runs the tasks in the order given, one at a time. As a daemon it does
         * not keep the JVM alive.
         */
        private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "app-async-task");
            t.setDaemon(true);
            return t;
        });

        @Override
        public void execute(Runnable task) {
            // The count goes up before the task is queued, so getAsBoolean never reports idle
            // between execute and the task starting.
            pending.incrementAndGet();
            thread.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The count goes down in finally, so a task that throws does not keep settle()
                    // waiting until its deadline.
                    pending.decrementAndGet();
                }
            });
        }

        /** True when no task is queued or running. */
        @Override
        public boolean getAsBoolean() {
            return pending.get() == 0;
        }
    }

    private static boolean backgroundBusy() {
        Object tracker = ReflectionHelpers.getStaticField(ShadowPausedAsyncTask.class, "executorOverride");
        // Without an installed tracker, fall back to the pool's running and queued tasks.
        if (tracker instanceof BooleanSupplier) return !((BooleanSupplier) tracker).getAsBoolean();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /**
     * Waits (up to a minute) until the app's background tasks are done and the main looper has run
     * everything due, including what those tasks posted.
     */
    public static void settle() {
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        // Three quiet rounds in a row are required, because a task can post to the looper just
        // after a check, and that post can start another task.
        while (quiet < 3) {
            // Idling first runs anything already due before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (backgroundBusy() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                quiet++;
            }
            // The deadline is checked every round, so a stuck task or an endless chain of posts
            // fails after a minute instead of hanging the run.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the app's background work did not end");
        }
    }

    /** settle(), then lets the main looper's clock run on by the given time (delayed posts), then settle(). */
    public static void settle(Duration later) {
        settle();
        // Moving the clock on runs the delayed posts; the second settle() waits for whatever they
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(later);
        settle();
    }

    /**
     * Opens a URL as a browser would (the app's WebViews don't load pages under Robolectric), e.g. the
     * gateway's redirect to the ok URL of a card operation; returns the page.
     */
    public static String open(String url) {
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            in.close();
            // The body is decoded as UTF-8 whatever charset the response names.
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError("could not open " + url, e);
        }
    }
}
