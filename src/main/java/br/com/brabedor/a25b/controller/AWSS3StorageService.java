package br.com.brabedor.a25b.controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.model.ScheduledTrackFile;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;

/**
 * Started service that moves one media file between S3 and the Midias folder with the AWS SDK's
 * TransferUtility. The extras are "key" (the S3 key), "transferOperation" ("download" or
 * "upload"), "file" (the local File) and "scheduleTrackFile" (the track the listener reports on).
 * Bucket, region and the Cognito identity pool come from raw/awsconfiguration. Each transfer also
 * starts the SDK's own TransferService, which pauses transfers while the network is lost and
 * resumes them when it is back.
 */
public class AWSS3StorageService extends Service {

    public static final String TAG = AWSS3StorageService.class.getSimpleName();

    private TransferUtility transferUtility;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bucket, region and identity pool all come from this one raw resource.
        AWSConfiguration configuration = new AWSConfiguration(this, R.raw.awsconfiguration);
        CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(this, configuration);
        String region = configuration.optJsonObject("S3TransferUtility").optString("Region");
        AmazonS3Client s3 = new AmazonS3Client(credentials, Region.getRegion(region));
        // Built with the application context, so the utility does not hold on to this service.
        transferUtility = TransferUtility.builder()
                .context(getApplicationContext())
                .awsConfiguration(configuration)
                .s3Client(s3)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = intent.getStringExtra("key");
        String operation = intent.getStringExtra("transferOperation");
        // Both extras are read as Serializable, so ScheduledTrackFile has to be Serializable.
        File file = (File) intent.getSerializableExtra("file");
        ScheduledTrackFile track = (ScheduledTrackFile) intent.getSerializableExtra("scheduleTrackFile");
        Log.i(TAG, String.format("Transferência %s: %s, arquivo %s", operation, key, file));
        // Started before each transfer, so the SDK's service is running whatever the network does
        // during the transfer.
        startService(new Intent(getApplicationContext(), TransferService.class));
        // Any other operation, null included, is a download.
        if ("upload".equals(operation)) {
            transferUtility.upload(key, file, new ObjectMetadata(), null, new AWSS3UploadListener(track));
        } else {
            transferUtility.download(key, file, new AWSS3DownloadListener(track));
        }
        // A killed process does not restart this service, so an unfinished transfer is not started
        // again from here.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
