/*
 * Shows the image slides of the presentation schedule as a full-screen horizontal carousel, and
 * returns to the first slide after a period without touch or when the top-left corner is tapped.
 * onCreate binds the schedule file service, and binds the platform service only when the
 * configuration reports being online. The connection callbacks may run in either order, and
 * whichever arrives second hands the schedule's track list and blacklist to the platform service.
 * The slides are built when the schedule service connects. The touch listener and a repeating
 * handler task share mTouched and home on the main thread to decide when to jump back.
 */
package br.com.brabedor.a25b.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.controller.IPlatformService;
import br.com.brabedor.a25b.controller.IScheduleFileService;
import br.com.brabedor.a25b.controller.PlatformService;
import br.com.brabedor.a25b.controller.PlayerConfiguration;
import br.com.brabedor.a25b.controller.ScheduleFileService;
import br.com.brabedor.a25b.controller.TouchableVewController;
import br.com.brabedor.a25b.databinding.ActivityInteractiveBinding;
import br.com.brabedor.a25b.model.LocalMedia;
import br.com.brabedor.a25b.model.PresentationEvent;
import br.com.brabedor.a25b.model.SlideAdapter;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.carousel.CarouselSnapHelper;
import com.google.android.material.carousel.FullScreenCarouselStrategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InteractiveActivity extends AppCompatActivity {

    public static final String TAG = InteractiveActivity.class.getSimpleName();
    private ActivityInteractiveBinding binding;
    private View mainContainer;
    private View imageView;
    private TouchableVewController tc;
    private CarouselLayoutManager carouselLayoutManager;
    /**
     * Time in ms of the last tap release. It stays 0 until the first one, so the idle test in
     * gotoHome passes at once until a touch occurs.
     */
    private long mTouched;
    /**
     * True while the carousel is known to be on the first slide; this keeps gotoHome from
     * scrolling again on every tick.
     */
    private boolean home;
    private RecyclerView slideRecyclerView;
    /**
     * Created while the activity is built on the main thread, so gotoHome runs on the same thread
     * as the touch listener and needs no locking.
     */
    private final Handler mHideHandler = new Handler(Looper.myLooper());

    /**
     * Set by the connection callbacks, not by bindService, so they stay false until a service
     * actually connects; onStart checks them.
     */
    private boolean scbound;
    private boolean psbound;

    private PlayerConfiguration pc;
    private IScheduleFileService scheduleFileService = null;
    private IPlatformService platformService = null;

    /**
     * Starts the schedule service and builds the slides from it.
     */
    private final ServiceConnection scConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            scheduleFileService = (IScheduleFileService) service;
            scheduleFileService.start();
            // getImages reads scheduleFileService, so the slides can only be built after the
            // assignment above.
            loadSlides();
            // A platform service that connected first gets the lists now.
            if (platformService != null) {
                platformService.setPresentationEventList(scheduleFileService.getScheduledTrackFileList());
                platformService.setBlacklist(scheduleFileService.getBlackList());
            }
            scbound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            scheduleFileService = null;
            scbound = false;
        }
    };

    /**
     * Reads the track list and the blacklist from scheduleFileService; if the schedule connection
     * has not arrived yet, that connection hands them on.
     */
    private final ServiceConnection psConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            platformService = (IPlatformService) service;
            platformService.start();
            if (scheduleFileService != null) {
                platformService.setPresentationEventList(scheduleFileService.getScheduledTrackFileList());
                platformService.setBlacklist(scheduleFileService.getBlackList());
            }
            psbound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing psbound together with the reference keeps onStart from calling start on a
            // missing service.
            platformService.stop();
            platformService = null;
            psbound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityInteractiveBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mainContainer = binding.slideMainLayout;
        mainContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        slideRecyclerView = findViewById(R.id.slideRecyclerView);
        FullScreenCarouselStrategy cs = new FullScreenCarouselStrategy();
        // The full-screen strategy shows one slide at a time, and the snap helper makes each fling
        // settle on a whole slide.
        carouselLayoutManager = new CarouselLayoutManager(cs, CarouselLayoutManager.HORIZONTAL);
        slideRecyclerView.setLayoutManager(carouselLayoutManager);
        CarouselSnapHelper snapHelper = new CarouselSnapHelper();
        snapHelper.attachToRecyclerView(slideRecyclerView);
        pc = PlayerConfiguration.getInstance(this);

        tc = new TouchableVewController(this, pc, mainContainer);
        tc.hide();

        Intent scIntents = new Intent(this, ScheduleFileService.class);
        // bindService returns at once and the services arrive later through the connections, so
        // nothing in onCreate calls them.
        bindService(scIntents, scConnection, Context.BIND_AUTO_CREATE);
        // Offline, the platform service is never bound, so psConnection never runs and psbound
        // stays false.
        if (pc.isOnline()) {
            Intent psIntents = new Intent(this, PlatformService.class);
            bindService(psIntents, psConnection, Context.BIND_AUTO_CREATE);
        }

        slideRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only the release is handled; down and move events pass through untouched.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    Calendar calendar = Calendar.getInstance();
                    mTouched = calendar.getTimeInMillis();
                    home = false;
                    float x = e.getX();
                    float y = e.getY();
                    // Corner hot zone in view pixels, 50 to 120 inclusive on both axes. A release
                    // at (80, 90) scrolls to slide 0 and sets home; one at (130, 90) leaves home
                    // false.
                    if (x >= 50F && x <= 120F && y >= 50F && y <= 120F) {
                        rv.scrollToPosition(0);
                        home = true;
                    }
                }
                // Returning false never claims the gesture, so the RecyclerView still scrolls and
                // snaps as usual.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Starts the idle check. It then re-posts itself every 60000 ms until the activity is
        // destroyed.
        mHideHandler.postDelayed(gotoHome, 60000);
    }

    private final Runnable gotoHome = new Runnable() {
        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            long current = calendar.getTimeInMillis();
            // 180000 ms idle limit, checked every 60000 ms with a strict comparison. After a touch
            // at t = 0, the checks at 60, 120 and 180 s pass over it and the one at 240 s scrolls
            // back, so the jump comes 180 to 240 s after the last touch.
            if (current - mTouched > (180 * 1000) && !home) {
                slideRecyclerView.scrollToPosition(0);
                mTouched = current;
                home = true;
            }
            mHideHandler.postDelayed(gotoHome, 60000);
        }
    };

    private void loadSlides() {
        // A new adapter starts at item 0, which is why home becomes true.
        SlideAdapter adapter = new SlideAdapter(this, getImages());
        slideRecyclerView.setAdapter(adapter);
        home = true;
    }

    /**
     * Collects the paths of image events only, in schedule order, as the repository, a slash and
     * the file name: repository dir and name a.png give dir/a.png. It may only run once
     * scheduleFileService is connected.
     */
    private List<String> getImages() {
        List<String> lst = new ArrayList<>();
        ArrayList<PresentationEvent> list = scheduleFileService.getPresentationEventList();
        for (PresentationEvent pe: list) {
            LocalMedia lm = pe.getLocalMedia();
            if (lm.isImage()) {
                lst.add(String.format("%s/%s", pc.getLocalFilesRepository(), lm.getName()));
            }
        }
        return lst;

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the idle loop before unbinding so it does not keep running after the activity is
        // gone.
        mHideHandler.removeCallbacks(gotoHome);
        // Each service that onCreate bound is unbound, whether or not it has connected yet.
        unbindService(scConnection);
        scbound = false;
        if (pc.isOnline()) {
            unbindService(psConnection);
            psbound = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start both flags are still false because the connections arrive later, so
        // start comes from onServiceConnected. On later starts the bound services are started
        // again.
        if (scbound) {
            scheduleFileService.start();
        }
        if (psbound) {
            platformService.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
