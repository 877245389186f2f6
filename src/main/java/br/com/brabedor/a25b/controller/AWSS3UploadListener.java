/*
 * Logs the lifecycle of an S3 upload tied to one scheduled track file. Errors are logged with the
 * exception, and progress and state changes are logged at debug level, each tagged with the
 * transfer id and the file name. Unlike the download listener, it takes no action when the
 * transfer completes.
 */
package br.com.brabedor.a25b.controller;

import android.util.Log;

import br.com.brabedor.a25b.model.ScheduledTrackFile;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

public class AWSS3UploadListener implements TransferListener {

    public static final String TAG = AWSS3UploadListener.class.getSimpleName();

    private final ScheduledTrackFile scheduledTrackFile;

    public AWSS3UploadListener(ScheduledTrackFile scheduledTrackFile) {
        this.scheduledTrackFile = scheduledTrackFile;
    }

    @Override
    public void onError(int id, Exception e) {
        Log.e(TAG, String.format("onError: %d, FILE: %s", id, this.scheduledTrackFile.getName()), e);
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        Log.d(TAG, String.format("onProgressChanged: %d, FILE: %s, total: %d, current: %d",
                id, this.scheduledTrackFile.getName(), bytesTotal, bytesCurrent));
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        // Every state, including COMPLETED, is only logged here.
        Log.d(TAG, String.format("onStateChanged: %d, STATE: %s, FILE: %s",
                id, state, this.scheduledTrackFile.getName()));
    }
}
