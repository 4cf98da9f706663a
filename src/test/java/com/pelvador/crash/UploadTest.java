/*
 * Takes one handler through four steps: an immediate upload, a failed upload, a scan that sends
 * several files, and the upload limit. Each step checks the day's crash folder and the requests at
 * a MockWebServer. The builder is changed between steps without rebuilding, so every step relies
 * on the config reading the builder's current values. The final counts tie the steps together:
 * four crashes reach the previous handler, three reach the callback, and three requests reach the
 * server.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void crashFilesAreUploadedUpToTheLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.start();
        String uploadUrl = server.url("/upload").toString();
        List<Throwable> called = new ArrayList<>();
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        ICrashConfig.Builder builder = new ICrashConfig.Builder().setImmediately(true).setUploadUrl(uploadUrl)
                .setUploadLimitCount(4).setCallback((t, e) -> called.add(e));
        VHCrashHandler.init(builder.build(), app);
        TestSupport.awaitInjected();
        File dir = TestSupport.todaysCrashDir(app);

        // sent at once, then deleted
        server.enqueue(new MockResponse());
        TestSupport.crashOn(new IllegalStateException("upload me"));
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        // The metadata must arrive as exactly these six query parameters, and the file as the
        // multipart part, named the same as the "filename" parameter.
        assertEquals(new HashSet<>(Arrays.asList("streamID", "version", "filename", "crashTime", "MengZhu", "token")),
                request.getRequestUrl().queryParameterNames());
        String fileName = request.getRequestUrl().queryParameter("filename");
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"file\"; filename=\"" + fileName + "\""));
        assertTrue(body.contains("upload me"));
        // A successful upload is expected to delete the file, shown by the folder emptying.
        TestSupport.await(() -> dir.listFiles().length == 0);

        // kept while the server can't be reached
        int closedPort;
        // Binding port 0 and then closing the socket leaves a free port that nothing listens on,
        // so the upload is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        builder.setUploadUrl("http://127.0.0.1:" + closedPort + "/upload").setImmediately(false);
        TestSupport.crashOn(new IllegalStateException("kept"));
        // Moves the emulated clock ahead 10 seconds and waits a real second so a delayed upload
        // can run and fail. The file must still be there afterwards.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Thread.sleep(1000);
        assertEquals(1, dir.listFiles().length);

        // two sent per scan, the rest deleted
        builder.setUploadUrl(uploadUrl).setImmediately(true);
        // The folder now holds three files: the kept one, older.log and the one "third" will
        // write. Two requests arrive and the folder empties, so the scan sends two and deletes the
        // rest.
        try (FileWriter writer = new FileWriter(new File(dir, "older.log"))) {
            writer.write("older");
        }
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        TestSupport.crashOn(new IllegalStateException("third"));
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        TestSupport.await(() -> dir.listFiles().length == 0);

        // the fourth attempt reached the limit: later crashes are not recorded, only passed on
        TestSupport.crashOn(new IllegalStateException("ignored"));
        assertEquals(0, dir.listFiles().length);
        // "ignored" skips the callback but still reaches the previous handler: three callbacks for
        // four crashes. The three requests are one for "upload me" and two from the scan.
        assertEquals(3, called.size());
        assertEquals(4, previous.size());
        assertEquals(3, server.getRequestCount());
        server.shutdown();
    }
}
