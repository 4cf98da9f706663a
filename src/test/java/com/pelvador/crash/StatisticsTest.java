/*
 * Checks that StatAnalyzer.doReport sends each stored event as one JSON POST and removes an event
 * only when the server accepts it. A launch event and a crash event are stored under different
 * seconds. The server refuses any body containing "296001", the key the test pairs with the launch
 * time. So only the launch entry must survive.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvador.crash.utils.EXCrashInfo;
import com.pelvador.crash.utils.StatAnalyzer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void storedEventsAreSentAndRemovedUnlessRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // the launch is refused; the body is cloned, as the test reads it too
                return new MockResponse().setResponseCode(request.getBody().clone().readUtf8().contains("296001") ? 500 : 200);
            }
        });
        server.start();
        SharedPreferences stat = app.getSharedPreferences("statistic", Context.MODE_PRIVATE);

        StatAnalyzer.putLaunchEvent(app);
        // Right after putLaunchEvent the store holds only the launch entry, so the first key is
        // that entry's key, a time in seconds.
        String launchKey = stat.getAll().keySet().iterator().next();
        // events are keyed by the second
        TestSupport.await(() -> !String.valueOf(System.currentTimeMillis() / 1000).equals(launchKey));
        VHCrashHandler.setRoomId("room-5");
        StatAnalyzer.putCrashEvent(app, new EXCrashInfo("cause", "msg", "f.log").toJsonString());
        // Three entries: the launch, the crash event, and one more entry that storing the crash
        // adds.
        assertEquals(3, stat.getAll().size());

        StatAnalyzer.doReport(app, server.url("/stat").toString());
        Map<String, JSONObject> sent = new HashMap<>();
        // Three entries are stored but only two requests are expected. Arrival order isn't fixed,
        // so the events are matched by their "key" field.
        for (int i = 0; i < 2; i++) {
            JSONObject event = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().clone().readUtf8());
            sent.put(event.getString("key"), event);
        }
        assertEquals(Long.parseLong(launchKey), sent.get("296001").getLong("time"));
        JSONObject extra = sent.get("296000").getJSONObject("extra");
        assertEquals("msg", extra.getJSONObject("crash").getString("message"));
        // The room ID set before the crash event was stored must travel with that event as "aid".
        assertEquals("room-5", extra.getString("aid"));

        TestSupport.await(() -> stat.getAll().size() == 1);
        // Once the count drops to one, the short sleep leaves time for any late removal before the
        // check that the refused launch entry survived.
        Thread.sleep(200);
        assertEquals(Collections.singletonMap(launchKey, "launch-"), stat.getAll());
        server.shutdown();
    }
}
