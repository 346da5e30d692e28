/*
 * Shows a Google map with weather radar tile overlays and a bottom time bar for scrubbing or
 * playing those overlays. onCreate reads the intent extras for the request API and location
 * category and enters the loading scene. onStart checks Play Services and then requests the map
 * once, and onMapReady centres the camera and builds a TileOverlayController. That controller
 * calls back into the activity to switch between the loading and main scenes and to move the seek
 * bar during playback. Once overlays are ready, the control bar slides up, filled with time
 * labels, and seek bar drags show one period's overlay beside a floating time badge.
 */
package yo.lib.radar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.transitionseverywhere.Scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rs.lib.App;
import rs.lib.Flags;
import rs.lib.k.Event;
import rs.lib.k.EventListener;
import rs.lib.q.Texts;
import rs.lib.time.TimeFormatter;

import yo.lib.R;
import yo.lib.radar.tile.RequestApi;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileOverlayControllerListener;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.tile.view.MapTouchInterceptView;
import yo.lib.radar.tile.view.RadarControlActionListener;
import yo.lib.radar.tile.view.RadarTimeControlBar;
import yo.lib.radar.tile.view.TimeLineSeekBar;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

/**
 * Implements every listener interface itself, so it registers itself as the map-ready callback, as
 * the controller listener, and as the control bar and seek bar listener.
 */
