/*
 * Checks how ICrashConfig.Builder picks its upload URLs from the debug flag and how it assembles
 * the extra fields, including a room ID set through VHCrashHandler before init.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void debugChoosesTheUrlsAndExtrasCarryTheRoomId() throws Exception {
        // A builder with no setDebug call is expected to yield the dev URLs, so debug counts as on
        // unless setDebug(false) is called.
        ICrashConfig dev = new ICrashConfig.Builder().build();
        assertEquals("https://crash-dev.sdk.example:6587/upload", dev.getUploadUrl());
        assertEquals("https://stat-dev.sdk.example/prostat", dev.getStatUploadUrl());

        ICrashConfig.Builder builder = new ICrashConfig.Builder().setDebug(false);
        ICrashConfig release = builder.build();
        assertEquals("https://crash-prod.sdk.example/upload", release.getUploadUrl());
        assertEquals("https://stat-prod.sdk.example/prostat", release.getStatUploadUrl());
        // The setter runs after build() and still changes what release returns, so the built
        // config is expected to read the builder's current values.
        builder.setUploadUrl("http://localhost/own");
        assertEquals("http://localhost/own", release.getUploadUrl());

        builder.addExtraField("user", "u1").addExtraField("roomId", "from-extras");
        assertEquals("from-extras", new JSONObject(release.getExtraInfos()).getString("roomId"));
        // dev came from a separate builder, so fields added to this builder must not show in its
        // extras.
        assertFalse(new JSONObject(dev.getExtraInfos()).has("roomId"));

        // before init the room ID is kept, with no handler to return
        assertNull(VHCrashHandler.setRoomId("room-1"));
        // The room ID set before init joins the builder's fields and replaces the "from-extras"
        // value stored under the same key.
        JSONObject extras = new JSONObject(release.getExtraInfos());
        assertEquals("u1", extras.getString("user"));
        assertEquals("room-1", extras.getString("roomId"));
    }
}
