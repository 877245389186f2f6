/*
 * Tests the slides screen, opened offline on a Midias folder holding three solid-colour images and
 * a video. The setup registers a schedule service binder, opens the screen and lets the carousel
 * lay out. The tests check that only the images become slides, sorted by name and each loaded at
 * full width. Swipes move between slides, a tap near the top-left goes back to the first, and
 * three idle minutes do the same until the screen is destroyed. shown() finds the slide that fills
 * the carousel, and swipe() feeds a ten-step drag to the window.
 */
package br.com.brabedor.a25b.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.controller.PlayerConfiguration;
import br.com.brabedor.a25b.controller.ScheduleFileService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class InteractiveActivityTest {

    /**
     * Opaque ARGB colours, compared in hex with a pixel of each slide.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<InteractiveActivity> screen;
    private InteractiveActivity activity;
    private RecyclerView carousel;

    /** Midias holds three images and a video; the slides screen opens on them, offline. */
    @Before
    public void openSlides() throws Exception {
        File midias = new File(Environment.getExternalStorageDirectory(), "Midias");
        midias.mkdirs();
        // Written in the order b, c, a; the expected slide order red, green, blue follows the
        // names a, b, c.
        image(new File(midias, "b_green.png"), GREEN);
        image(new File(midias, "c_blue.png"), BLUE);
        image(new File(midias, "a_red.png"), RED);
        // 64 zero bytes named as a video; the slide count of 3 shows it is left out.
        Files.write(new File(midias, "d_video.mp4").toPath(), new byte[64]);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("online", false).commit();
        PlayerConfiguration.getInstance(app, true);

        Intent intent = new Intent(app, ScheduleFileService.class);
        ScheduleFileService service = Robolectric.buildService(ScheduleFileService.class, intent).create().get();
        // The screen's bindService then resolves to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        screen = Robolectric.buildActivity(InteractiveActivity.class).setup();
        activity = screen.get();
        carousel = activity.findViewById(R.id.slideRecyclerView);
        // Lets the carousel lay out before the first assertion.
        idle(Duration.ofMillis(100));
    }

    @Test
    public void theSlidesAreThePlaylistsImagesInOrderEachLoadedIntoItsView() throws Exception {
        // Three slides: the images only.
        assertEquals(3, carousel.getAdapter().getItemCount());
        int[] colours = {RED, GREEN, BLUE};
        for (int i = 0; i < colours.length; i++) {
            carousel.scrollToPosition(i);
            idle(Duration.ofMillis(100));
            assertEquals(i, shown());
            // The holder at position i is found only if the scroll placed it on screen.
            ImageView view = carousel.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.slideImageView);
            // The image view spans the full width of the carousel.
            assertEquals(carousel.getWidth(), view.getWidth());
            // The drawable may arrive later, so the loop sleeps and idles for up to 250 rounds of
            // 20 ms, about 5 s.
            for (int wait = 0; wait < 250 && view.getDrawable() == null; wait++) {
                Thread.sleep(20);
                idle(Duration.ofMillis(20));
            }
            // Compared as hex strings so a failure shows readable colours.
            assertEquals(Integer.toHexString(colours[i]),
                    Integer.toHexString(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1)));
        }
    }

    @Test
    public void aTapInTheCornerOrThreeIdleMinutesGoBackToTheFirstSlide() throws Exception {
        // A drag from x 250 to x 50 moves one slide forward.
        swipe(250, 200, 50, 200);
        assertEquals(1, shown());
        swipe(250, 200, 50, 200);
        assertEquals(2, shown());
        // A tap at (130, 130) leaves the slide as it is, while (85, 85) below returns to the
        // first.
        swipe(130, 130, 130, 130);
        assertEquals("a tap just outside the corner stays", 2, shown());
        swipe(85, 85, 85, 85);
        assertEquals(0, shown());

        // After a forward swipe, a 60-second idle alone keeps slide 1.
        swipe(250, 200, 50, 200);
        idle(Duration.ofSeconds(60));
        assertEquals("a minute after the last touch", 1, shown());
        // The rule reads the wall clock: the last touch is taken back 181 s.
        Field touched = InteractiveActivity.class.getDeclaredField("mTouched");
        touched.setAccessible(true);
        // With the last touch 181 s in the past, the next 60-second idle returns the carousel to
        // slide 0.
        touched.setLong(activity, touched.getLong(activity) - 181_000);
        idle(Duration.ofSeconds(60));
        assertEquals(0, shown());

        // A destroyed screen's idle check runs no more.
        swipe(250, 200, 50, 200);
        screen.pause().stop().destroy();
        // Moved back again: if any check ran after the destroy, it would change mTouched, so an
        // unchanged value means none ran.
        long last = touched.getLong(activity) - 181_000;
        touched.setLong(activity, last);
        idle(Duration.ofSeconds(60));
        assertEquals(last, touched.getLong(activity));
    }

    @Test
    public void aPlatformServiceThatConnectsBeforeTheScheduleServiceGetsItsListsWhenThatOneConnects() throws Exception {
        AutoplayActivityTest.platformServiceConnectsFirst(InteractiveActivity.class);
    }

    /** The slide that fills the carousel. */
    private int shown() {
        // Returns the adapter position of the child spanning exactly 0 to the width, or -1 while
        // no child fills the carousel, as during a scroll.
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View child = carousel.getChildAt(i);
            if (child.getLeft() == 0 && child.getRight() == carousel.getWidth()) {
                return carousel.getChildAdapterPosition(child);
            }
        }
        return -1;
    }

    /** A finger dragged on the screen from x1,y1 to x2,y2 (a tap where both are the same). */
    private void swipe(float x1, float y1, float x2, float y2) {
        // Sent to the decor view so the whole window sees the gesture, as a finger would.
        View screen = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            // Nine moves and a final up, 20 ms apart, stepping linearly: from x 250 to 50, step 5
            // lands at 150.
            screen.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, i < 10 ? MotionEvent.ACTION_MOVE
                    : MotionEvent.ACTION_UP, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        // One second lets the carousel settle on its slide.
        idle(Duration.ofSeconds(1));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void image(File file, int colour) throws Exception {
        // A 64 × 48 image filled pixel by pixel with one colour, so any pixel read back gives that
        // colour.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ImageIO.write(image, "png", file);
    }
}
