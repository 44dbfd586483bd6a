/*
 * Carries one block that has already been read, so that a pool thread can PUT it through the
 * worker's postRequest.
 */
package com.pelvero.nativemodules.PelveroFileUploader;

class BlockUploadRunnable implements Runnable {
    final RNPelveroFileUploaderModule.FileUploaderWorker worker;
    private String blockId;
    private String blockUrl;
    private byte[] buffer;

    BlockUploadRunnable(RNPelveroFileUploaderModule.FileUploaderWorker worker, String blockId, String blockUrl, byte[] buffer) {
        this.worker = worker;
        this.blockId = blockId;
        this.blockUrl = blockUrl;
        this.buffer = buffer;
    }
    @Override
    public void run() {
        // With count 2, retry 0 and timeout 1000, a block gets three attempts in all, with pauses
        // of 1000 and 2000 ms between them.
        worker.postRequest(this.blockUrl, this.buffer,2, 0, 1000);
    }
}
