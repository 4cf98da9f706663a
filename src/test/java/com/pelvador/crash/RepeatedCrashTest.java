/*
 * Checks that CrashAnalyzer counts matching crash texts and refuses one past its threshold. Also
 * checks that a handler built with a threshold still forwards a repeated crash it no longer writes
 * to file.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.pelvador.crash.utils.CrashAnalyzer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepeatedCrashTest {

    @Test
    public void aCrashRepeatedPastTheThresholdIsNotRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CrashAnalyzer.analyse(app, 2, "same crash");
        // "samecrash" and, below, "same  crash" are expected to count toward the same text as
        // "same crash", so differences in spacing don't matter.
        CrashAnalyzer.analyse(app, 2, "samecrash");
        try {
            // With threshold 2, the third matching call must throw an IllegalAccessException whose
            // message isThresholdEx recognizes.
            CrashAnalyzer.analyse(app, 2, "same  crash");
            fail("the third identical crash passes the threshold");
        } catch (IllegalAccessException e) {
            assertTrue(CrashAnalyzer.isThresholdEx(e.getMessage()));
        }
        for (int i = 0; i < 4; i++) {
            // With threshold 0, no call is expected to throw, however many times the text repeats.
            CrashAnalyzer.analyse(app, 0, "same crash");
        }

        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        VHCrashHandler.init(new ICrashConfig.Builder().setFingerprintThreshold(1).build(), app);
        TestSupport.awaitInjected();
        TestSupport.crashOn(new IllegalStateException("again"));
        TestSupport.crashOn(new IllegalStateException("again"));
        // With threshold 1, the second "again" crash writes no file. It is still forwarded, so
        // previous ends with both crashes.
        assertEquals(1, TestSupport.todaysCrashDir(app).listFiles().length);
        assertEquals(2, previous.size());
    }
}
