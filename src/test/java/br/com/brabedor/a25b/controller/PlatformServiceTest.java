package br.com.brabedor.a25b.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import br.com.brabedor.a25b.model.PresentationEvent;
import br.com.brabedor.a25b.model.ScheduledTrackFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import platform.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlatformServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in one test by a new instance on the same port, so tearDown stops whichever is
     * current.
     */
    private PlatformStandIn platform;
    private ServiceController<PlatformService> platformService;
    private File schedules;
    private File midias;

    @Before
    public void setUp() throws Exception {
        schedules = tmp.newFile("schedules.json");
        // Built on port 0; the port actually used is read back through getPort() for the
        // preference below.
        platform = new PlatformStandIn(0, schedules.toPath());
        // commit() writes synchronously, so the values are stored before the service reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ssl", false)
                .putString("sencodaryapi", "127.0.0.1:" + platform.getPort()).commit();
        // A fixed Android ID keeps the device identity the same across polls and restarts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c0a25b0d3e7a9");
        PlayerConfiguration.getInstance(app, true);
        midias = new File(Environment.getExternalStorageDirectory(), "Midias");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(midias, "a.png"));
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    @Test
    public void aPollDescribesThePresentFileDownloadsTheAbsentOneAndEndsADroppedOne() throws Exception {
        // Worked case: a.png is described at its real size, b.png (size 999) has no local file,
        // and c.png is a copy whose declared size is one byte too many.
        long size = new File(midias, "a.png").length();
        Files.copy(new File(midias, "a.png").toPath(), new File(midias, "c.png").toPath());
        serve(true, true, programme("a.png", size), programme("b.png", 999), programme("c.png", size + 1));
        IScheduleFileService schedule = bind();

        // Only a gets a descriptor and only b gets a download; the mismatched c gets neither, as
        // the assertNull below confirms.
        idle(190);
        assertTrue(new File(midias, "a.json").exists());
        assertFalse(new File(midias, "c.json").exists());
        assertEquals("a.png", schedule.getScheduledTrackFileList().get(0).getName());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(AWSS3StorageService.class.getName(), download.getComponent().getClassName());
        assertEquals("midias/b.png", download.getStringExtra("key"));
        assertEquals("download", download.getStringExtra("transferOperation"));
        assertEquals(new File(midias, "b.png"), download.getSerializableExtra("file"));
        assertEquals("b.png", ((ScheduledTrackFile) download.getSerializableExtra("scheduleTrackFile")).getName());
        assertNull(shadowOf(app).getNextStartedService());

        // Dropping a from the schedule must end it: its descriptor gets a finish time close to
        // now.
        serve(true, true, programme("b.png", 999), programme("c.png", size + 1));
        // One second of slack before the poll, because the finish is stored at millisecond
        // precision in a formatted string.
        long before = System.currentTimeMillis() - 1000;
        idle(150);
        Date finish = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(
                new org.json.JSONObject(read("a.json")).getString("finish"));
        assertTrue(finish.getTime() >= before && finish.getTime() <= System.currentTimeMillis());
        assertFalse(playlist(schedule).contains("a.png"));
    }

    @Test
    public void aPlatformThatWasDownAndForgotTheDeviceIsLoggedIntoAgain() throws Exception {
        long size = new File(midias, "a.png").length();
        serve(true, true, programme("a.png", size));
        bind();
        idle(190);
        assertTrue(new File(midias, "a.json").exists());

        int port = platform.getPort();
        platform.stop();
        Files.copy(new File(midias, "a.png").toPath(), new File(midias, "c.png").toPath());
        serve(true, true, programme("a.png", size), programme("c.png", size));
        // Polls during the outage log a POST error and describe nothing new, so c.json must not
        // exist yet.
        idle(130);
        assertTrue(ShadowLog.getLogsForTag("PlatformService").stream()
                .anyMatch(l -> l.msg.startsWith("Erro ao enviar POST para plataforma")));
        assertFalse(new File(midias, "c.json").exists());

        // Restarted, the platform knows the device no more: the next poll registers it again.
        platform = new PlatformStandIn(port, schedules.toPath());
        idle(240);
        assertTrue(new File(midias, "c.json").exists());
    }

    @Test
    public void aDisabledOrInactiveDeviceKeepsItsOldSchedule() throws Exception {
        serve(true, true, programme("a.png", new File(midias, "a.png").length()));
        bind();
        idle(190);
        String descriptor = read("a.json");

        serve(false, true);
        idle(140);
        serve(true, false);
        idle(120);
        assertEquals(descriptor, read("a.json"));
    }

    @Test
    public void aDestroyedServicePollsNoMore() throws Exception {
        serve(true, true, programme("a.png", new File(midias, "a.png").length()));
        bind();
        // Destroyed before any virtual time passes, so no poll may run and no descriptor may
        // appear.
        platformService.destroy();
        idle(190);
        assertFalse(new File(midias, "a.json").exists());
    }

    /** What AutoplayActivity does on binding: the schedule service's lists go to PlatformService. */
    private IScheduleFileService bind() {
        // onBind(null) returns the object that is cast to the service interface, here with no
        // binding intent.
        IScheduleFileService schedule = (IScheduleFileService)
                Robolectric.buildService(ScheduleFileService.class).create().get().onBind(null);
        platformService = Robolectric.buildService(PlatformService.class).create();
        IPlatformService service = (IPlatformService) platformService.get().onBind(null);
        // start() comes first; the two lists are handed over afterwards.
        service.start();
        service.setPresentationEventList(schedule.getScheduledTrackFileList());
        service.setBlacklist(schedule.getBlackList());
        return schedule;
    }

    private void serve(boolean enabled, boolean active, String... programmes) throws Exception {
        // %s prints the booleans as true and false, and an empty programmes array gives an empty
        // schedules list.
        Files.writeString(schedules.toPath(), String.format("{\"device\": {\"frequency\": 2, \"timeout\": 5,"
                + " \"enabled\": %s, \"active\": %s}, \"schedules\": [%s]}", enabled, active, String.join(",", programmes)));
    }

    private static String programme(String name, long size) {
        // %1$s fills the program id, the name and the target key midias/name, so each key matches
        // the file name checked in the tests; start and finish lie well on either side of the test
        // run.
        return String.format("{\"program\": \"p-%1$s\", \"playlist\": 7, \"start\": \"2024-01-01T00:00:00.000Z\","
                + " \"finish\": \"2099-12-31T23:59:59.000Z\", \"sequence\": 1, \"duration\": 10, \"schedule\": \"*;*;*;*;*\","
                + " \"volume\": 50, \"name\": \"%1$s\", \"type\": \"image\", \"target\": \"midias/%1$s\", \"size\": %2$d}", name, size);
    }

    private String read(String name) throws Exception {
        // Decoded with the default charset; it is used only to compare two reads of the same file.
        return new String(Files.readAllBytes(new File(midias, name).toPath()));
    }

    private static List<String> playlist(IScheduleFileService schedule) {
        List<String> names = new ArrayList<>();
        for (PresentationEvent e : schedule.getPresentationEventList()) {
            names.add(e.getLocalMedia().getName());
        }
        return names;
    }

    private static void idle(int seconds) {
        // idleFor moves the looper's clock forward and runs each task that falls due, delayed
        // polls included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
