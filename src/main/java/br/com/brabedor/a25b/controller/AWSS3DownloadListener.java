/*
 * Reacts to an S3 transfer-utility download of one scheduled track file. Progress and errors are
 * only logged. Once the transfer reports COMPLETED, the track's JSON descriptor is written through
 * JSONPlatformClient.updateConfigurationTrackFile with finalize false, so the descriptor keeps the
 * scheduled finish time rather than the current time.
 */
package br.com.brabedor.a25b.controller;

import android.util.Log;

import br.com.brabedor.a25b.model.ScheduledTrackFile;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

public class AWSS3DownloadListener implements TransferListener {

    public static final String TAG = AWSS3DownloadListener.class.getSimpleName();

    private final ScheduledTrackFile scheduledTrackFile;

    public AWSS3DownloadListener(ScheduledTrackFile scheduledTrackFile) {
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
        Log.d(TAG, String.format("onStateChanged: %d, STATE: %s, FILE: %s",
                id, state, this.scheduledTrackFile.getName()));
        if (state == TransferState.COMPLETED) {
            // Failures while writing the descriptor are logged and kept inside the callback.
            // String.valueOf turns a null exception message into "null" for the log call.
            try {
                JSONPlatformClient.updateConfigurationTrackFile(this.scheduledTrackFile, false);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()), e);
            }
        }
    }
}
