/*
 * Robolectric tests that start the app with an intent through DartSideExample, which plays the
 * Dart side, and then call the platform channels as Dart would. One test checks that every channel
 * answers and that a plain launch stages no file. The other checks that a VIEW intent for a
 * .kdance file stages that file's absolute path in FileImportHandler.
 */
package com.dormetix.partyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import app.fileimport.FileImportHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final DartSideExample dart = new DartSideExample();

    @Test
    public void launchAnswersOnEveryChannel() {
        // The pending path is read and written through static calls, so it is cleared first;
        // otherwise a path staged by an earlier test could reach the assertNull at the end.
        FileImportHandler.setPendingFilePath(null);
        dart.launch(new Intent(Intent.ACTION_MAIN));

        // A detect call with no arguments ends as a success with a null value, not as an error
        // reply.
        DartSideExample.Reply pose = dart.call("pose_landmarker_plugin", "detect", Map.of());
        assertTrue(pose.done && pose.code == null && pose.value == null);
        assertEquals(true, dart.call("huawei_remote_config", "getBoolValue", Map.of("key", "k", "defaultValue", true)).value);
        assertEquals(true, dart.call("pose_video_extractor", "clearCache", null).value);
        // Each channel in CHANNELS must answer a method it does not know with notImplemented.
        for (String channel : DartSideExample.CHANNELS) {
            assertTrue(dart.call(channel, "unknownMethod", null).notImplemented);
        }
        assertNull(FileImportHandler.readPendingFilePath());
    }

    @Test
    public void viewIntentOfAKdanceFileIsStaged() throws Exception {
        // A real file with the .kdance suffix; the test expects its absolute path, not the URI, to
        // be staged.
        File song = File.createTempFile("song", ".kdance");
        Files.writeString(song.toPath(), "dance");
        dart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)));
        assertEquals(song.getAbsolutePath(), FileImportHandler.readPendingFilePath());
    }
}
