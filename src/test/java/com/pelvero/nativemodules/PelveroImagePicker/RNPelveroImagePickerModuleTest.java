/*
 * Tests the picker module against PickedDocuments, a provider registered under AUTHORITY. Each
 * test calls open, catches the intent the module started for a result, checks its action and MIME
 * filters, then feeds a picked result back through the shadowed activity and inspects the single
 * answer the callback gets. Picked documents must come back as copies in the app's mediaTemp
 * folder, with their MIME type and video flag.
 */
package com.pelvero.nativemodules.PelveroImagePicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.taltalio.MainActivity;
import com.taltalio.MainApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RNPelveroImagePickerModuleTest {
    /**
     * Public so the upload tests can register the same provider and build content URIs with it.
     */
    public static final String AUTHORITY = "com.taltalio.test.documents";

    /**
     * The system picker's document provider: serves files of its cache folder, typed by name and
     * listed with their size.
     */
    public static class PickedDocuments extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the name alone: .mp4 is video, anything else counts as a JPEG
            // image.
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the cache file named by the URI's last segment, read-only; a missing file
            // throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row whatever the projection, with the document id and the file's length as its
            // size.
            MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(),
                    new File(getContext().getCacheDir(), uri.getLastPathSegment()).length()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported; these methods return nothing or zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final ReactContext reactContext =
            application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    private final List<ReadableMap> answers = new ArrayList<>();
    private ShadowActivity activity;
    private RNPelveroImagePickerModule module;

    @Before
    public void setUp() throws Exception {
        // Registers the provider before anything is picked, then writes a 3-byte image and a
        // 4-byte video for it to serve.
        Robolectric.setupContentProvider(PickedDocuments.class, AUTHORITY);
        Files.write(new File(application.getCacheDir(), "photo.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(application.getCacheDir(), "clip.mp4").toPath(), new byte[]{4, 5, 6, 7});
        // A started MainActivity gives the module a current activity, and its shadow records the
        // intents started for a result.
        activity = shadowOf(Robolectric.setupActivity(MainActivity.class));
        module = (RNPelveroImagePickerModule) reactContext.getNativeModule("RNPelveroImagePicker");
    }

    private Intent open(boolean allowMultiple, String mediaType) {
        module.open(allowMultiple, mediaType, args -> answers.add((ReadableMap) args[0]));
        // The intent the module started, also used as the request to answer in receiveResult.
        return activity.getNextStartedActivityForResult().intent;
    }

    private static Uri document(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private void assertCopied(ReadableMap file, String mime, String source) throws Exception {
        File copy = new File(Uri.parse(file.getString("path")).getPath());
        // The answer's path is a URI of a copy placed directly in filesDir/mediaTemp.
        assertEquals(new File(application.getFilesDir(), "mediaTemp"), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(application.getCacheDir(), source).toPath()),
                Files.readAllBytes(copy.toPath()));
        assertEquals(mime, file.getString("mime"));
        // isVideo follows the MIME type: true only for video types.
        assertEquals(mime.startsWith("video"), file.getBoolean("isVideo"));
    }

    @Test
    public void copiesOnePickedImage() throws Exception {
        Intent request = open(false, "Images");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertArrayEquals(new String[]{"image/*"}, request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The default here is true, so a pass means the module set the extra to false explicitly.
        assertFalse(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        // A single pick arrives as the result intent's data, not as ClipData.
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(document("photo.jpg")));

        assertEquals(1, answers.size());
        assertFalse(answers.get(0).getBoolean("isCanceled"));
        ReadableArray files = answers.get(0).getArray("files");
        assertEquals(1, files.size());
        assertCopied(files.getMap(0), "image/jpeg", "photo.jpg");
    }

    @Test
    public void copiesEveryFileOfAMultiplePick() throws Exception {
        Intent request = open(true, "All");
        // All asks for both images and videos.
        assertArrayEquals(new String[]{"image/*", "video/*"}, request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Multiple picks arrive as ClipData items; the copies must come back in the same order.
        ClipData clipData = ClipData.newRawUri("picked", document("photo.jpg"));
        clipData.addItem(new ClipData.Item(document("clip.mp4")));
        Intent result = new Intent();
        result.setClipData(clipData);

        activity.receiveResult(request, Activity.RESULT_OK, result);

        ReadableArray files = answers.get(0).getArray("files");
        assertEquals(2, files.size());
        assertCopied(files.getMap(0), "image/jpeg", "photo.jpg");
        assertCopied(files.getMap(1), "video/mp4", "clip.mp4");
    }

    @Test
    public void answersCanceledWhenThePickerIsCanceled() {
        Intent request = open(false, "Video");
        // A canceled picker returns no data; the callback still gets exactly one answer, marked
        // canceled.
        activity.receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals(1, answers.size());
        assertTrue(answers.get(0).getBoolean("isCanceled"));
    }
}