public class RadarActivity extends FragmentActivity
        implements View.OnClickListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback,
        TileOverlayControllerListener, RadarControlActionListener, TimeLineSeekBar.TimeProgressChangeListener {

    /**
     * The shared tag plus a class suffix, used by every Logger call below.
     */
    private static final String LOG_TAG = Constants.LOG_TAG + "::RadarActivity";

    /**
     * Intent extra keys: onCreate reads the API as an int and the category as a string, and
     * onMapReady reads latitude and longitude as doubles.
     */
    public static final String EXTRA_LATITUDE = "extra_lat";
    public static final String EXTRA_LONGITUDE = "extra_long";
    public static final String EXTRA_LOCATION_CATEGORY = "extra_loc_cat";
    public static final String EXTRA_RADAR_API = "extra_api";

    /**
     * Scene ids that changeScene accepts and getLayoutForScene maps to layouts; SCENE_UNKNOWN is
     * the starting value of myCurrentScene, so the first changeScene call is never skipped.
     */
    private static final int SCENE_MAIN = 1;
    private static final int SCENE_LOADING = 3;
    private static final int SCENE_DEMO = 4;
    public static final int SCENE_UNKNOWN = -1;

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11;
    private TileOverlayController myTileOverlayController;
    private RadarTimeControlBar myControlBar;
    /**
     * Replaced in onCreate by the EXTRA_RADAR_API extra, with the same default when it is absent.
     */
    private int myRadarApi = RequestApi.FORECA_API;
    private GoogleMap myMap;
    private TextView myMemInfo;
    private TextView myTileInfo;
    private ViewGroup mySceneRoot;
    /**
     * Last scene requested; changeScene compares against it and ignores repeated requests.
     */
    private int myCurrentScene = SCENE_UNKNOWN;
    /**
     * Created with the activity, so it posts to the thread that constructs it; it drives the
     * repeating debug refreshes and the demo animation.
     */
    private Handler myHandler = new Handler();
    private TextView myProgress;
    /**
     * Demo animation state: the value steps by 1 from 0 up to 9 and then wraps, so the seek bar
     * shows 1, 2, ..., 9, 0, 1 and so on.
     */
    private int myTestTimeMin = 0;
    private int myTestTimeValue = myTestTimeMin;
    private int myTestTimeMax = 9;
    private int myTestTimeStep = 1;
    private boolean myTestAnimationRunning = false;

    /**
     * Set first in onDestroy; each delayed runnable checks it and stops re-posting itself once it
     * is true.
     */
    private boolean myIsDestroyed;
    /**
     * True after onMapReady, so onStart does not request the map again after a stop/start cycle;
     * onDestroy resets it.
     */
    private boolean myMapLoaded;
    private WeatherServiceUtils.LocationCategory myLocationCategory = WeatherServiceUtils.LocationCategory.UNITED_STATES;

    private TextView myTitle;
    private MapTouchInterceptView myMapTouchInterceptView;
    private SupportMapFragment myMapFragment;
    /**
     * Overlay container where the floating time badge sits while the user drags the seek bar.
     */
    private ViewGroup myAdditionalContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If the layout fails to inflate, a toast is shown and the activity finishes; the return
        // keeps the rest of onCreate from touching views that do not exist, which is why onDestroy
        // null-checks its fields.
        try {
            setContentView(R.layout.activity_map);
        } catch (InflateException ex) {
            Toast.makeText(this, Texts.get("Error"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //Obtain the shared Tracker instance.
        Tracker t = App.getInstance().tracker;
        // Records a screen view for this screen with the app's analytics tracker.
        t.setScreenName("Radar");
        t.send(new HitBuilders.AppViewBuilder().build());

        myRadarApi = getIntent().getIntExtra(EXTRA_RADAR_API, RequestApi.FORECA_API);
        // When the extra is absent, the UNITED_STATES value string is parsed, so fromString always
        // receives a string.
        myLocationCategory = WeatherServiceUtils.LocationCategory.fromString(
                getIntent().hasExtra(EXTRA_LOCATION_CATEGORY)
                        ? getIntent().getStringExtra(EXTRA_LOCATION_CATEGORY)
                        : WeatherServiceUtils.LocationCategory.UNITED_STATES.value());

        myMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mySceneRoot = (ViewGroup) findViewById(R.id.content);
        myAdditionalContent = (ViewGroup) findViewById(R.id.additional_content);

        myMapTouchInterceptView = (MapTouchInterceptView) findViewById(R.id.map_toch_intercept_view);

        Logger.sIsEnabled = Flags.logEnabled;
        // The debug panel is only shown when the flag is on; both updaters then refresh themselves
        // once a second.
        if (Flags.debugInfoVisible) {
            findViewById(R.id.debug_info).setVisibility(View.VISIBLE);
            myMemInfo = (TextView) findViewById(R.id.tv_meminfo);
            updateMemoryInfo();
            myTileInfo = (TextView) findViewById(R.id.tv_tile_info);
            updateTileInfo();
        }
        // The map scenes stay on loading until the controller reports onLoadingFinished.
        changeScene(SCENE_LOADING);

        myTitle = (TextView) findViewById(R.id.title);
        // The OTHER category gets a localized "Rain/Snow" title; every other category is titled
        // "Radar".
        if (myLocationCategory == WeatherServiceUtils.LocationCategory.OTHER) {
            myTitle.setText(Texts.get("Rain") + "/" + Texts.get("Snow"));
        } else {
            myTitle.setText(Texts.get("Radar"));
        }
    }


    @Override
    protected void onDestroy() {
        myIsDestroyed = true;
        // Destroys the controller and drops the reference, so later debug refreshes report 0
        // tiles.
        if (myTileOverlayController != null) {
            myTileOverlayController.destroy();
            myTileOverlayController = null;
        }
        // Null when the layout failed to inflate in onCreate.
        if (myMapTouchInterceptView != null) {
            myMapTouchInterceptView.setMapTouchInterceptionListener(null);
        }
        if (myMap != null) {
            myMap.clear();
        }
        myMap = null;
        myMapLoaded = false;
        // Pairs with cancelClear in onMapReady, which a later map load calls on the same cache
        // singleton.
        TileCache.geti().clearWhenExpired();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When Play Services is unavailable, checkPlayServices also shows its error dialog, and
        // the map is not requested.
        boolean playServicesAvailable = checkPlayServices();

        if (!myMapLoaded && playServicesAvailable) {
            myMapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onStop() {
        // Stops playback and puts the control bar back into action state 0, the same state
        // onPlayBackStopped sets.
        if (myTileOverlayController != null) {
            myTileOverlayController.stop();
        }

        if (myControlBar != null) {
            myControlBar.setActionState(0);
        }
        super.onStop();
    }

    /**
     * Records the scene before entering it, so a second request for the same scene during the
     * transition is ignored.
     */
    private void changeScene(final int newScene) {
        if (newScene == myCurrentScene) {
            return;
        }
        myCurrentScene = newScene;

        int layout = getLayoutForScene(newScene);
        // getSceneForLayout builds a scene that inflates the given layout into mySceneRoot.
        Scene scene = Scene.getSceneForLayout(mySceneRoot, layout, this);
        changeScene(newScene, scene);
    }

    private void changeScene(final int newScene, Scene scene) {
        // The enter action runs the per-scene setup only after the scene layout is in place, so
        // the findViewById calls in those handlers see the new scene's views.
        scene.setExitAction(new Runnable() {
            @Override
            public void run() {
                onSceneExited(newScene);
            }
        });
        scene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                onSceneEnter(newScene);
            }
        });

        scene.enter();
    }

    private void onSceneExited(int scene) {
    }

    private void onSceneEnter(int scene) {
        // Dispatches to per-scene setup; ids not listed here get no setup.
        switch (scene) {
            case SCENE_DEMO:
                onDemoSceneEnter();
                break;
            case SCENE_MAIN:
                onMainSceneEnter();
                break;
            case SCENE_LOADING:
                onLoadingSceneEnter();
                break;
        }
    }

    /**
     * Demo scene: fills the seek bar with fixed labels and starts the fake two-second stepping
     * animation, with no map data involved.
     */
    private void onDemoSceneEnter() {
        myControlBar = (RadarTimeControlBar) findViewById(R.id.control_bar);
        TimeLineSeekBar seekBar = myControlBar.getSeekBar();


        List<String> generalLabels = Arrays.asList(
                "11:00",
                "11:03",
                "11:06",
                Texts.get("LIVE"));

        List<String> subLabels = new ArrayList<>();

        // Builds one sub label per seek position, "11:00" through "11:09" for a maximum of 9.
        for (int i = 0; i <= myTestTimeMax; i++) {
            subLabels.add("11:0" + Integer.toString(i));
        }

        // A maximum of 9 gives 10 positions, matching the 10 sub labels.
        seekBar.setMax(myTestTimeMax);
        seekBar.setLabels(generalLabels, subLabels);
        seekBar.setProgressChangeListener(this);
        myControlBar.setControlActionListener(this);

        myTestAnimationRunning = true;
        showTimeAndRepeat();
    }

    /**
     * Advances one step, wraps past the maximum, and reschedules itself every 2 seconds until a
     * user drag clears myTestAnimationRunning or the activity is destroyed.
     */
    private void showTimeAndRepeat() {

        if (!myTestAnimationRunning) {
            return;
        }

        myTestTimeValue += myTestTimeStep;

        // Example: a value of 9 plus a step of 1 gives 10, which exceeds 9 and resets to 0.
        if (myTestTimeValue > myTestTimeMax) {
            myTestTimeValue = myTestTimeMin;
        }

        // The progress update is posted to the seek bar's own queue, so it runs on the UI thread
        // through the view.
        myControlBar.getSeekBar().post(new Runnable() {
            @Override
            public void run() {
                myControlBar.getSeekBar().setProgress(myTestTimeValue);
            }
        });

        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (myIsDestroyed) {
                    return;
                }
                showTimeAndRepeat();
            }
        }, 2000);
    }

    /**
     * Tints both the indeterminate and the determinate drawable with the radar colour; SRC_IN
     * keeps each drawable's shape and replaces its colour.
     */
    private void onLoadingSceneEnter() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        int radarProgressColor = ContextCompat.getColor(this, R.color.radar_progress_color);
        progressBar.getIndeterminateDrawable().setColorFilter(radarProgressColor, PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(radarProgressColor, PorterDuff.Mode.SRC_IN);
    }

    private void onMainSceneEnter() {
    }


    /**
     * Returns 0 for any id not listed.
     */
    private int getLayoutForScene(int id) {
        int result = 0;
        switch (id) {
            case SCENE_MAIN:
                result = R.layout.scene_map_main;
                break;
            case SCENE_DEMO:
                result = R.layout.scene_demo;
                break;
            case SCENE_LOADING:
                result = R.layout.scene_map_loading;
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * maxMemory is the heap limit and totalMemory the heap currently allocated, both turned into
     * MB by integer division (268435456 bytes / 1048576 = 256); the text refreshes every second
     * until destroyed.
     */
    private void updateMemoryInfo() {
        String meminfo = "Memmory stats.\nTotal: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB" +
                "\nConsumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB\nYoWindow support team.";
        myMemInfo.setText(meminfo);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (myIsDestroyed) {
                    return;
                }
                updateMemoryInfo();
            }
        }, 1000);
    }

    private void updateTileInfo() {
        // Shows 0 before the controller exists and after onDestroy releases it.
        String meminfo = "Tiles stats.\ntotal count: " + (myTileOverlayController == null ? 0 : myTileOverlayController.getTileCount());
        myTileInfo.setText(meminfo);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (myIsDestroyed) {
                    return;
                }
                updateTileInfo();
            }
        }, 1000);
    }

    /**
     * Returns true only on SUCCESS; cancelling the error dialog does nothing, so the map is next
     * requested on a later onStart.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.showErrorDialogFragment(this,
                    result,
                    GOOGLE_API_ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        }
        return result == ConnectionResult.SUCCESS;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        myMap = map;
        // Fixed starting zoom for the camera.
        final float zoom = 6.0f;

        myMap.getUiSettings().setZoomControlsEnabled(false);

        // Returning here leaves the loading scene showing with no controller created.
        if (getIntent() == null) {
            return;
        }

        // These coordinates are used when the caller passes no location extras.
        LatLng geoPoint = new LatLng(
                getIntent().getDoubleExtra(EXTRA_LATITUDE, 40.705311),
                getIntent().getDoubleExtra(EXTRA_LONGITUDE, -74.2581954));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(geoPoint).zoom(zoom).build();

        myMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        Logger.v(LOG_TAG, "onMapReady: locationCat=%s", myLocationCategory);

        // cancelClear undoes a clear-when-expired requested by an earlier onDestroy.
        myMapLoaded = true;
        TileCache.geti().cancelClear();
        myTileOverlayController = new TileOverlayController(this, myMap, this, myLocationCategory, myRadarApi);

        // Map touches caught by the intercept view are forwarded to the controller's listener.
        myMapTouchInterceptView.setMapTouchInterceptionListener(myTileOverlayController.getMapTouchInterceptionListener());

        // Added with add, so every error moves to the main scene and shows a toast.
        myTileOverlayController.onError.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                changeScene(SCENE_MAIN);
                Toast.makeText(RadarActivity.this, Texts.get("Error"), Toast.LENGTH_LONG).show();
            }
        });

        // addOnce means the control bar is built and animated only for the first overlays-ready
        // event.
        myTileOverlayController.onOverlaysReady.addOnce(new EventListener() {
            @Override
            public void onEvent(Event e) {
                showControlBar();
            }
        });

        // Starts loading; the controller then drives the scenes through onLoadingStarted and
        // onLoadingFinished.
        myTileOverlayController.showOverlays();
    }

    /**
     * Slides the control bar up; at animation start it is made visible, filled and the title
     * moved, so the labels are in place as it appears.
     */
    private void showControlBar() {
        final RadarTimeControlBar controlBar = (RadarTimeControlBar) findViewById(R.id.control_bar);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.radar_botton_up_animation);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                controlBar.setVisibility(View.VISIBLE);
                fillControlBar();
                moveTitleBar();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controlBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        controlBar.startAnimation(anim);

    }

    /**
     * Relies on myControlBar, which fillControlBar assigns just before this call in
     * showControlBar.
     */
    private void moveTitleBar() {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -myControlBar.getMeasuredHeight());
        myTitle.startAnimation(anim);
    }

    /**
     * General labels are spaced evenly between the first and last period times: 4 labels, or 5
     * when the API has future data. Example: periods from 12:00 to 13:00 with future data give
     * 15-minute steps and 12:00, 12:15, LIVE, 12:45, 13:00; without future data they give
     * 20-minute steps and 12:00, 12:20, 12:40, LIVE.
     */
    private void fillControlBar() {
        final RadarTimeControlBar controlBar = (RadarTimeControlBar) findViewById(R.id.control_bar);
        TimeLineSeekBar seekBar = controlBar.getSeekBar();
        myControlBar = controlBar;
        List<TimePeriod> periods = myTileOverlayController.getTimePeriods();

        // With no periods the bar keeps its labels, but myControlBar is already assigned.
        if (periods.isEmpty()) {
            return;
        }

        List<String> generalLabels = new ArrayList<>();
        TimePeriod firstPeriod = periods.get(0);
        TimePeriod lastPeriod = periods.get(periods.size() - 1);
        long startTime = firstPeriod.getTime();
        long timeDiff = lastPeriod.getTime() - startTime;
        int labelCount = 4;
        boolean hasFuture = myTileOverlayController.getRequestApi().hasFuture();

        if (hasFuture) {
            labelCount++;
        }

        String liveLabel = Texts.get("LIVE");
        // Integer millisecond division, so any remainder is dropped and the last label may fall
        // slightly before the last period.
        long betweenTime = timeDiff / (labelCount - 1);

        TimeFormatter timeFormatter = App.getInstance().getTimeFormatter();

        for (int i = 0; i < labelCount; i++) {
            Date time = new Date(startTime + i * betweenTime);
            String label = timeFormatter.format(time, false, true);

            // The && binds tighter than ||: LIVE goes in the middle slot (index 2 of 5) with
            // future data, and in the last slot otherwise.
            if (hasFuture && i == labelCount / 2 || !hasFuture && i == labelCount -1) {
                label = liveLabel;
            }
            generalLabels.add(label);
        }

        // One seek position per period, because onProgressChanged and the badge use the progress
        // value as an index into getTimePeriods.
        seekBar.setMax(periods.size() - 1);

        List<String> subLabels = new ArrayList<>();

        for (int i = 0; i < periods.size(); i++) {
            TimePeriod per = periods.get(i);
            String label = timeFormatter.format(new Date(per.getTime()), false, true);
            // With future data the current period's sub label is left blank.
            if (hasFuture && per.myIsCurrent) {
                label = "";
            }
            subLabels.add(label);
        }
        // The initial selection is the last period, or the middle one when future data exists (13
        // periods give index 6).
        int currentIndex = periods.size() - 1;
        if (hasFuture) {
            currentIndex = (periods.size() - 1) / 2;
        }

        seekBar.setLabels(generalLabels, subLabels);
        seekBar.setProgress(currentIndex);
        seekBar.setProgressChangeListener(this);
        controlBar.setControlActionListener(this);


        seekBar.setProgressChangeListener(this);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Logger.v(LOG_TAG, "onCameraChange: myZoom=%f, max=%f", cameraPosition.zoom, myMap.getMaxZoomLevel());
    }

    /**
     * Returns the control bar to action state 0 when playback ends.
     */
    @Override
    public void onPlayBackStopped() {
        Logger.v(LOG_TAG, "onPlayBackStopped");
        myControlBar.setActionState(0);
    }

    @Override
    public void onPlayBackStarted() {
        Logger.v(LOG_TAG, "onPlayBackStarted");
    }

    @Override
    public void onPlaybackTimeChange(TimePeriod period, int periodCount, int periodIndex) {
        // Null until the control bar is filled or the demo scene runs, so early playback callbacks
        // are skipped.
        if (myControlBar != null) {
            myControlBar.getSeekBar().setProgress(periodIndex);
        }
    }

    @Override
    public void onLoadingFinished() {
        Logger.v(LOG_TAG, "onLoadingFinished");
        // changeScene ignores repeats, so reporting the same state twice is harmless.
        changeScene(SCENE_MAIN);
    }

    @Override
    public void onLoadingStarted() {
        Logger.v(LOG_TAG, "onLoadingStarted");
        changeScene(SCENE_LOADING);
    }

    @Override
    public void onOnPlaybackPreparingStarted() {
    }

    @Override
    public void onOnPlaybackPreparingProgress(int finishedTasks) {
    }

    @Override
    public void onStartTackingTouch(SeekBar seekBar) {
        Logger.v(LOG_TAG, "onStartTackingTouch");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        // Only user drags act here; the setProgress calls from playback arrive with fromUser false
        // and so do not stop playback again.
        if (fromUser) {
            myTestAnimationRunning = false;
            myTileOverlayController.stop();
            // Valid because the seek bar maximum is the period count minus one.
            TimePeriod selectedPeriod = myTileOverlayController.getTimePeriods().get(progress);
            myTileOverlayController.showOverlayForPeriod(selectedPeriod);
            myControlBar.setActionState(0);

            addAdditionalProgressBadge(progress);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.v(LOG_TAG, "onStopTrackingTouch");
        // Removes the badge once the drag ends.
        myAdditionalContent.removeAllViews();
    }

    private void addAdditionalProgressBadge(int selectedTimeIndex) {

        // Clears any earlier badge, so only one badge shows at a time.
        myAdditionalContent.removeAllViews();

        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView newBadge = (TextView) inflator.inflate(R.layout.view_seekbar_label, myAdditionalContent, false);

        newBadge.setBackgroundColor(ContextCompat.getColor(this, R.color.radar_grey_transparent));
        TimePeriod period = myTileOverlayController.getTimePeriods().get(selectedTimeIndex);

        TimeFormatter timeFormatter = App.getInstance().getTimeFormatter();
        String label = timeFormatter.format(new Date(period.getTime()), false, true);
        // Current periods read LIVE except with the NWS_RADAR API, where the formatted time is
        // kept.
        if (myTileOverlayController.getRequestApi() != RequestApi.NWS_RADAR && period.myIsCurrent) {
            label = Texts.get("LIVE");
        }
        newBadge.setText(label);

        int padding = getResources().
                getDimensionPixelOffset(R.dimen.radar_additional_progress_badge_padding);
        newBadge.setPadding(padding, 0, padding, 0);

        // Measuring with an unspecified spec lets the badge take its natural text width before it
        // is positioned.
        newBadge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        TimeLineSeekBar seekBar = myControlBar.getSeekBar();

        int width = newBadge.getMeasuredWidth();
        int progressPositionOnScreen = seekBar.getSeekBar().getProgressPositionOnScreen(selectedTimeIndex);

        // In RTL the thumb position is mirrored against the container width: a width of 1080 and a
        // position of 300 give 780.
        int rtlX = LayoutUtils.isRtl(myAdditionalContent)
                ? myAdditionalContent.getWidth() - progressPositionOnScreen
                : progressPositionOnScreen;

        boolean rtl = LayoutUtils.isRtl(myAdditionalContent);
        // Shifts the badge by half its measured width in the direction set by the RTL flag, so it
        // centres over the selected position.
        ViewCompat.setTranslationX(newBadge, LayoutUtils.performRtlDependantAddition(rtl, rtlX, -(width / 2)));

        newBadge.setVisibility(View.VISIBLE);

        myAdditionalContent.addView(newBadge);
    }

    @Override
    public void onControlAction(int action) {
        Logger.v(LOG_TAG, "onControlAction: action=%d", action);
        // Action 0 starts playback and 1 stops it; other values are ignored.
        switch (action) {
            case 0:
                myTileOverlayController.play();
                break;
            case 1:
                myTileOverlayController.stop();
                break;
        }
    }
}
