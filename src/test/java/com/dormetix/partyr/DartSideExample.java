/*
 * Plays the Dart side of the Flutter app under Robolectric. launch starts MainActivity and sets a
 * listener on each plugin channel, so calls the plugins make toward Dart collect in dartCalls.
 * call sends a method call through the engine's DartExecutor into a Reply, then pumps loopers with
 * waitFor until the reply completes. run reads system properties to pick the launching intent and
 * to replay a file of calls, using toJava for arguments and describe for printing. launch must
 * come before call, since call uses the activity it stores.
 */
package com.dormetix.partyr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.fileimport.FileImportHandler;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Dart side of the app: launches MainActivity, then sends the calls of a file through
 * the engine's messenger and prints the replies and the calls the plugins make on the Dart side.
 * Surefire leaves it out; run it with
 * {@code mvn -q test -Dtest=DartSideExample -Dopen=song.kdance -Dcalls=calls.txt}
 * (or -Dshare=file for ACTION_SEND). Each line of the calls file is
 * {@code channel method {json arguments}}; a string "@path" stands for that file's bytes.
 * The tests use it to reach the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {

    /**
     * Only calls on these channels are recorded; one of them belongs to each plugin MainActivity
     * registers.
     */
    static final String[] CHANNELS = {"pose_landmarker_plugin", "huawei_remote_config", "pose_video_extractor"};

    /** The calls the plugins made on the Dart side, in order. */
    public final List<MethodCall> dartCalls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set by launch; call and the tests, for example to reach the cache directory, use it
     * afterwards.
     */
    public MainActivity activity;

    /** One reply of the platform side. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile and written last in each callback, so a thread that sees done true also sees
         * the value, code or message set just before it.
         */
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            // notImplemented is checked first; otherwise a non-null code means error, and anything
            // else is shown as success.
            if (notImplemented) return "notImplemented";
            return code != null ? "error " + code + ": " + message : "success " + describe(value);
        }
    }

    public MainActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so configureFlutterEngine
        // and onCreate's intent handling have both run on return.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        for (String channel : CHANNELS) {
            // Routes every message a plugin sends on these channels to dartCalls, in arrival
            // order.
            dart.setListener(channel, dartCalls::add);
        }
        return activity;
    }

    /** Sends the call and waits for its reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().call(channel, new MethodCall(method, arguments), reply);
        // Waits up to 10 s; on timeout the reply comes back with done false, which callers that
        // care check.
        waitFor(() -> reply.done, 10_000);
        return reply;
    }

    /**
     * Runs the loopers' work, the workers' first, until the condition holds, giving other threads
     * up to timeoutMs.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Background loopers are drained first, so results they post to the main looper are
            // handled in the same pass; loopers of finished threads are skipped.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // A short pause lets real threads make progress between passes without spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, then gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    @Test
    public void run() throws Exception {
        String open = System.getProperty("open");
        String share = System.getProperty("share");
        Intent intent;
        // open takes priority over share when both are set; with neither, a plain ACTION_MAIN
        // launch is used.
        if (open != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
        } else if (share != null) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        launch(intent);
        System.out.println("pending import: " + FileImportHandler.readPendingFilePath());
        String calls = System.getProperty("calls");
        // Without a calls file the run only reports the staged import.
        if (calls == null) return;
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Splits into channel, method and the rest, so spaces inside the JSON stay in the
            // third part.
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines, lines with only one word, and lines whose channel starts with # are
            // skipped.
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println(parts[0] + " " + parts[1] + " -> " + call(parts[0], parts[1], arguments));
            // printed remembers how many Dart-side calls are already shown, so each call's output
            // lists only the calls it caused.
            for (; printed < dartCalls.size(); printed++) {
                MethodCall dartCall = dartCalls.get(printed);
                System.out.println("  <- " + dartCall.method + " " + describe(dartCall.arguments));
            }
        }
    }

    /**
     * Converts parsed JSON to the plain Java types the channel codec takes: objects to
     * insertion-ordered maps, arrays to lists, recursively.
     */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("@")) {
            // A string such as "@frame.bin" becomes the bytes of the file frame.bin, read relative
            // to the working directory.
            return Files.readAllBytes(Paths.get(((String) json).substring(1)));
        }
        // JSON null becomes Java null; numbers, booleans and other strings pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }

    static String describe(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            StringBuilder text = new StringBuilder(bytes.length + " bytes [");
            // Shows at most the first 8 bytes as unsigned values, for example 12 bytes of 1 to 12
            // print as "12 bytes [1 2 3 4 5 6 7 8 ...]".
            for (int i = 0; i < Math.min(8, bytes.length); i++) text.append(i > 0 ? " " : "").append(bytes[i] & 0xFF);
            return text.append(bytes.length > 8 ? " ...]" : "]").toString();
        }
        if (value instanceof Map) {
            List<String> entries = new ArrayList<>();
            ((Map<?, ?>) value).forEach((k, v) -> entries.add(k + "=" + describe(v)));
            return "{" + String.join(", ", entries) + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            ((List<?>) value).forEach(item -> items.add(describe(item)));
            return items.toString();
        }
        return String.valueOf(value);
    }
}
