package com.telveza.ads.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telveza.ads.analytics.EventTracker;
import com.telveza.ads.core.net.ServerGateway;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.adserver.AdServer;

import java.nio.file.Path;
import java.security.Security;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the ad server stand-in with the host's BouncyCastle provider, and waits that keep
 * the main looper turning while the code's background threads work.
 */
public final class ServerFixture {

    public static AdServer start(Path data) throws Exception {
        // The host's part: BKS trust stores need the BouncyCastle provider.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        return AdServer.start(data);
    }

    /** Drops the SDK's singletons, which keep the previous test's application context and cached answers. */
    public static void resetSdk() {
        ReflectionHelpers.setStaticField(AdProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(ServerGateway.class, "instance", null);
        ReflectionHelpers.setStaticField(EventTracker.class, "instance", null);
    }

    public static Path copyDefaultData() throws Exception {
        return AdServer.copyData(AdServer.DEFAULT_DATA);
    }

    /**
     * Waits up to 30 seconds, turning the main looper every 10 ms so posted callbacks run.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a condition that became true on the last turn still passes.
        // Otherwise the test fails as timed out.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs work off the main thread, as the SDK's tasks do, and returns its result or throws its exception. */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        // Waits with idleUntil rather than get(), so the main looper keeps running in case the
        // work posts to it and waits.
        idleUntil(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps the cause, so tests catch the work's own exception type, such as
            // ServerException.
            throw (Exception) e.getCause();
        }
    }
}
