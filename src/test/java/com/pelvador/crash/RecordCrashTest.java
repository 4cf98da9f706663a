package com.pelvador.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        Application app = RuntimeEnvironment.getApplication();

        VHCrashHandler.init(new ICrashConfig.Builder().setCallback((t, e) -> called.add(e)).build(), app);
        TestSupport.awaitInjected();

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("record me");
        });
        crashing.start();
        crashing.join();

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File[] files = new File(app.getFilesDir(), "crash/" + today).listFiles();
        assertEquals(1, files.length);
        String report = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        for (String section : new String[]{"[Device info]", "[Process/Thread info]", "[Runtime info]", "[Extras info]", "[Crash info]"}) {
            assertTrue(section, report.contains(section));
        }
        assertTrue(report.contains("java.lang.IllegalStateException: record me"));
        assertTrue(report.contains("RecordCrashTest"));
        assertEquals(1, called.size());
        assertEquals(called, previous);
    }
}
