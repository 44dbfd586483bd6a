package com.pelvero.nativemodules.PelveroFileUploader;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Copies a picture or video into the device's shared Pictures or Movies folder under a fresh name,
 * has the media scanner index the copy, and resolves with the copy's file:// URI.
 */
public class RNPelveroCameraRollHelper {
    private final ReactApplicationContext reactContext;
    private final ContentResolver contentResolver;

    public RNPelveroCameraRollHelper(ReactApplicationContext reactContext, ContentResolver contentResolver) {
        this.reactContext = reactContext;
        this.contentResolver = contentResolver;
    }

    public void saveImageToCameraRoll(String picturePath, Promise promise) {
        saveToCameraRoll(picturePath, Environment.DIRECTORY_PICTURES, promise);
    }

    public void saveVideoToCameraRoll(String videoPath, Promise promise) {
        saveToCameraRoll(videoPath, Environment.DIRECTORY_MOVIES, promise);
    }

    /**
     * The source is a file:// URI or a plain path. A source that can't be read rejects the promise.
     */
    private void saveToCameraRoll(String path, String directoryType, Promise promise) {
        Uri source = path.startsWith("file://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        String name = source.getLastPathSegment();
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        directory.mkdirs();
        File copy = new File(directory, UUID.randomUUID().toString() + extension);

        try (InputStream is = contentResolver.openInputStream(source);
             OutputStream os = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            copy.delete();
            promise.reject(e);
            return;
        }

        RNPelveroFileUploaderModule.addPicToGallery(reactContext, copy.getAbsolutePath());
        promise.resolve(Uri.fromFile(copy).toString());
    }
}
