/*
 * Lets JavaScript open the system document picker for images, videos or both, and answers through
 * one stored callback. open keeps the callback and starts an ACTION_OPEN_DOCUMENT request with
 * this module registered as an activity listener. onActivityResult sends results with the matching
 * request code to onPickerResultDataReceive. That method copies each picked URI into a mediaTemp
 * folder in the app's files directory and reports path, mime and isVideo per file. sendResponse
 * invokes the stored callback once and then clears it.
 */
package com.pelvero.nativemodules.PelveroImagePicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class RNPelveroImagePickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String TAG = "RNPelveroImagePickerModule";

    public RNPelveroImagePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNPelveroImagePicker";
    }

    /**
     * Callback of the pending open call; sendResponse clears it after use, so it fires at most
     * once, and a later open replaces one still pending.
     */
    private Callback callback;

    @ReactMethod
    public void open(Boolean allowMultiple, String mediaType, Callback callback) {
        showImagePicker(allowMultiple, mediaType);
        this.callback = callback;
        // With no current activity no picker starts, so the call is answered as a cancel.
        if (getCurrentActivity() == null) {
            onPickerResultDataReceive(null, true);
        }
    }

    /**
     * Request code that lets onActivityResult pick out this module's picker result; results with
     * other codes are ignored.
     */
    private static int KEY_REQUEST_FILE_PICKER = 1001;

    private void showImagePicker(Boolean allowMultiple, String mediaType) {
        Activity context = getCurrentActivity();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/* video/*");
        String[] mimeTypes;
        // "Video" and "Images" narrow the picker to one family, and any other value offers both; a
        // null mediaType throws NullPointerException, since a switch on a String dereferences it.
        switch (mediaType) {
            case "Video":
                mimeTypes = new String[]{"video/*"};
                break;
            case "Images":
                mimeTypes = new String[]{"image/*"};
                break;
            default:
                mimeTypes = new String[]{"image/*", "video/*"};
        }
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

        // Without this registration, onActivityResult would never reach this module and the
        // callback would not be answered.
        getReactApplicationContext().addActivityEventListener(this);
        context.startActivityForResult(intent, KEY_REQUEST_FILE_PICKER);
    }

    /**
     * Does nothing when no callback is pending, so a second answer for the same call is dropped.
     */
    private void sendResponse(WritableMap params) {
        if(this.callback != null) {
            this.callback.invoke(params);
            this.callback = null;
        }
    }

    /**
     * A multi-selection arrives as ClipData and a single pick in getData, so ClipData is checked
     * first. Items without a resolvable MIME type are left out; e.g. three picked with one untyped
     * gives isCanceled false and two files, while zero usable files answers as a cancel.
     */
    private void onPickerResultDataReceive(Intent data, boolean canceled) {
        if(data != null && !canceled) {
            try {
                ClipData clipData = data.getClipData();
                WritableArray filesArray = Arguments.createArray();

                if(clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        try {
                            ClipData.Item item = clipData.getItemAt(i);
                            WritableMap fileNote = composeFileNoteFromUri(item.getUri());
                            if(fileNote != null) {
                                filesArray.pushMap(fileNote);
                            }
                        } catch (Exception e1){
                            // A failing item is logged and skipped, so the rest of the selection
                            // is still reported.
                            e1.printStackTrace();
                        }
                    }
                } else if(data.getData() != null) {
                    WritableMap fileNote = composeFileNoteFromUri(data.getData());
                    if (fileNote != null) {
                        filesArray.pushMap(fileNote);
                    }
                }

                WritableMap map = Arguments.createMap();
                if(filesArray.size() == 0){
                    map.putBoolean("isCanceled", true);
                } else {
                    map.putBoolean("isCanceled", false);
                    map.putArray("files", filesArray);
                }
                sendResponse(map);

            } catch (Exception e){
                WritableMap map = Arguments.createMap();
                map.putBoolean("isCanceled", true);
                sendResponse(map);
            }

        } else {
            WritableMap map = Arguments.createMap();
            map.putBoolean("isCanceled", true);
            sendResponse(map);
        }
    }

    /**
     * A random UUID plus the extension MimeTypeMap gives for the type, e.g. "image/jpeg" gives a
     * name ending in ".jpg", so files in the shared folder do not collide.
     */
    private String getFileName(String mimeType){
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = mime.getExtensionFromMimeType(mimeType);
        return UUID.randomUUID().toString() + "." + ext;
    }

    /**
     * Streams the source into the destination through the content resolver, opening the output in
     * "w" mode. Returns outputUri on success or null on IOException, and both streams are closed
     * in finally either way.
     */
    private Uri copyFile(Uri inputUri, Uri outputUri) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = getReactApplicationContext().getContentResolver().openInputStream(inputUri);
            os = getReactApplicationContext().getContentResolver().openOutputStream(outputUri, "w");

            // copy in 1 KB chunks
            byte[] buffer = new byte[1024];
            int length = is.read(buffer);

            while (length != -1) {
                os.write(buffer, 0, length);
                length = is.read(buffer);
            }

            return outputUri;
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if(is != null) {
                    is.close();
                }
                if(os != null) {
                    os.close();
                }
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null without a current activity or when the resolver reports no MIME type. Otherwise
     * the path is the copied file, or the original URI if copying failed.
     */
    private WritableMap composeFileNoteFromUri(Uri uri){
        Activity context = getCurrentActivity();
        if (context == null) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        String mimeType = cr.getType(uri);

        if(mimeType == null){
            return null;
        }

        // Any type without "image" counts as video: "image/png" gives isVideo false, "video/mp4"
        // gives true.
        boolean isImage = mimeType.contains("image");

        String fileName = getFileName(mimeType);
        String dir = getReactApplicationContext().getFilesDir().getAbsolutePath() + File.separatorChar + "mediaTemp";
        String newPath = "file://" + dir + File.separatorChar + fileName;

        try{
            // Creates the folder on first use; on later picks it already exists and is reused.
            new File(dir).mkdirs();
        } catch (Exception e){
            e.printStackTrace();
        }

        Uri destinationUri = Uri.parse(newPath);
        Uri copiedUri = copyFile(uri, destinationUri);
        if(copiedUri != null){
            uri = copiedUri;
        }

        WritableMap fileNote =  Arguments.createMap();
        fileNote.putString( "path", uri.toString());
        fileNote.putString("mime", mimeType);
        fileNote.putBoolean("isVideo", !isImage);
        return fileNote;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        if(requestCode == KEY_REQUEST_FILE_PICKER){
            // RESULT_CANCELED marks a cancel; any other result code has its data processed.
            onPickerResultDataReceive(data, resultCode == Activity.RESULT_CANCELED);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
