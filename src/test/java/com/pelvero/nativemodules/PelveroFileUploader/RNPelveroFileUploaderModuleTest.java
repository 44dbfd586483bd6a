/*
 * Exercises the uploader module's EXIF writing, orientation fixing and camera-roll saving on real
 * JPEG files in the app's cache. Each test builds a small image with a chosen orientation tag,
 * calls the module with a SettledPromise, and then reads the file back with ExifInterface or
 * BitmapFactory. The camera-roll tests also read the last broadcast the application sent, to check
 * that the copy was handed to the media scanner.
 */
package com.pelvero.nativemodules.PelveroFileUploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.taltalio.MainActivity;
import com.taltalio.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNPelveroFileUploaderModuleTest {

    /**
     * The JS side's promise: keeps what it was settled with.
     */
    static class SettledPromise implements Promise {
        /**
         * Last value passed to resolve; stays null if the promise was never resolved.
         */
        Object resolved;
        /**
         * Set only on rejection, so a non-null value is how the tests detect failure.
         */
        Throwable rejected;

        @Override
        public void resolve(Object value) {
            resolved = value;
        }

        @Override
        public void reject(Throwable throwable) {
            rejected = throwable;
        }
    }

    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final ReactContext reactContext =
            application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    private final RNPelveroFileUploaderModule module =
            (RNPelveroFileUploaderModule) reactContext.getNativeModule("RNPelveroFileUploader");

    /**
     * Always writes to picture.jpg in the cache, so each call replaces the previous picture; the
     * orientation tag is then written with ExifInterface, leaving the pixels in their stored
     * width-by-height layout.
     */
    private File jpeg(int width, int height, int orientation) throws Exception {
        File file = new File(application.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void savesDateAndPosition() throws Exception {
        File file = jpeg(40, 20, ExifInterface.ORIENTATION_NORMAL);
        SettledPromise promise = new SettledPromise();
        module.saveExifData("file://" + file.getPath(),
                "{\"DateTimeOriginal\":\"2024:05:06 07:08:09\",\"Latitude\":-33.8688,\"Longitude\":151.2093}", promise);

        // Resolves with the path exactly as it was passed in.
        assertEquals("file://" + file.getPath(), promise.resolved);
        ExifInterface exif = new ExifInterface(file.getPath());
        assertEquals("2024:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        float[] latLong = new float[2];
        // getLatLong applies the S and E refs, so the latitude comes back negative; a tolerance of
        // 1e-5 degrees is about 0.036 seconds of arc.
        assertTrue(exif.getLatLong(latLong));
        assertEquals(-33.8688, latLong[0], 1e-5);
        assertEquals(151.2093, latLong[1], 1e-5);
    }

    @Test
    public void savesOnlyTheDateWithoutPosition() throws Exception {
        File file = jpeg(40, 20, ExifInterface.ORIENTATION_NORMAL);
        module.saveExifData(file.getPath(), "{\"DateTimeOriginal\":\"2024:05:06 07:08:09\"}", new SettledPromise());

        ExifInterface exif = new ExifInterface(file.getPath());
        assertEquals("2024:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        // No Latitude or Longitude in the JSON, so no GPS tag is written.
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));

        SettledPromise withoutDate = new SettledPromise();
        // A position without DateTimeOriginal is rejected, so the date is required.
        module.saveExifData(file.getPath(), "{\"Latitude\":1.5,\"Longitude\":2.5}", withoutDate);
        assertTrue(withoutDate.rejected != null);
    }

    @Test
    public void rotatesByTheOrientationTag() throws Exception {
        // Stored 40 wide and 20 tall but tagged ROTATE_90, so it displays as 20 by 40.
        File file = jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        SettledPromise promise = new SettledPromise();
        module.rotateImage("file://" + file.getPath(), promise);

        assertNull(promise.rejected);
        Bitmap rotated = BitmapFactory.decodeFile(file.getPath());
        // The pixels are rewritten rotated, now 20 by 40, and the tag is reset to NORMAL so
        // viewers don't rotate the image a second time.
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // A second run on the now upright file leaves every byte unchanged.
        byte[] upright = Files.readAllBytes(file.toPath());
        module.rotateImage(file.getPath(), new SettledPromise());
        assertArrayEquals(upright, Files.readAllBytes(file.toPath()));
    }

    private void assertSavedIn(String directoryType, SettledPromise promise, File source) throws Exception {
        File copy = new File(Uri.parse((String) promise.resolved).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(directoryType), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
    }

    @Test
    public void savesToTheCameraRoll() throws Exception {
        // Gives the module a current activity; without one the save is rejected, as the last test
        // shows.
        Robolectric.setupActivity(MainActivity.class);
        File picture = jpeg(40, 20, ExifInterface.ORIENTATION_NORMAL);
        SettledPromise image = new SettledPromise();
        module.saveImageToCameraRoll("file://" + picture.getPath(), image);
        assertSavedIn(Environment.DIRECTORY_PICTURES, image, picture);

        File video = new File(application.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{9, 8, 7});
        SettledPromise movie = new SettledPromise();
        module.saveVideoToCameraRoll(video.getPath(), movie);
        assertSavedIn(Environment.DIRECTORY_MOVIES, movie, video);

        SettledPromise missing = new SettledPromise();
        // A source that doesn't exist is rejected rather than resolved.
        module.saveImageToCameraRoll(new File(application.getCacheDir(), "none.jpg").getPath(), missing);
        assertTrue(missing.rejected != null);
    }

    @Test
    public void cameraRollNeedsACurrentActivity() throws Exception {
        SettledPromise promise = new SettledPromise();
        // No activity is started in this test.
        module.saveImageToCameraRoll(jpeg(40, 20, ExifInterface.ORIENTATION_NORMAL).getPath(), promise);
        assertTrue(promise.rejected != null);
    }
}
