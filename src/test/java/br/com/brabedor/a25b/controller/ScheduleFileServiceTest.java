/*
 * Checks that ScheduleFileService scans the media folder and puts images and videos beyond its
 * limits on a blacklist rather than in the playlist, and that a destroyed service stops
 * rescanning. Images are real PNGs of chosen sizes. Videos are empty files whose width, height and
 * bitrate are registered with Robolectric's shadow MediaMetadataRetriever under their paths.
 * Virtual time is advanced 61 seconds so a reload runs before the lists are read.
 */
package br.com.brabedor.a25b.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import br.com.brabedor.a25b.model.LocalMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFileServiceTest {

    /**
     * Uses the same Midias folder under Robolectric's external storage in every test.
     */
    private final File midias = new File(Environment.getExternalStorageDirectory(), "Midias");

    @Before
    public void settings() {
        PlayerConfiguration.getInstance(RuntimeEnvironment.getApplication(), true);
        // Created here because the helpers write into it and ImageIO does not create parent
        // directories.
        midias.mkdirs();
    }

    @Test
    public void filesOverTheSizeOrBitrateLimitsAreBlacklistedAndSkippedOnReload() throws Exception {
        // A height of 100 does not spare wide.png: the expected blacklist holds both images, so a
        // width of 3300 is enough.
        image("big.png", 3300, 3300);
        image("wide.png", 3300, 100);
        // Bitrate boundary: hd.mp4 at 12,100,000 stays playable, while fast.mp4, one bit per
        // second more at the same 1920x1080, is blacklisted.
        video("hd.mp4", "1920", "1080", "12100000");
        video("fast.mp4", "1920", "1080", "12100001");
        // Blacklisted despite its low bitrate, so resolution alone excludes it.
        video("uhd.mp4", "3840", "2160", "1000000");
        // An empty file with no registered metadata also lands on the blacklist.
        new File(midias, "none.mp4").createNewFile();

        IScheduleFileService service = (IScheduleFileService) Robolectric.buildService(ScheduleFileService.class)
                .create().get().onBind(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals("[2131886081, hd.mp4]", service.getPresentationEventList().stream()
                .map(event -> event.getLocalMedia().getName()).collect(Collectors.toList()).toString());
        // Lists the expected blacklist by name in alphabetical order.
        assertEquals("[big.png, fast.mp4, none.mp4, uhd.mp4, wide.png]", service.getBlackList().stream()
                .map(LocalMedia::getName).collect(Collectors.toList()).toString());
    }

    @Test
    public void aDestroyedServiceReloadsNoMore() throws Exception {
        ServiceController<ScheduleFileService> controller = Robolectric.buildService(ScheduleFileService.class).create();
        IScheduleFileService service = (IScheduleFileService) controller.get().onBind(null);
        // Destroyed before late.png exists; after the 61 seconds pass, the list must still hold
        // only its one entry from creation.
        controller.destroy();
        image("late.png", 64, 36);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals(1, service.getPresentationEventList().size());
    }

    private void image(String name, int width, int height) throws Exception {
        // Grayscale keeps the large test images small on disk.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY), "png", new File(midias, name));
    }

    private void video(String name, String width, String height, String bitrate) throws Exception {
        File file = new File(midias, name);
        file.createNewFile();
        // The shadow returns metadata by file path and only as strings, which is why the helper
        // takes width, height and bitrate as text.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate);
    }
}
