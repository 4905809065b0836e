package com.telveza.ads.searchbox.widget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Test support: lets the SDK's background threads finish before a test ends. One left waiting for
 * a main-looper task (e.g. the user agent under ServerGateway's class lock) would block the next
 * test, whose looper no longer holds that task.
 */
public final class SdkThreads {

    public static void finish() throws InterruptedException {
        // Gives up after 15 s, so a thread that never ends cannot hang the run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream()
                .anyMatch(e -> e.getKey() != Thread.currentThread() && Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.telveza.ads")))) {
            // Idling lets threads waiting for main-looper tasks go on, and the sleep gives them
            // time to run.
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
