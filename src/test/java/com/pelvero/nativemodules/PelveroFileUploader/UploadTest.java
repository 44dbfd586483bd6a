/*
 * Runs whole uploads through the uploader module against a BlobStorageServer that each test starts
 * and closes. setUp writes 1000 seeded random bytes to a cache file and routes every device event
 * into the progress list. Each test then creates a worker, starts an upload with a callback that
 * collects results, and waits by polling while idling the main looper. The checks cover a plain
 * file, a content stream with short reads, a missing file, refused blocks and cancellation.
 */
package com.pelvero.nativemodules.PelveroFileUploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import blobstorage.BlobStorageServer;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pelvero.nativemodules.PelveroFileUploader.RNPelveroFileUploaderModuleTest.SettledPromise;
import com.pelvero.nativemodules.PelveroImagePicker.RNPelveroImagePickerModuleTest;
import com.pelvero.nativemodules.PelveroImagePicker.RNPelveroImagePickerModuleTest.PickedDocuments;
import com.taltalio.MainApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final ReactContext reactContext =
            application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    private final RNPelveroFileUploaderModule module =
            (RNPelveroFileUploaderModule) reactContext.getNativeModule("RNPelveroFileUploader");
    /**
     * Copy-on-write lists, so appends from whatever thread the module reports on don't clash with
     * the test's reads.
     */
    private final List<ReadableMap> progress = new CopyOnWriteArrayList<>();
    private final List<ReadableMap> results = new CopyOnWriteArrayList<>();
    private BlobStorageServer server;
    private File file;
    private byte[] content;

    @Before
    public void setUp() throws Exception {
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> progress.add((ReadableMap) data));
        server = new BlobStorageServer();
        content = new byte[1000];
        // Fixed seed, so the content is the same on every run.
        new Random(7).nextBytes(content);
        file = new File(application.getCacheDir(), "upload.bin");
        Files.write(file.toPath(), content);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String startUpload(String path, String sasUrl) {
        SettledPromise created = new SettledPromise();
        module.create(created);
        String workerId = ((ReadableMap) created.resolved).getString("id");
        // The worker id from create is needed both for upload and for cancel; the callback's first
        // argument is the result map.
        module.upload(workerId, path, sasUrl, 2, 4_194_304, args -> results.add((ReadableMap) args[0]));
        return workerId;
    }

    /**
     * Polls up to 1000 times at 20 ms, about 20 seconds, idling the main looper each round so
     * posted callbacks can run; exactly one result must arrive.
     */
    private ReadableMap awaitResult() throws InterruptedException {
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void uploadsTheFileBlockByBlock() throws Exception {
        startUpload("file://" + file.getPath(), server.blobUrl("photos/upload.bin") + "?sv=2024&sig=test");
        ReadableMap result = awaitResult();

        assertBlobIsTheFile(result);
        double uploaded = 0;
        for (ReadableMap event : progress) {
            // Only the largest uploaded value is checked, and it must reach the full 1000 bytes;
            // every event must report the same file size.
            uploaded = Math.max(uploaded, event.getDouble("uploaded"));
            assertEquals(1000, event.getDouble("fileSize"), 0);
        }
        assertEquals(1000, uploaded, 0);
    }

    private void assertBlobIsTheFile(ReadableMap result) throws IOException {
        assertTrue(result.getBoolean("success"));
        // 1000 bytes in 20 blocks gives 50 bytes each; joining the server's blocks in id order
        // must give back the file.
        ReadableArray blockIds = result.getArray("blockIds");
        assertEquals(20, blockIds.size());
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        for (int i = 0; i < blockIds.size(); i++) {
            assertEquals(50, server.block(blockIds.getString(i)).length);
            blob.write(server.block(blockIds.getString(i)));
        }
        assertArrayEquals(content, blob.toByteArray());
    }

    @Test
    public void uploadsAContentStreamThatHandsOutShortReads() throws Exception {
        Robolectric.setupContentProvider(PickedDocuments.class, RNPelveroImagePickerModuleTest.AUTHORITY);
        Uri uri = Uri.parse("content://" + RNPelveroImagePickerModuleTest.AUTHORITY + "/upload.bin");
        // Like a pipe: at most 30 bytes a read, and nothing counted as available in advance.
        shadowOf(application.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new FilterInputStream(new ByteArrayInputStream(content)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        // Filling one 50-byte block therefore takes at least two reads, so the
                        // upload must keep reading until a block is full.
                        return super.read(buffer, offset, Math.min(length, 30));
                    }

                    @Override
                    public int available() {
                        // With available at 0, the stream's size can't be learned from it before
                        // reading.
                        return 0;
                    }
                });

        // The content URI resolves through the registered provider and stream supplier, not
        // through a file path.
        startUpload(uri.toString(), server.blobUrl("photos/upload.bin") + "?sig=test");

        assertBlobIsTheFile(awaitResult());
    }

    @Test
    public void answersAtOnceForAMissingFile() {
        // No awaitResult here: the answer must already be in results when upload returns.
        startUpload(new File(application.getCacheDir(), "none.bin").getPath(), server.blobUrl("b") + "?sig=test");

        // A missing file is not flagged as an error, only as unsuccessful with a message.
        assertEquals(1, results.size());
        assertFalse(results.get(0).getBoolean("success"));
        assertFalse(results.get(0).getBoolean("error"));
        assertEquals("File does not exist", results.get(0).getString("message"));
    }

    @Test
    public void failsWhenTheServerRefusesBlocks() throws Exception {
        // Without a query the requests are no Put Block, and the stand-in answers 400.
        startUpload("file://" + file.getPath(), server.blobUrl("photos/upload.bin"));
        ReadableMap result = awaitResult();

        // The server's status code ends up in the message.
        assertTrue(result.getBoolean("error"));
        assertEquals("Block upload request failed, responseCode: 400", result.getString("message"));
    }

    @Test
    public void reportsACancelledUpload() throws Exception {
        String workerId = startUpload("file://" + file.getPath(), server.blobUrl("photos/upload.bin") + "?sig=test");
        // Cancelled at once, before the upload can finish; the single result must say so.
        module.cancel(workerId);

        assertTrue(awaitResult().getBoolean("isCancelled"));
    }
}
