/*
 * Runs the autoplay screen under Robolectric against a real schedule service, whose binder is
 * registered with the shadow application before the activity binds. Each test fixes the device id
 * and offline preferences, drops the database singleton and reloads the configuration. It then
 * writes images and optional schedule entries into Midias and starts the screen through start().
 * play() runs the main looper in step with the wall clock while the player works. rows() flattens
 * the TICKETS or ERRORS table into space-joined strings that the tests match with regular
 * expressions. platformServiceConnectsFirst is shared with the slides screen's tests.
 */
package br.com.brabedor.a25b.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.preference.PreferenceManager;

import br.com.brabedor.a25b.R;

import br.com.brabedor.a25b.controller.DataBaseStorage;
import br.com.brabedor.a25b.controller.IScheduleFileService;
import br.com.brabedor.a25b.controller.JSONPlatformClient;
import br.com.brabedor.a25b.controller.PlatformService;
import br.com.brabedor.a25b.controller.PlayerConfiguration;
import br.com.brabedor.a25b.controller.ScheduleFileService;
import br.com.brabedor.a25b.model.PresentationEvent;
import br.com.brabedor.a25b.model.ScheduledTrackFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AutoplayActivityTest {

    /**
     * One day in milliseconds: 24 × 3600 = 86,400 as an int, then × 1000L gives 86,400,000 as a
     * long, ready to add to System.currentTimeMillis().
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder on the emulated external storage that image() writes into; device() creates it before
     * each test.
     */
    private final File midias = new File(Environment.getExternalStorageDirectory(), "Midias");
    /**
     * Set by bindSchedule(); tests read its black list and presentation events after the screen
     * has run.
     */
    private IScheduleFileService schedule;

    @Before
    public void device() throws Exception {
        // A fixed ANDROID_ID, which the ticket and error regexes expect in the DEVICE column.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a25b0001");
        // Offline, with trans at 1; SettingsActivityTest shows trans is read as the default slide
        // transition time in seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("online", false).putInt("trans", 1).commit();
        // The app's singletons live as long as the process: a new test is a new process.
        Field db = DataBaseStorage.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        // The field is static, so the receiver argument is null; the value written is null as
        // well.
        db.set(null, null);
        // The true argument reloads the configuration so that it reads the preferences just
        // committed.
        PlayerConfiguration.getInstance(app, true);
        midias.mkdirs();
    }

    @Test
    public void playsTheCurrentFilesOfMidiasInSequenceAndKeepsATicketOfEachPlay() throws Exception {
        // Six images: e.png is 3300 × 3300 and the rest are 64 × 36; a, b and e get no schedule
        // entry.
        image("a.png", 64, 36);
        image("b.jpg", 64, 36);
        image("c.png", 64, 36);
        image("d.png", 64, 36);
        image("e.png", 3300, 3300);
        image("n.png", 64, 36); // its name occurs in its extension too
        // c.png is due until a day from now with sequence 2, d.png ended a day ago, and n.png is
        // due with sequence 1; all three started two days ago.
        schedule("c.png", 2, DAY);
        schedule("d.png", 0, -DAY);
        schedule("n.png", 1, DAY);

        AutoplayActivity activity = start();
        // Up to 20 s of real time, stopping as soon as four tickets are stored.
        play(20, () -> rows("TICKETS").size() >= 4);

        List<String> tickets = rows("TICKETS");
        assertEquals(4, tickets.size());
        // Each row is FILE, a one-digit TIME, DEVICE, TYPE, PROGRAM and PLAYLIST. The unscheduled
        // files come first with type 0 and any program. The scheduled ones follow in sequence
        // order, n before c, with type 1, their PRG- program and the 7 given to
        // ScheduledTrackFile.
        assertTrue(tickets.get(0), tickets.get(0).matches("a\\.png \\d a25b0001 0 \\S+ 2"));
        assertTrue(tickets.get(1), tickets.get(1).matches("b\\.jpg \\d a25b0001 0 \\S+ 3"));
        assertTrue(tickets.get(2), tickets.get(2).matches("n\\.png \\d a25b0001 1 PRG-n\\.png 7"));
        assertTrue(tickets.get(3), tickets.get(3).matches("c\\.png \\d a25b0001 1 PRG-c\\.png 7"));
        // The large image heads the black list and has no ticket.
        assertEquals("e.png", schedule.getBlackList().get(0).getName());
        // Four items, a, b, n and c: d.png is past its finish and e.png is blacklisted.
        assertEquals(4, player(activity).getMediaItemCount());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void withNothingDueTheLogoPlaysAndKeepsNoTicket() throws Exception {
        AutoplayActivity activity = start();
        // The condition is never true, so the loop runs the full 5 s.
        play(5, () -> false);

        Player player = player(activity);
        // With Midias empty, the current item is the app's own android.resource URI, the logo.
        assertEquals("android.resource://br.com.brabedor.a25b/2131886081",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(null, player.getPlayerError());
        // Neither table gets a row while the logo plays.
        assertEquals(0, rows("TICKETS").size() + rows("ERRORS").size());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aPlaybackErrorIsRecordedBlacklistsTheFileAndClosesTheScreen() throws Exception {
        // A 4096-byte file of zeros named as a video. The shadow retriever below reports a 640 ×
        // 360 size for its path, but the content is nothing a player can decode.
        File video = new File(midias, "x.mp4");
        Files.write(video.toPath(), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");

        AutoplayActivity activity = start();
        // The launcher closes the shared database when it is destroyed.
        DataBaseStorage.getInstance(app).close();
        // Runs until the screen finishes itself, for at most 10 s.
        play(10, activity::isFinishing);

        assertTrue(activity.isFinishing());
        List<String> errors = rows("ERRORS");
        assertEquals(1, errors.size());
        // The ERRORS row has the ticket layout: type 0 and playlist 2.
        assertTrue(errors.get(0), errors.get(0).matches("x\\.mp4 \\d a25b0001 0 \\S+ 2"));
        // The failed file heads the black list, and no ticket was written for it.
        assertEquals("x.mp4", schedule.getBlackList().get(0).getName());
        assertEquals(0, rows("TICKETS").size());
        // The next start plays what is left of the playlist: the logo.
        assertEquals(1, schedule.getPresentationEventList().size());
        assertTrue(schedule.getPresentationEventList().get(0).getLocalMedia().isLogoMedia());
    }

    @Test
    public void aScreenOpenedWithNothingQueuedWaitsForTheNextReloadAndPlaysTheLogoThen() throws Exception {
        // rfiles is set to 3 and the configuration is reloaded to read it; the test expects the
        // reload to fall within the 6-second run below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("rfiles", 3).commit();
        PlayerConfiguration.getInstance(app, true);
        image("f.png", 64, 36);
        long now = System.currentTimeMillis();
        // f.png starts tomorrow, so only the logo is due now.
        JSONPlatformClient.updateConfigurationTrackFile(new ScheduledTrackFile("PRG-f", 7L, new Date(now + DAY),
                new Date(now + 2 * DAY), 1, 2, "*;*;*;*;*", 100, "f.png", "image", "f.png", 100L), false);
        bindSchedule();
        // The logo failed to play on the screen before: it is out of the list until the next reload.
        schedule.addToBlackList(schedule.getPresentationEventList().get(0).getLocalMedia());
        // Built directly, because start() would call bindSchedule() again and bind a new service
        // instance instead of the one just edited.
        Player player = player(Robolectric.buildActivity(AutoplayActivity.class).setup().get());
        // Waits up to 6 s for the player to receive any item.
        play(6, () -> player.getMediaItemCount() > 0);

        assertEquals(1, player.getMediaItemCount());
        // The item's tag carries its PresentationEvent, here the logo's.
        assertTrue(((PresentationEvent) player.getCurrentMediaItem().localConfiguration.tag).getLocalMedia().isLogoMedia());
    }

    @Test
    public void aPlatformServiceThatConnectsBeforeTheScheduleServiceGetsItsListsWhenThatOneConnects() throws Exception {
        // The same check runs for the slides screen from InteractiveActivityTest.
        platformServiceConnectsFirst(AutoplayActivity.class);
    }

    /** Online, the system hands the screen the platform service first and the schedule service last. */
    static void platformServiceConnectsFirst(Class<? extends Activity> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("online", true).commit();
        PlayerConfiguration.getInstance(app, true);
        Intent intent = new Intent(app, PlatformService.class);
        // The service is created and its binder is taken by hand. Registering the binder for this
        // intent makes the screen's bindService deliver it.
        IBinder platform = Robolectric.buildService(PlatformService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), platform);
        ComponentName scheduleService = new ComponentName(app, ScheduleFileService.class);
        // Binding to the schedule service is refused, so its connection comes only from the manual
        // call below.
        shadowOf(app).declareComponentUnbindable(scheduleService);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Delivers the platform service's connection, queued on the main looper, before any
        // schedule service exists.
        shadowOf(Looper.getMainLooper()).idle();

        // A second, unregistered schedule service; onBind(null) returns its binder, which is cast
        // to IScheduleFileService here and to IBinder below.
        IScheduleFileService schedule = (IScheduleFileService)
                Robolectric.buildService(ScheduleFileService.class).create().get().onBind(null);
        // getDeclaredField sees only fields declared by the given class itself, so each screen
        // passed in must declare scConnection.
        Field connection = screen.getDeclaredField("scConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(activity)).onServiceConnected(scheduleService, (IBinder) schedule);
        Field blackList = platform.getClass().getDeclaredField("blackList");
        blackList.setAccessible(true);
        // assertSame: the platform binder must hold the very list object of the schedule service,
        // not an equal one.
        assertSame(schedule.getBlackList(), blackList.get(platform));
    }

    @Test
    public void fourTapsWithinThreeSecondsOnTheScreenOpenTheSettingsAndThreeOrFiveDoNot() {
        View screen = start().findViewById(R.id.video_content);
        // The wrong counts run first, so a settings start caused by them is caught by their own
        // check.
        for (int taps : new int[]{3, 5, 4}) {
            for (int i = 0; i < taps; i++) {
                // uptimeMillis advances with the looper's idleFor, so each tap is stamped 300 ms
                // after the one before; four taps span 900 ms.
                long time = SystemClock.uptimeMillis();
                // Down, then up 50 ms later; each tap lands 40 px to the right of the last.
                screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 40 * i, 30, 0));
                screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 40 * i, 30, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            // Three idle seconds pass before the check and before the next group begins.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // getNextStartedActivity consumes the intent, so each group sees only what it started.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(taps + " taps", taps == 4 ? SettingsActivity.class.getName() : null,
                    started == null ? null : started.getComponent().getClassName());
        }
    }

    /**
     * Binds the schedule service first, so the bindService the activity makes during setup()
     * resolves to it.
     */
    private AutoplayActivity start() {
        bindSchedule();
        return Robolectric.buildActivity(AutoplayActivity.class).setup().get();
    }

    private void bindSchedule() {
        Intent intent = new Intent(app, ScheduleFileService.class);
        // The object onBind returns is used both as the interface and as the IBinder registered
        // below.
        schedule = (IScheduleFileService) Robolectric.buildService(ScheduleFileService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ScheduleFileService.class), (IBinder) schedule);
    }

    private static Player player(AutoplayActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.video_content)).getPlayer();
    }

    /** The main looper in step with real time, while the player plays. */
    private static void play(int seconds, BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms, then advances the paused main looper by exactly the real time
        // that passed, so posted callbacks keep pace with the player's threads.
        long last = System.currentTimeMillis();
        long end = last + seconds * 1000L;
        // The condition is checked before each round. With seconds = 5 the loop stops 5000 ms
        // after it began, even if done never holds.
        while (!done.getAsBoolean() && last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DataBaseStorage.getInstance(app).connection().rawQuery(
                "SELECT FILE, TIME, DEVICE, TYPE, PROGRAM, PLAYLIST FROM " + table, null)) {
            while (c.moveToNext()) {
                rows.add(String.join(" ", c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5)));
            }
        }
        return rows;
    }

    private void image(String name, int width, int height) throws Exception {
        // A grey image of the given size, written as PNG for .png names and as JPEG for any other
        // name.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY),
                name.endsWith(".png") ? "png" : "jpg", new File(midias, name));
    }

    private static void schedule(String name, int sequence, long finish) throws Exception {
        long now = System.currentTimeMillis();
        // Each entry started two days ago and ends finish ms from now, so a negative finish gives
        // a past end. The program is PRG- plus the name, and 7L is the value the tickets show as
        // playlist.
        JSONPlatformClient.updateConfigurationTrackFile(new ScheduledTrackFile("PRG-" + name, 7L, new Date(now - 2 * DAY),
                new Date(now + finish), sequence, 2, "*;*;*;*;*", 100, name, "image", name, 100L), false);
    }
}
