package br.com.brabedor.a25b.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import br.com.brabedor.a25b.model.ScheduledTrackFile;

import aws.AwsStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;

/**
 * Downloads through the real service and AWS SDK from the S3 and Cognito stand-in (stubs/aws), which
 * runs in this JVM: its TLS server fails its handshakes while Robolectric puts Conscrypt first among
 * the security providers, hence Conscrypt off here (a separate stand-in serves Conscrypt clients).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AWSS3StorageServiceTest {

    /**
     * Shared by every test: started once before the class and stopped once after it.
     */
    private static AwsStandIn aws;
    /**
     * Filled from a fixed seed, so the bytes are the same on each run; they are compared byte for
     * byte and also give the track's size.
     */
    private static final byte[] media = new byte[300_000];

    @BeforeClass
    public static void startStandIn() throws Exception {
        File bucket = Files.createTempDirectory("bucket").toFile();
        new Random(6).nextBytes(media);
        // The parent directory must exist before Files.write, which does not create it.
        new File(bucket, "midias").mkdirs();
        Files.write(new File(bucket, "midias/clip.mp4").toPath(), media);
        // If the javax.net.ssl.trustStore property is unset, new File(null) throws
        // NullPointerException and no test runs.
        aws = AwsStandIn.start(bucket, new File(System.getProperty("javax.net.ssl.trustStore")), 443);
    }

    @AfterClass
    public static void stopStandIn() {
        aws.stop();
    }

    @Test
    public void downloadWritesTheMediaWholeAndItsDescriptor() throws Exception {
        File midias = new File(Environment.getExternalStorageDirectory(), "Midias");

        // The descriptor takes the media's base name: clip.mp4 gives clip.json.
        assertTrue(download(midias, "clip.mp4", "midias/clip.mp4", "COMPLETED"));
        assertArrayEquals(media, Files.readAllBytes(new File(midias, "clip.mp4").toPath()));
        assertTrue(new File(midias, "clip.json").isFile());
    }

    @Test
    public void aKeyThatS3LacksFailsAndWritesNoDescriptor() throws Exception {
        File midias = new File(Environment.getExternalStorageDirectory(), "Midias");

        // The bucket holds only midias/clip.mp4, so this key can only fail.
        assertTrue(download(midias, "lost.mp4", "midias/lost.mp4", "FAILED"));
        assertFalse(new File(midias, "lost.json").exists());
    }

    /** Starts the download of key into midias/name; runs the main looper until the listener logs state. */
    private static boolean download(File midias, String name, String key, String state) throws Exception {
        midias.mkdirs();
        File file = new File(midias, name);
        // The finish time is one hour (3,600,000 ms) ahead; the size is media.length even for the
        // missing key.
        ScheduledTrackFile track = new ScheduledTrackFile("p1", 1L, new Date(), new Date(System.currentTimeMillis() + 3600_000),
                1, 10, "*;*;*;*;*", 100, name, "video", key, (long) media.length);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AWSS3StorageService.class)
                .putExtra("key", key).putExtra("transferOperation", "download")
                .putExtra("file", file).putExtra("scheduleTrackFile", track);
        // Flags 0 and start id 1.
        Robolectric.buildService(AWSS3StorageService.class, intent).create().startCommand(0, 1);
        // At most 400 rounds of 50 ms, about 20 s of real time, before giving up and returning
        // false.
        for (int i = 0; i < 400; i++) {
            if (ShadowLog.getLogsForTag(AWSS3DownloadListener.TAG).stream().anyMatch(l -> l.msg.contains("STATE: " + state))) {
                return true;
            }
            // The sleep gives the SDK's own threads time to work, and idling the main looper runs
            // any callbacks they post to it, including the listener's logging.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }
}
