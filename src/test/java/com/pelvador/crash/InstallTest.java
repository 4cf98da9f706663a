/*
 * Checks two things. First, init with statistics on stores a "launch-" value once the handler is
 * installed. Second, a room ID set afterwards returns the live handler and is written into the
 * crash file's extras section.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    @Test
    public void initInstallsTheHandlerCountsTheLaunchAndReportsTheRoomId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        VHCrashHandler.init(new ICrashConfig.Builder().uploadToStatistics(true).build(), app);
        TestSupport.awaitInjected();
        assertTrue(app.getSharedPreferences("statistic", Context.MODE_PRIVATE).getAll().containsValue("launch-"));

        // After init, setRoomId returns the shared handler. In ConfigTest, called before init, it
        // returns null.
        assertSame(VHCrashHandler.share(), VHCrashHandler.setRoomId("room-7"));
        TestSupport.crashOn(new IllegalStateException("in a room"));
        File[] files = TestSupport.todaysCrashDir(app).listFiles();
        assertTrue(TestSupport.read(files[0]).contains("[Extras info]\n{\"roomId\":\"room-7\"}\n"));
    }
}
