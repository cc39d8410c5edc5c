/*
 * Exercises FileImportHandler under Robolectric by handing it ACTION_VIEW and ACTION_SEND intents
 * for file and content URIs. Each case checks the answer of handleIntent and the staged pending
 * path. That path is held statically, so a @Before step resets it. A content URI is read through
 * an in-test ContentProvider and copied into the cache's imports folder. Instance access through
 * the Companion and the static accessors read and write the same value.
 */
package app.fileimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileImportHandlerTest {

    private final FileImportHandler.Companion handler = FileImportHandler.Companion;
    /**
     * Robolectric's application supplies the real files and cache directories the handler reads
     * and writes.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        // The pending path is static and would otherwise carry over from one test to the next.
        FileImportHandler.setPendingFilePath(null);
    }

    private Uri file(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.writeString(file.toPath(), "dance");
        return Uri.fromFile(file);
    }

    @Test
    public void viewOfAFileStagesItsPath() throws Exception {
        // Upper-case extension: the test expects the .kdance match to ignore case.
        Uri uri = file("Song.KDANCE");
        assertTrue(handler.handleIntent(new Intent(Intent.ACTION_VIEW, uri), context));
        assertEquals(new File(uri.getPath()).getAbsolutePath(), handler.getPendingFilePath());
    }

    /** Another app's provider: serves the file "served" under the display name "../shared.kdance". */
    public static class SharingProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The display name carries a parent-directory prefix; the copy test below expects only
            // the last segment, shared.kdance, as the copy's name.
            cursor.addRow(new Object[] {"../shared.kdance"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Whatever the URI, the content is always the file "served" in the app's files
            // directory, which the copy test writes beforehand.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "served"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void viewOfContentCopiesItToTheImportsCache() throws Exception {
        // Registers the provider under the authority of the content URI used below, so the
        // handler's query and openFile reach it.
        Robolectric.setupContentProvider(SharingProvider.class, "com.example.files");
        Files.write(new File(context.getFilesDir(), "served").toPath(), new byte[] {1, 2, 3});

        assertTrue(handler.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.files/42")), context));
        // The copy lands under cacheDir/imports with the bare display name, and its bytes must
        // match the served file exactly.
        File copy = new File(context.getCacheDir(), "imports/shared.kdance");
        assertEquals(copy.getAbsolutePath(), FileImportHandler.readPendingFilePath());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void sendWithStreamStagesItsPath() throws Exception {
        Uri uri = file("shared.kdance");
        assertTrue(handler.handleIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri), context));
        // With ACTION_SEND the URI comes from EXTRA_STREAM rather than from the intent's data.
        assertEquals(uri.getPath(), handler.getPendingFilePath());
    }

    @Test
    public void whatIsNoImportAnswersFalseAndStagesNothing() throws Exception {
        // Each of these is rejected: a null intent, an action other than VIEW or SEND, VIEW
        // without data, SEND without a stream, a name not ending in .kdance, and a .kdance file
        // that does not exist.
        assertFalse(handler.handleIntent(null, context));
        assertFalse(handler.handleIntent(new Intent(Intent.ACTION_EDIT, file("a.kdance")), context));
        assertFalse(handler.handleIntent(new Intent(Intent.ACTION_VIEW), context));
        assertFalse(handler.handleIntent(new Intent(Intent.ACTION_SEND), context));
        assertFalse(handler.handleIntent(new Intent(Intent.ACTION_VIEW, file("notes.txt")), context));
        assertFalse(handler.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/missing/gone.kdance"))), context));
        // After all six rejections nothing may be staged.
        assertNull(handler.getPendingFilePath());
    }

    @Test
    public void pendingPathIsReadAndCleared() {
        // Setting statically and reading through the Companion shows that both accessors share one
        // value; clearPendingFile then resets it to null.
        FileImportHandler.setPendingFilePath("/data/song.kdance");
        assertEquals("/data/song.kdance", handler.getPendingFilePath());
        handler.clearPendingFile();
        assertNull(FileImportHandler.readPendingFilePath());
    }
}
