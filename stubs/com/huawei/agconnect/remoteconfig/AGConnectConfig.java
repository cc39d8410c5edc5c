/*
 * Replacement for AGConnect remote config's client and server (the AGConnect SDK is not served by
 * any registry here, and its server can't be reached). Local defaults come from a res/xml file of
 * <value key="...">...</value> entries; remote values are key=value lines read from the URL in
 * the system property agconnect.remoteconfig.url (a file: URL, or a server on this machine).
 */
package com.huawei.agconnect.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import com.huawei.hmf.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class AGConnectConfig {

    public static final String URL_PROPERTY = "agconnect.remoteconfig.url";

    private static AGConnectConfig instance;

    private final Application application;

    private final Map<String, String> defaults = new HashMap<>();

    private Map<String, String> remote = new HashMap<>();

    private Map<String, String> customAttributes = new HashMap<>();

    public enum SOURCE {
        STATIC,
        DEFAULT,
        REMOTE
    }

    private AGConnectConfig(Application application) {
        this.application = application;
    }

    /** The one instance of the running application. */
    public static synchronized AGConnectConfig getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new AGConnectConfig(application);
        }
        return instance;
    }

    public void applyDefault(int resId) {
        try (XmlResourceParser parser = application.getResources().getXml(resId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "key");
                    defaults.put(key, parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable default config " + resId, e);
        }
    }

    /** Reads the remote values; the interval is not used, every fetch reaches the server. */
    public Task<ConfigValues> fetch(long intervalSeconds) {
        // Unlike the SDK, which fetches from its server, this stub fails every fetch while the
        // system property is unset.
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            return Task.failed(new IOException("No remote config server: " + URL_PROPERTY + " is not set"));
        }
        Map<String, String> values = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int separator = line.indexOf('=');
                if (separator > 0) {
                    values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }
        } catch (IOException e) {
            return Task.failed(e);
        }
        return Task.succeeded(new ConfigValues(values));
    }

    public void apply(ConfigValues values) {
        remote = new HashMap<>(values.values);
    }

    public Boolean getValueAsBoolean(String key) {
        return Boolean.valueOf(value(key, "false"));
    }

    public String getValueAsString(String key) {
        return value(key, "");
    }

    public Long getValueAsLong(String key) {
        return Long.valueOf(value(key, "0"));
    }

    public SOURCE getSource(String key) {
        if (remote.containsKey(key)) {
            return SOURCE.REMOTE;
        }
        return defaults.containsKey(key) ? SOURCE.DEFAULT : SOURCE.STATIC;
    }

    public void setCustomAttributes(Map<String, String> attributes) {
        customAttributes = new HashMap<>(attributes);
    }

    public Map<String, String> getCustomAttributes() {
        return new HashMap<>(customAttributes);
    }

    private String value(String key, String fallback) {
        String value = remote.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : fallback;
    }
}
