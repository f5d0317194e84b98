package com.quabevan.ferro_flint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.ok;

@RunWith(RobolectricTestRunner.class)
public class IncomingFileTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A document provider as a file manager has one: it serves the file in ?path= and gives the
     * ?name= parameter as the display name, none when it is left out.
     */
    public static final class Documents extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The name comes straight from the query, so leaving out ?name= gives a row whose
            // display name is null.
            cursor.addRow(new Object[] {uri.getQueryParameter("name")});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // If the file at ?path= does not exist, this throws FileNotFoundException back to the
            // app reading the document.
            return ParcelFileDescriptor.open(new File(uri.getQueryParameter("path")), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every document reports text/markdown, whatever it holds.
         */
        @Override public String getType(Uri uri) { return "text/markdown"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void registerDocuments() {
        Robolectric.setupContentProvider(Documents.class, "docs");
    }

    private static MainActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume, so the launch intent has
        // been handled by the time this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private File write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        // The content is written as UTF-8, so the non-ASCII text in the tests must come back
        // unchanged for the equality checks to pass.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Uri document(String path, File file, String name) {
        Uri.Builder uri = new Uri.Builder().scheme("content").authority("docs").path(path)
                .appendQueryParameter("path", file.getPath());
        return (name == null ? uri : uri.appendQueryParameter("name", name)).build();
    }

    private static Intent send() {
        // The text/plain type is set on every share, even when a stream rather than text is
        // attached.
        return new Intent(Intent.ACTION_SEND).setType("text/plain");
    }

    /** What Dart's getInitialFile answers after a cold start with this intent. */
    private static Object initialFile(Intent intent) {
        // Each call makes a fresh activity with a fresh Dart, so the answer reflects only this
        // launch's intent.
        return new Dart(launch(intent)).call(Dart.FILES, "getInitialFile", null);
    }

    private static Object initialFileName(Intent intent) {
        // A null answer would throw NullPointerException here, so this is used only where a file
        // is expected.
        return ((Map<?, ?>) initialFile(intent)).get("fileName");
    }

    @Test
    public void viewedFileAtColdStartIsHandedToDartOnce() throws Exception {
        File file = write("plan.md", "# 计划\n- one");
        Dart dart = new Dart(launch(new Intent(Intent.ACTION_VIEW, document("document/17", file, "周计划.md"))));

        // The provider's display name wins over the file's own name, plan.md, and non-ASCII names
        // and content pass through unchanged.
        assertEquals(Map.of("fileName", "周计划.md", "content", "# 计划\n- one"),
                dart.call(Dart.FILES, "getInitialFile", null));
        // The second request answers null, because the initial file is handed over once.
        assertNull(dart.call(Dart.FILES, "getInitialFile", null));
    }

    @Test
    public void sharedTextAtColdStartBecomesANote() {
        // The subject Idea becomes the file name Idea.md and the text becomes the content.
        assertEquals(Map.of("fileName", "Idea.md", "content", "buy milk"),
                initialFile(send().putExtra(Intent.EXTRA_TEXT, "buy milk").putExtra(Intent.EXTRA_SUBJECT, "Idea")));
    }

    @Test
    public void sharedFileAtColdStartIsRead() throws Exception {
        File file = write("log.txt", "line");
        assertEquals(Map.of("fileName", "log.txt", "content", "line"),
                initialFile(send().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))));
    }

    @Test
    public void fileArrivingWhileRunningIsPushedToDart() throws Exception {
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Dart dart = new Dart(app.get());

        // A file that arrives while the app runs is pushed to Dart as onFileReceived instead of
        // waiting for getInitialFile.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("late.md", "later"))));

        assertEquals(1, dart.received.size());
        ok call = dart.received.get(0);
        assertEquals("onFileReceived", call.a);
        assertEquals("late.md", call.a("fileName"));
        assertEquals("later", call.a("content"));
        // A file pushed while running does not also become the initial file.
        assertNull(dart.call(Dart.FILES, "getInitialFile", null));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        Dart dart = new Dart(launch(new Intent(Intent.ACTION_MAIN)));
        // Each channel answers notImplemented for a method it does not handle.
        assertEquals("notImplemented", dart.call(Dart.FILES, "getLatestFile", null));
        assertEquals("notImplemented", dart.call(Dart.POMODORO, "pauseTimer", null));
    }

    @Test
    public void fileNameFallsBackToLastSegmentThenToATimestamp() throws Exception {
        File file = write("body.md", "text");
        // A missing name and a blank name both fall back to the URI's last path segment, document.
        assertEquals("document", initialFileName(new Intent(Intent.ACTION_VIEW, document("document", file, null))));
        assertEquals("document", initialFileName(new Intent(Intent.ACTION_VIEW, document("document", file, " "))));

        long before = System.currentTimeMillis();
        // With an empty path there is no last segment either, so the name becomes Note_ followed
        // by the current milliseconds and .md.
        String name = (String) initialFileName(new Intent(Intent.ACTION_VIEW, document("", file, null)));
        // The Note_ prefix and .md suffix are cut off. For example, Note_1234.md gives 1234, and
        // that number must lie between the times taken before and after the launch.
        long millis = Long.parseLong(name.substring("Note_".length(), name.length() - ".md".length()));
        assertTrue(name, name.startsWith("Note_") && millis >= before && millis <= System.currentTimeMillis());
    }

    @Test
    public void unreadableFilesAndBlankTextGiveNothing() {
        // gone.md is never created, so reading it fails and the answer is null rather than an
        // error.
        assertNull(initialFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(folder.getRoot(), "gone.md")))));
        // Text of only whitespace counts as blank and gives null, even when a subject is set.
        assertNull(initialFile(send().putExtra(Intent.EXTRA_TEXT, "  \n").putExtra(Intent.EXTRA_SUBJECT, "Idea")));
    }

    @Test
    public void sharedTextGetsMdAddedOnlyWhenMissing() {
        // The .md check ignores case, so a.MD is kept as it is. With no subject the name is
        // SharedNote.md.
        assertEquals("a.MD", initialFileName(send().putExtra(Intent.EXTRA_TEXT, "x").putExtra(Intent.EXTRA_SUBJECT, "a.MD")));
        assertEquals("SharedNote.md", initialFileName(send().putExtra(Intent.EXTRA_TEXT, "x")));
    }
}
