/*
 * Drives the remote config plugin through DartSideExample on its channel. The remote side is a
 * temporary file of key=value lines, and its file URI is set in the system property
 * AGConnectConfig.URL_PROPERTY. The tests cover defaults taken from the bundled XML and from
 * callers, remote values applied by initialize and the refresh calls, error codes for missing keys
 * or a missing config, and custom attributes. The @After step removes the property and the file so
 * that no later test sees this server.
 */
package com.dormetix.partyr;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HuaweiRemoteConfigPluginTest {

    private static final String CHANNEL = "huawei_remote_config";
    private static final String BANNER = "show_feedback_banner";

    private final DartSideExample dart = new DartSideExample();
    private File remote;

    @Before
    public void launch() throws Exception {
        dart.launch(new Intent(Intent.ACTION_MAIN));
        // A new empty temp file per test; it becomes the server only once serve points the
        // property at it.
        remote = File.createTempFile("remote", ".txt");
    }

    @After
    public void forgetServer() {
        System.clearProperty(AGConnectConfig.URL_PROPERTY);
        remote.delete();
    }

    /**
     * Overwrites the server's content and points the property at it; later initialize or refresh
     * calls read whatever it holds then.
     */
    private void serve(String lines) throws Exception {
        Files.writeString(remote.toPath(), lines);
        System.setProperty(AGConnectConfig.URL_PROPERTY, remote.toURI().toString());
    }

    private DartSideExample.Reply call(String method, Map<String, Object> arguments) {
        return dart.call(CHANNEL, method, arguments);
    }

    private Object value(String method, String key, Object defaultValue) {
        // A HashMap, not Map.of, so a null key or null default can be passed, which Map.of
        // rejects.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("key", key);
        arguments.put("defaultValue", defaultValue);
        return call(method, arguments).value;
    }

    @Test
    public void initializeAppliesTheRemoteValuesOverTheDefaults() throws Exception {
        serve("show_feedback_banner=true\n");
        assertEquals(true, call("initialize", null).value);
        // Source 1 marks a value taken from the remote; the description string is whatever the
        // plugin reports for that source.
        assertEquals(Map.of("key", BANNER, "value", true, "source", 1, "source_description", "远程配置"),
                call("debugSingleConfig", Map.of("key", BANNER)).value);
    }

    @Test
    public void withoutAServerTheDefaultsOfTheXmlFileStay() {
        assertEquals(true, call("initialize", null).value);
        // The XML default false wins over the caller's true once initialize has run; source 0
        // marks a default.
        assertEquals(false, value("getBoolValue", BANNER, true));
        assertEquals(0, ((Map<?, ?>) call("debugSingleConfig", Map.of("key", BANNER)).value).get("source"));
    }

    @Test
    public void getValuesGiveTheValueOrTheCallersDefault() throws Exception {
        // Before initialize every getter answers with the caller's own default.
        assertEquals(true, value("getBoolValue", BANNER, true));
        assertEquals("hi", value("getStringValue", "welcome", "hi"));
        assertEquals(7, value("getIntValue", "max_poses", 7));

        serve("welcome=Let's dance\nmax_poses=4294967298\n");
        call("initialize", null);
        assertEquals(false, value("getBoolValue", BANNER, true));
        assertEquals("Let's dance", value("getStringValue", "welcome", "hi"));
        // 4294967298 is 2^32 + 2, and the reply is 2, its low 32 bits.
        assertEquals(2, value("getIntValue", "max_poses", 7));
        // After initialize an unknown int key gives 0, not the caller's 7.
        assertEquals(0, value("getIntValue", "absent", 7));
        for (String method : new String[] {"getBoolValue", "getStringValue", "getIntValue", "debugSingleConfig"}) {
            // A call without a "key" argument fails with INVALID_KEY in each of the four methods.
            assertEquals("INVALID_KEY", call(method, Map.of()).code);
        }
    }

    @Test
    public void customAttributesAreKeptAfterInitialize() {
        Map<String, Object> attributes = Map.of("attributes", Map.of("level", "beginner"));
        // Until initialize has run, each of these methods fails with CONFIG_NULL.
        assertEquals("CONFIG_NULL", call("setCustomAttributes", attributes).code);
        assertEquals("CONFIG_NULL", call("getCustomAttributes", null).code);
        assertEquals("CONFIG_NULL", call("debugSingleConfig", Map.of("key", BANNER)).code);
        for (String method : new String[] {"clearCache", "fetchAndActivate", "forceRefreshFromRemote"}) {
            assertEquals("CONFIG_NULL", call(method, null).code);
        }

        call("initialize", null);
        // An argument map without "attributes" is rejected; stored attributes start out empty.
        assertEquals("INVALID_ATTRIBUTES", call("setCustomAttributes", Map.of()).code);
        assertEquals(Map.of(), call("getCustomAttributes", null).value);
        assertEquals(true, call("setCustomAttributes", attributes).value);
        assertEquals(Map.of("level", "beginner"), call("getCustomAttributes", null).value);
    }

    @Test
    public void refreshesPickUpTheRemoteAndReportItsLoss() throws Exception {
        serve("welcome=one\n");
        call("initialize", null);
        String[][] refreshes = {{"fetchAndActivate", "FETCH_ERROR"}, {"forceRefreshFromRemote", "FORCE_FETCH_ERROR"}, {"clearCache", "CLEAR_CACHE_ERROR"}};
        for (String[] refresh : refreshes) {
            // Changes the served value before each refresh, so the next read shows whether that
            // refresh reached the server.
            serve("welcome=" + refresh[0] + "\n");
            assertEquals(true, call(refresh[0], null).value);
            assertEquals(refresh[0], value("getStringValue", "welcome", ""));
        }
        // With the file gone, each refresh fails with its own code.
        remote.delete();
        for (String[] refresh : refreshes) {
            assertEquals(refresh[1], call(refresh[0], null).code);
        }
        // The failed refreshes leave the last applied value, from the clearCache round, in place.
        assertEquals("clearCache", value("getStringValue", "welcome", ""));
    }
}
