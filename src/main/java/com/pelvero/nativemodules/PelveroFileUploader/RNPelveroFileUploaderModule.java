/*
 * Bridges native file work to React Native. It writes EXIF date and GPS tags, bakes the EXIF
 * orientation into JPEG pixels, hands files to a camera-roll helper, and uploads a file as
 * parallel blocks. An upload needs create first, which stores a FileUploaderWorker under a random
 * id that upload and cancel then look up. Inside the worker, one reader thread cuts the stream
 * into blocks and queues each block on a fixed pool whose threads PUT them with retries, while a
 * shared monitor throttles the reader. Progress goes out as onUploadBlock events, and the final
 * result reaches the JS callback from the main thread through reset.
 */
package com.pelvero.nativemodules.PelveroFileUploader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RNPelveroFileUploaderModule extends ReactContextBaseJavaModule {
    private static final String TAG = RNPelveroFileUploaderModule.class.getSimpleName();
    /**
     * Maps ids from create to workers. The map is synchronized because bridge calls add, read and
     * remove entries, while the upload result callback removes them from the main thread.
     */
    private Map<String, FileUploaderWorker> workerList;
    /**
     * Receives the single final result map of an upload, whether it succeeded or failed.
     */
    public interface FileUploaderWorkerListener {
        public void uploadWorkerResult(Object response);
    }
    private final ReactApplicationContext reactContext;

    public RNPelveroFileUploaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.workerList = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    public String getName() {
        return "RNPelveroFileUploader";
    }

    /**
     * Emits to JS listeners through the device event emitter; the workers use it for per-block
     * progress.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Asks the media scanner to index the file; photoPath must be a plain filesystem path, since
     * it is wrapped with Uri.fromFile.
     */
    public static void addPicToGallery(Context context, String photoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);

        context.sendBroadcast(mediaScanIntent);
    }
    @ReactMethod
    public void saveExifData(final String uriString, final String imgMetadata, final Promise promise) {
        String picturePath = uriString.replace("file://", "");
        try {
            JSONObject exifJSON = new JSONObject(imgMetadata);
            ExifInterface exifInterface = new ExifInterface(picturePath);
            // getString throws when DateTimeOriginal is absent, which rejects the promise before
            // anything is saved.
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifJSON.getString("DateTimeOriginal"));

            // GPS tags are written only when both Latitude and Longitude exist; a lone coordinate
            // is ignored.
            if(exifJSON.has("Latitude") && exifJSON.has("Longitude")) {
                Double lat = exifJSON.getDouble("Latitude");
                Double lon = exifJSON.getDouble("Longitude");

                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ExifGPSHelper.convert(lat));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, ExifGPSHelper.latitudeRef(lat));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ExifGPSHelper.convert(lon));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, ExifGPSHelper.longitudeRef(lon));
            }

            // Nothing reaches the file until this call, and the promise resolves with the caller's
            // original URI, not the stripped path.
            exifInterface.saveAttributes();

            promise.resolve(uriString);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void rotateImage(final String uriString, final Promise promise) {
        String path = uriString.replace("file://", "");
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing tag yields 0, which equals ORIENTATION_UNDEFINED, so such files skip the
            // pixel work but still get the tag set to normal below.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    // The whole image is decoded into memory, and the source bitmap is recycled as
                    // soon as the rotated copy exists.
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    Bitmap rotatedBitmap = rotateBitmap(bmp, orientation);
                    bmp.recycle();
                    if (rotatedBitmap != null) {
                        saveBitmap(path, rotatedBitmap);
                        rotatedBitmap.recycle();
                    }
                }
                // The tag becomes normal so the upright pixels are not turned again.
                // saveAttributes writes the tags this instance read before saveBitmap overwrote
                // the file, so the re-encoded JPEG keeps its other metadata.
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exifInterface.saveAttributes();
            }
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void saveImageToCameraRoll(final String picturePath, final Promise promise) {
        try {
            // With no current activity this call throws, and the catch rejects the promise;
            // otherwise the helper takes over settling the promise.
            ContentResolver cr = getCurrentActivity().getContentResolver();
            RNPelveroCameraRollHelper cameraRollHelper = new RNPelveroCameraRollHelper(this.getReactApplicationContext(), cr);
            cameraRollHelper.saveImageToCameraRoll(picturePath, promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void saveVideoToCameraRoll(final String videoPath, final Promise promise) {
        try {
            ContentResolver cr = getCurrentActivity().getContentResolver();
            RNPelveroCameraRollHelper cameraRollHelper = new RNPelveroCameraRollHelper(this.getReactApplicationContext(), cr);
            cameraRollHelper.saveVideoToCameraRoll(videoPath, promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }


    /**
     * Resolves with an id map, and that id is the key that upload and cancel expect.
     */
    @ReactMethod
    public void create(Promise promise) {
        FileUploaderWorker fileUploaderWorker = new FileUploaderWorker();
        String id = fileUploaderWorker.getId();
        this.workerList.put(id, fileUploaderWorker);
        WritableMap response = new WritableNativeMap();
        response.putString("id", id);
        promise.resolve(response);
    }

    private boolean fileExists(String filePath) {
        Uri fileUri = Uri.parse(filePath);
        String scheme = fileUri.getScheme();

        if (scheme != null && scheme.equals("content")) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(getReactApplicationContext(), fileUri);
            return documentFile != null && documentFile.exists();
        } else {
            filePath = filePath.replace("file://", "");
            File fileObject = new File(filePath);
            return fileObject.exists();
        }
    }

    @ReactMethod
    public void upload(final String workerId, final String filePath, final String sasUrl, final int maxThreadCount, final int maxBlockSize, Callback callback) {
        // A missing file is answered at once with the same keys as a worker result, but with both
        // success and error false and a fixed message.
        if (!fileExists(filePath)) {
            WritableMap response = new WritableNativeMap();
            response.putBoolean("success", false);
            response.putBoolean("error", false);
            response.putBoolean("isUploading", false);
            response.putBoolean("isCancelled", false);
            response.putString("message", "File does not exist");
            response.putBoolean("isNetworkError", false);
            callback.invoke(response);
        } else {
            FileUploaderWorker fileUploaderWorker = this.workerList.get(workerId);
            // An id that is not in workerList, such as one already finished or cancelled, starts
            // nothing and leaves the callback uninvoked.
            if (fileUploaderWorker != null) {
                fileUploaderWorker.upload(filePath, sasUrl, maxThreadCount, maxBlockSize, new FileUploaderWorkerListener() {
                    @Override
                    public void uploadWorkerResult(Object response) {
                        callback.invoke(response);
                        workerList.remove(workerId);
                    }
                });
            }
        }
    }

    /**
     * Stops and forgets the worker; if an upload was running, its callback still fires once
     * through reset with isCancelled true.
     */
    @ReactMethod
    public void cancel(String workerId) {
        FileUploaderWorker fileUploaderWorker = this.workerList.get(workerId);
        if(fileUploaderWorker != null) {
            fileUploaderWorker.cancel();
            this.workerList.remove(workerId);
        }
    }

    /**
     * Builds the matrix that undoes each EXIF orientation, where the flip cases pair a rotation
     * with a mirror through postScale(-1, 1). Normal, undefined and unknown values return null,
     * meaning nothing to change.
     */
    public Bitmap rotateBitmap(Bitmap source, int orientation) throws Exception {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return null;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return null;
        }
        try {
            // The true flag filters the resampled pixels. An OutOfMemoryError is an Error that
            // catch(Exception) in rotateImage would miss, so it is rethrown as an Exception to
            // reach promise.reject.
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            throw new Exception("OutOfMemoryError");
        }
    }

    /**
     * Re-encodes the bitmap at JPEG quality 60 and overwrites filePath; createNewFile only matters
     * when the file is absent, and FileOutputStream truncates an existing one.
     */
    public File saveBitmap(String filePath, Bitmap rotatedBitmap) throws IOException {
        // Get Compressed Bitmap bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);

        // Write bytes to file
        File imageFile = new File(filePath);
        imageFile.createNewFile();
        try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
            fileOutputStream.write(out.toByteArray());
        }
        return imageFile;
    }

    /**
     * Holds the state of one upload; reset clears it on the main thread once the upload finishes,
     * fails or is cancelled.
     */
    public class FileUploaderWorker {
        /**
         * Shared by the reader and the pool threads: the reader waits on it for a free thread,
         * each block notifies it, and it guards uploadedBytes and the progress events.
         */
        private final Object monitor = new Object();
        private String id;
        private ThreadPoolExecutor threadPoolExecutor;
        private String sasUrl;
        private File inputFile = null;
        private BufferedInputStream bufferedInputStream = null;
        /**
         * readBytes counts bytes the reader has handed to the pool, and uploadedBytes counts bytes
         * the server has confirmed. After upload, maxBlockSize holds the computed block size, not
         * the caller's cap.
         */
        private long readBytes = 0, uploadedBytes = 0, maxBlockSize, fileSize;
        private int maxThreadCount;
        /**
         * reset does nothing unless this is set, so a reset while idle sends no result.
         */
        private boolean isUploading;
        private boolean isCancelled;
        private FileUploaderWorkerListener listener;
        /**
         * Holds the encoded block ids in file order; only the reader thread appends to it, and it
         * goes back to JS as blockIds on success.
         */
        private ArrayList<String> blockIdList = new ArrayList<>();
        private ExecutorService readExecutor;

        public FileUploaderWorker() {
            this.id = UUID.randomUUID().toString();
        }

        public String getId() {
            return this.id;
        }

        public void cancel() {
            Log.d(TAG, "File upload: cancel");
            this.isCancelled = true;
            // An Exception with no message marks the result as an error, and reset sends it only
            // while an upload is running.
            this.reset(new Exception());
        }

        /**
         * Small files are cut into about 20 blocks and larger ones into maxBlockSize blocks. With
         * a cap of 4194304 the threshold is 83886080 bytes: a 1000-byte file gets 1000/20 =
         * 50-byte blocks, a larger file gets 4194304-byte blocks, and an empty file gets 1.
         */
        private int getBlockSize(int maxBlockSize, long fileSize) {
            return (fileSize < (maxBlockSize * 20)) ? Math.max(1, Math.round(fileSize / 20)) : maxBlockSize;
        }

        void upload(String filePath, String sasUrl, int maxThreadCount, int maxBlockSize, FileUploaderWorkerListener listener) {
            try {
                Log.d(TAG, "File upload: Start");
                this.readBytes = 0;
                this.isUploading = true;
                this.maxThreadCount = maxThreadCount;
                this.sasUrl = sasUrl;
                this.listener = listener;
                Uri uri = Uri.parse(filePath);
                // A bare path has no scheme, so it is turned into a file URI that the content
                // resolver can open.
                if (uri.getScheme() == null) {
                    uri = Uri.fromFile(new File(filePath));
                }
                // Content URIs report their size through OpenableColumns.SIZE; a URI with no
                // content provider yields a null cursor, so the size is taken from the file
                // itself.
                Cursor returnCursor = getReactApplicationContext().getContentResolver().query(uri, null, null, null, null);
                if (returnCursor == null) {
                    inputFile = new File(uri.getPath());
                    this.fileSize = inputFile.length();
                } else {
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    returnCursor.moveToFirst();
                    this.fileSize = returnCursor.getLong(sizeIndex);
                    returnCursor.close();
                }
                Log.d(TAG, "File upload: File size " + this.fileSize);
                this.maxBlockSize = this.getBlockSize(maxBlockSize, this.fileSize);
                InputStream inputStream = getReactApplicationContext().getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    throw new Exception("File upload: Failed to read file");
                }
                bufferedInputStream = new BufferedInputStream(inputStream);
                // Returns at once, while reading and uploading go on in the worker's own threads.
                readAndPostBlocks();
            } catch (Exception e) {
                e.printStackTrace();
                // Setup failures such as an unopenable stream end the upload here, and reset
                // reports them to the listener.
                this.reset(e);
            }
        }

        /**
         * Both the reader and reset call this, so a second call finds the stream null and does
         * nothing.
         */
        private void resetFile() {
            this.inputFile = null;
            try {
                if (this.bufferedInputStream != null) {
                    this.bufferedInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.bufferedInputStream = null;
            }
        }

        /**
         * Delivers at most one result per listener, because the listener is cleared after the
         * call; an exception thrown by the listener is logged and does not stop the cleanup.
         */
        private void sendResponse(Exception e) {
            if (this.listener != null) {
                boolean isError = e != null;
                WritableMap response = new WritableNativeMap();
                response.putBoolean("success", !isError);
                response.putBoolean("error", isError);
                response.putBoolean("isUploading", false);
                response.putBoolean("isCancelled", this.isCancelled);
                if (isError) {
                    response.putString("message", e.getMessage());
                    // isNetworkError is put only when the exception itself has one of these types;
                    // otherwise the key is absent.
                    if (e instanceof UnknownHostException || e instanceof ConnectException) {
                        response.putBoolean("isNetworkError", true);
                    }
                } else {
                    WritableArray list = new WritableNativeArray();
                    for(String id: this.blockIdList) {
                        list.pushString(id);
                    }
                    response.putArray("blockIds", list);
                }
                try {
                    this.listener.uploadWorkerResult(response);
                } catch (Exception err2) {
                    err2.printStackTrace();
                }
                this.listener = null;
            }
        }

        private void sendProcessingResponse() {
            WritableMap response = new WritableNativeMap();
            response.putString("id", this.id);
            // fileSize is reported as at least 1 and uploaded is capped at fileSize, so an empty
            // file reports a total of 1.
            response.putDouble("fileSize", this.fileSize <1 ? 1 : this.fileSize);
            response.putDouble("uploaded", this.uploadedBytes > this.fileSize ? this.fileSize :this.uploadedBytes);

            // Pool threads call this under monitor, so progress events go out one at a time with
            // uploaded never decreasing.
            sendEvent(getReactApplicationContext(), "onUploadBlock", response);
        }

        /**
         * Ends an upload with e as the error, or as a success when e is null. Several threads may
         * call it, since the work is posted to the main thread; the first posted run delivers the
         * result, and later runs find no listener.
         */
        private void reset(Exception e) {
            Log.d(TAG, "RESET ACTIVATED, is Uploading: " + this.isUploading);
            if (this.isUploading) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // sendResponse runs first because it reads isCancelled and blockIdList,
                        // which are cleared below.
                        sendResponse(e);
                        isUploading = false;
                        resetFile();
                        if(readExecutor != null) {
                            // shutdownNow interrupts the reader and pool threads, so a block
                            // sleeping before a retry stops with an InterruptedException.
                            readExecutor.shutdownNow();
                        }
                        if (threadPoolExecutor != null) {
                            threadPoolExecutor.shutdownNow();
                        }
                        // Reset variables
                        maxThreadCount = 0;
                        sasUrl = null;
                        listener = null;
                        isCancelled = false;
                        fileSize = 0;
                        maxBlockSize = 0;
                        readBytes = 0;
                        uploadedBytes = 0;
                        blockIdList = new ArrayList<>();
                        Log.d(TAG, "File upload: End");
                    }
                });
            }
        }

        /**
         * Starts a fixed pool of maxThreadCount upload threads on an unbounded queue, plus one
         * reader thread. Since execute never blocks on that queue, the monitor wait in the loop is
         * what limits how many block buffers wait in memory.
         */
        private void readAndPostBlocks() {
            threadPoolExecutor = new ThreadPoolExecutor(this.maxThreadCount, this.maxThreadCount,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
            readExecutor = Executors.newSingleThreadExecutor();
            readExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Math.min trims the last block to the remainder; 1000 bytes in 300-byte
                    // blocks gives 300, 300, 300 and then 100.
                    long nextBlockSize = Math.min(maxBlockSize, (fileSize - readBytes));
                    try {
                        while (nextBlockSize > 0) {
                            // The list size serves as the index, giving block-000000, block-000001
                            // and so on. Each raw id is 12 bytes, so its Base64 form is 16
                            // characters, and all ids share one length up to index 999999.
                            String blockId = getBlockId(blockIdList.size(), 6);
                            String base64BlockId = Base64.encodeToString(blockId.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                            // sasUrl must already carry a query string, since the block parameters
                            // are appended with &.
                            String requestUrl = sasUrl + "&comp=block&blockid=" + base64BlockId;
                            blockIdList.add(base64BlockId);
                            // nextBlockSize fits in an int because it is never larger than the
                            // block size from getBlockSize.
                            byte[] blockBuffer = new byte[(int) nextBlockSize];
                            Log.d(TAG, "File upload: start read block " + blockId + " size: " + nextBlockSize);
                            // A stream may hand out fewer bytes than asked, so reads repeat until
                            // the block is full. A stream that ends first fails the whole upload.
                            long readCount = 0;
                            int read;
                            while (readCount < nextBlockSize && (read = bufferedInputStream.read(blockBuffer, (int) readCount, (int) (nextBlockSize - readCount))) != -1) {
                                readCount += read;
                            }
                            if (readCount != nextBlockSize) {
                                Log.d(TAG, "File upload: Incorrect file");
                                throw new Exception("File upload: Incorrect file");
                            }
                            Log.d(TAG, "File upload: end read block " + blockId + " nextBlockSize: " + nextBlockSize + " progress: " + readBytes);

                            // readBytes grows only after a full block, so fileSize - readBytes is
                            // always the unread remainder, and it reaches 0 after the last block.
                            readBytes += readCount;
                            BlockUploadRunnable blockUploadRunnable = new BlockUploadRunnable(FileUploaderWorker.this, blockId, requestUrl, blockBuffer);
                            threadPoolExecutor.execute(blockUploadRunnable);
                            nextBlockSize = Math.min(maxBlockSize, (fileSize - readBytes));

                            // If the number of active threads reaches maxThreadCount pause execution until any of them complete.
                            // A block notifies while its thread still counts as active, so the count is read again after a short wait.
                            synchronized (monitor) {
                                while (threadPoolExecutor.getActiveCount() >= maxThreadCount) {
                                    monitor.wait(10);
                                }
                            }
                        }
                        // Blocks already queued still run, but the pool accepts no new ones.
                        threadPoolExecutor.shutdown();
                    } catch (Exception e) {
                        Log.d(TAG, "File upload: Fail to read file");
                        e.printStackTrace();
                        // The upload pool was not shut down, so report the failure instead of waiting on it
                        reset(e);
                        return;
                    } finally {
                        // Runs on both paths, including the early return, and closes the stream
                        // once reading is over.
                        resetFile();
                    }
                    try {
                        // Waits for every queued block; the shutdownNow in a failed block's reset
                        // ends this wait early.
                        threadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                        // A failed block posts its reset before its thread ends, so that error is
                        // posted ahead of this success and reaches the listener first.
                        reset(null);
                    } catch (InterruptedException e) {
                        reset(e);
                    }
                }
            });
            readExecutor.shutdown();
        }

        /**
         * Sends one block as a PUT and counts only 201 Created as success. Any other status or
         * exception is retried while retryCount is below count, sleeping for timeout and then
         * doubling it, and reset reports the failure once the retries run out.
         */
        final void postRequest(String urlString, byte[] blockBody, final int count, final int retryCount, final int timeout) {
            try {
                URL url = new URL(urlString);
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setRequestMethod("PUT");
                httpsConn.setRequestProperty("x-ms-blob-type", "BlockBlob");
                httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httpsConn.setDoOutput(true);
                // The body is written before getResponseCode, which sends the request and waits
                // for the reply.
                DataOutputStream wr = new DataOutputStream(httpsConn.getOutputStream());
                wr.write(blockBody);
                wr.flush();
                wr.close();
                int responseCode = httpsConn.getResponseCode();
                // The query string carries the access signature, so only the host and path are logged
                Log.d(TAG, "'PUT' request to URL : " + url.getHost() + url.getPath() + "; response Code : " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    // uploadedBytes is shared by all pool threads, so it is counted and sent under
                    // monitor; it feeds only the progress event.
                    synchronized (monitor) {
                        this.uploadedBytes += blockBody.length;
                        this.sendProcessingResponse();
                    }
                } else {
                    if (retryCount < count) {
                        // The nested call handles its own failures, so this catch mostly sees an
                        // interrupted sleep, for example after shutdownNow.
                        try {
                            Thread.sleep(timeout);
                            this.postRequest(urlString, blockBody, count, retryCount + 1, timeout * 2);
                        } catch (Exception e) {
                            this.reset(e);
                        }
                    } else {
                        this.reset(new Exception("Block upload request failed, responseCode: " + responseCode));
                    }
                }
            } catch (Exception err) {
                if (retryCount < count) {
                    try {
                        Thread.sleep(timeout);
                        this.postRequest(urlString, blockBody, count, retryCount + 1, timeout * 2);
                    } catch (Exception e) {
                        this.reset(e);
                    }
                } else {
                    this.reset(new Exception("Block upload error: " + err.getClass()));
                }
            }
            // Wakes the reader if the number of active threads does not exceed the allowed max count
            synchronized (monitor) {
                if (threadPoolExecutor.getActiveCount() <= this.maxThreadCount) {
                    monitor.notify();
                }
            }
        }

        /**
         * Left-pads blockCount with zeros to blockIdLength digits, so 42 with 6 gives
         * block-000042; longer numbers are kept whole.
         */
        private String getBlockId(int blockCount, int blockIdLength) {
            StringBuilder blockId = new StringBuilder(String.valueOf(blockCount));
            while (blockId.length() < blockIdLength) {
                blockId.insert(0, "0");
            }
            return "block-" + blockId;
        }

    }
}
