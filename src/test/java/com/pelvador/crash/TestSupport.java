/*
 * Helpers shared by the crash tests. await polls a condition; awaitInjected builds on it to wait
 * until VHCrashHandler is the default handler. crashOn throws on a fresh thread and returns only
 * once that thread has ended. The last two helpers locate and read today's crash folder.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

final class TestSupport {
    private TestSupport() {
    }

    /** Waits for the handler's worker thread to make it the default uncaught exception handler. */
    static void awaitInjected() throws InterruptedException {
        await(() -> Thread.getDefaultUncaughtExceptionHandler() == VHCrashHandler.share());
        assertSame(VHCrashHandler.share(), Thread.getDefaultUncaughtExceptionHandler());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. The final assert makes a timeout
        // fail instead of returning quietly.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets e go uncaught on a new thread and waits for that thread to end. */
    static void crashOn(RuntimeException e) throws InterruptedException {
        Thread crashing = new Thread(() -> {
            throw e;
        });
        crashing.start();
        // The uncaught handler runs on the dying thread before it ends, so join returns only after
        // the handler's work on that thread is done.
        crashing.join();
    }

    static File todaysCrashDir(Context context) {
        // Builds the day folder the tests expect the handler to use: filesDir/crash/yyyy-MM-dd for
        // today's date.
        return new File(context.getFilesDir(), "crash/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
