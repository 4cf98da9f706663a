/*
 * Checks the case where both filters are on. A crash whose stack holds only a framework frame must
 * be neither written nor counted. A crash thrown from this test must be written to both internal
 * and external storage and stored as a crash event. Comparing the "statistic" preferences before
 * and after the foreign crash is what shows nothing was counted.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Test
    public void onlyTheSdksOwnCrashesAreWrittenAndCounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VHCrashHandler.init(new ICrashConfig.Builder().filterNonPelvadorOfCollection(true)
                .uploadToStatistics(true).filterNonPelvadorOfStat(true).build(), app);
        TestSupport.awaitInjected();
        // The snapshot is taken after init, so anything init stored, such as the launch event, is
        // already part of the baseline.
        Map<String, ?> stat = app.getSharedPreferences("statistic", Context.MODE_PRIVATE).getAll();

        RuntimeException foreign = new RuntimeException("foreign");
        // The stack is replaced with a single framework frame, so no frame in it comes from
        // com.pelvador.
        foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("android.app.Activity", "onCreate", "Activity.java", 1)});
        TestSupport.crashOn(foreign);
        // listFiles returns null, so the day's folder must not exist at all, not merely be empty.
        assertNull(TestSupport.todaysCrashDir(app).listFiles());
        assertEquals(stat, app.getSharedPreferences("statistic", Context.MODE_PRIVATE).getAll());

        TestSupport.crashOn(new IllegalStateException("ours"));
        File[] files = TestSupport.todaysCrashDir(app).listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // The external copy is expected under pelvador/crash/<package>/<day>/<name>. It reuses the
        // day folder name of the internal file.
        File external = new File(Environment.getExternalStorageDirectory(), "pelvador/crash/" + app.getPackageName()
                + "/" + files[0].getParentFile().getName() + "/" + name);
        assertEquals(TestSupport.read(files[0]), TestSupport.read(external));

        stat = app.getSharedPreferences("statistic", Context.MODE_PRIVATE).getAll();
        String crashKey = null;
        for (Map.Entry<String, ?> entry : stat.entrySet()) {
            // Crash events are stored as "crash-" followed by the EXCrashInfo JSON. The loop keeps
            // the key of such a value.
            if (entry.getValue().toString().startsWith("crash-")) crashKey = entry.getKey();
        }
        JSONObject crash = new JSONObject(stat.get(crashKey).toString().substring("crash-".length()));
        // "ours" has no chained cause, so this fixed text is expected as its cause.
        assertEquals("Non-Chained Exception[pelvador tips]", crash.getString("cause"));
        assertEquals("ours", crash.getString("message"));
        assertEquals(name, crash.getString("fileName"));
        // Beside each crash event, a companion entry keyed "crash_aid-" plus the event's key is
        // expected.
        assertTrue(stat.containsKey("crash_aid-" + crashKey));
    }
}
