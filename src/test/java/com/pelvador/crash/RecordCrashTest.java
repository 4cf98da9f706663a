/*
 * Checks that an uncaught exception on another thread produces one crash file with five report
 * sections and the stack trace. The exception must also reach the configured callback and then be
 * passed to the handler that was the default before init.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordCrashTest {

    @Test
    public void crashOnAnyThreadIsWrittenCalledBackAndForwarded() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        List<Throwable> called = new ArrayList<>();
        // This is installed before init, so the crash handler takes this lambda as the previous
        // handler, and the test can see what gets forwarded.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        Application app = RuntimeEnvironment.getApplication();

        ICrashConfig.Builder builder = new ICrashConfig.Builder().setCallback((t, e) -> called.add(e));
        VHCrashHandler.init(builder.build(), app);
        TestSupport.awaitInjected();
        TestSupport.crashOn(new IllegalStateException("record me"));

        File[] files = TestSupport.todaysCrashDir(app).listFiles();
        assertEquals(1, files.length);
        String report = TestSupport.read(files[0]);
        for (String section : new String[]{"[Device info]", "[Process/Thread info]", "[Runtime info]", "[Extras info]", "[Crash info]"}) {
            assertTrue(section, report.contains(section));
        }
        assertTrue(report.contains("java.lang.IllegalStateException: record me"));
        assertTrue(report.contains("at com.pelvador.crash.RecordCrashTest"));
        assertEquals(1, called.size());
        // Both lists hold the same throwable, so the callback and the previous handler each saw
        // the crash once.
        assertEquals(called, previous);

        // a callback that throws doesn't keep the crash from the previous handler
        builder.setCallback((t, e) -> {
            throw new IllegalArgumentException("callback failed");
        });
        // The callback was swapped on the builder after build(). Even though it throws, the crash
        // must still reach the previous handler.
        TestSupport.crashOn(new IllegalStateException("after"));
        assertEquals(2, previous.size());
    }
}
