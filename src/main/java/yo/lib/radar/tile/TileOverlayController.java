/*
 * Drives a radar animation on a GoogleMap by keeping one tile overlay per time period, each served
 * by a RadarTileProvider that reads from one shared TileDataSource, and showing only the current
 * period's overlay. The periods come either from capabilities loaded for the chosen request API (a
 * window around the server's current time) or from a fixed set of evenly spaced frames ending at
 * the initial period. The usual order is constructor, then showOverlays(), then play()/stop(), and
 * finally destroy(). A zoom change tears down and rebuilds every overlay, while a pan at the same
 * zoom only reloads tiles. Loading callbacks from TileDataSource are re-posted to the Handler
 * before they touch overlays, playback state or the listener.
 */
package yo.lib.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.k.Signal;
import rs.lib.util.Checks;

import yo.lib.R;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.foreca.model.ImageData;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;
import yo.lib.radar.utils.ChessBoardDrawable;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * This class handles tile overlays, reloads tiles on zoom changes, loads time line.
 */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener,
		MapTouchInterceptionListenerImpl.MapTileClickListener, TileDataSource.TileManagerListener{
	private static final String LOG_TAG = Constants.LOG_TAG + "::TileOverlayController";

	/**
	 * Number of frames built for APIs without capabilities; for categories other than
	 * UNITED_STATES and OTHER it is also the animation span in hours.
	 */
	public static final int ANIMATION_FRAME_COUNT = 7;
	/**
	 * Span covered by the synthetic frames for UNITED_STATES and OTHER; with 7 frames they end up
	 * 3600000 / 6 = 600000 ms, or 10 minutes, apart.
	 */
	public static final long USA_ANIMATION_TIME_PERIOD = TimeUnit.HOURS.toMillis(1);

	/**
	 * Compared with RequestApi.NWS_API in getRequestApi() to pick the United States data source.
	 */
	private final int myRadarApi;
	/**
	 * Held weakly so the controller does not keep the Activity alive; it is read only to render
	 * the placeholder tiles.
	 */
	private WeakReference<Activity> myActivity;

	private final WeatherServiceUtils.LocationCategory myLocationCategory;

	/**
	 * Currently showing time period
	 */
	private TimePeriod myCurrentPeriod;

	/**
	 * Map of created tile overlays. Key - period time string. Value - TileOverlayWrapper
	 */
	private Map<String, TileOverlayWrapper> myOverlays;
	/**
	 * Tile providers. Key - period time string
	 */
	private Map<String,  RadarTileProvider> myRadarTileProviders;

	/**
	 * Time periods which can be selected by user to show. Must be consistent with myOverlays
	 */
	private List<TimePeriod> myTimePeriods;

	private GoogleMap myMap;

	/**
	 * Used to do UI related stuff
	 */
	private TileOverlayControllerListener myListener;

	/**
	 * Current zoom level
	 */
	private int myZoom;

	/**
	 * Shows that playback is running
	 */
	private boolean myPlayback;
	/**
	 * Shows that playback has actually started switching periods
	 */
	private boolean myPlaying;

	/**
	 * Shared by every RadarTileProvider and by the touch listener; it owns the tile caches,
	 * request cancelling and loading callbacks.
	 */
	private TileDataSource myTileDataSource;

	/**
	 * Created on the constructing thread; the playback timer and every listener notification run
	 * on it.
	 */
	private Handler myHandler;
	private final MapTouchInterceptionListenerImpl myMapTouchInterceptionListener;
	/**
	 * One instance is reused so that stop() can remove a pending frame switch with
	 * removeCallbacks.
	 */
	private final SwitchCurrentAnimationTimePeriodRunnable mySwitchAnimationPeriodRunnable;
	/**
	 * Period that clearTileCache() returns to; for capability APIs loadCurrentPeriod() replaces it
	 * with the server's current time.
	 */
	private TimePeriod myInitialPeriod;

	/**
	 * The order of steps matters: the tile size is updated before the placeholder bitmaps are
	 * drawn at TILE_SIZE, the activity is stored before those bitmaps need it, and the touch
	 * listener exists before setCurrentPeriod() forwards the period to it.
	 */
	public TileOverlayController(Activity activity, GoogleMap map, TileOverlayControllerListener listener,
								 WeatherServiceUtils.LocationCategory locationCategory, int radarApiType) {
		Constants.updateTileSize(activity.getApplicationContext());

		setListener(listener);
		setActivity(activity);
		setMap(map);
		myTimePeriods = new ArrayList<>();
		myOverlays = new ConcurrentHashMap<>();
		myRadarTileProviders = new ConcurrentHashMap<>();
		// Zoom is rounded to an integer level because caches and request parameters are keyed by
		// whole zoom levels.
		myZoom = TileUtils.roundedZoom( myMap.getCameraPosition().zoom);
		myTileDataSource = new TileDataSource();
		myTileDataSource.setLoadingTileImage(getLoadingTileImageData());
		myTileDataSource.setEmptyTileImage(getLoadingTileImageData());
		myTileDataSource.setErrorTileImage(getErrorTileImageData());
		myTileDataSource.setListener(this);
		myTileDataSource.configureTileCache(myZoom);
		myHandler = new Handler();
		myMap.getUiSettings().setRotateGesturesEnabled(false);
		myMapTouchInterceptionListener = new MapTouchInterceptionListenerImpl(myMap, myTileDataSource);
		myMapTouchInterceptionListener.setMapTileClickListener(this);
		// Records "now" in the TileCache singleton; getInitialTimePeriod() reads it straight back
		// as its time base.
		TileCache.geti().setInitialTime(System.currentTimeMillis());
		TimePeriod period = getInitialTimePeriod(locationCategory);
		setCurrentPeriod(period);
		myInitialPeriod = period;
		mySwitchAnimationPeriodRunnable = new SwitchCurrentAnimationTimePeriodRunnable();
		myLocationCategory = locationCategory;
		myRadarApi = radarApiType;
		Logger.v(LOG_TAG, "init: %s", getRequestApi());
		WeatherServiceUtils.setCategory(myLocationCategory);
	}

	/**
	 * UNITED_STATES and OTHER start at the recorded time; any other category starts
	 * getAnimationFrameCount() hours later, so 7 hours ahead.
	 */
	private TimePeriod getInitialTimePeriod(WeatherServiceUtils.LocationCategory locationCategory)
	{
		TimePeriod period;

		switch (locationCategory)
		{
			case UNITED_STATES:
				period = new TimePeriod(TileCache.geti().getInitialTime());
				break;
			case OTHER:
				period = new TimePeriod(TileCache.geti().getInitialTime());
				break;
			default:
				period = new TimePeriod(TileCache.geti().getInitialTime() + TimeUnit.HOURS.toMillis(getAnimationFrameCount()));
		}

		return period;
	}

	/**
	 * The touch listener is kept in sync so that a tile tap reloads the tile of the period being
	 * shown.
	 */
	private void setCurrentPeriod(TimePeriod currentPeriod)
	{
		myCurrentPeriod = currentPeriod;
		myMapTouchInterceptionListener.setCurrentTimePeriod(myCurrentPeriod);
	}

	public MapTouchInterceptionListener getMapTouchInterceptionListener()
	{
		return myMapTouchInterceptionListener;
	}

	private byte[] getErrorTileImageData()
	{
		return getDrawableAsBitmap(true);
	}

	private byte[] getLoadingTileImageData()
	{
		return getDrawableAsBitmap(false);
	}

	/**
	 * Draws a TILE_SIZE square chessboard, adds the renew icon inset by TILE_BUTTON_OFFSET on each
	 * side when error is true, and encodes the result as PNG (PNG is lossless, so the quality
	 * argument has no effect); returns an empty array if the Activity is already gone.
	 */
	private byte[] getDrawableAsBitmap(boolean error) {
		byte[] resultData = new byte[0];
		Activity activity = myActivity.get();

		if(activity != null) {
			ChessBoardDrawable chessBoardDrawable = new ChessBoardDrawable(32);
			Bitmap tileBitmap = Bitmap.createBitmap(Constants.TILE_SIZE, Constants.TILE_SIZE, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tileBitmap);
			chessBoardDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			chessBoardDrawable.draw(canvas);

			if (error) {

				Drawable drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
				DrawableCompat.setTint(drawable, 0x70FFFFFF);

				if(drawable != null)
				{
					drawable.setBounds(Constants.TILE_BUTTON_OFFSET, Constants.TILE_BUTTON_OFFSET, canvas.getWidth() - Constants.TILE_BUTTON_OFFSET, canvas.getHeight() - Constants.TILE_BUTTON_OFFSET);
					drawable.draw(canvas);
				}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			tileBitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
			resultData = baos.toByteArray();
		}

		return resultData;
	}


	public void setListener(TileOverlayControllerListener listener) {
		myListener = listener;
	}

	public void setMap(GoogleMap map) {
		myMap = map;
	}

	public void setActivity(Activity activity)
	{
		myActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Registers the period in three structures keyed by getTimeString(): the sorted list, the
	 * provider map and the overlay map. The cache is created before the overlay is added so the
	 * provider can find it once the map starts asking for tiles.
	 */
	private void addOverlay(TimePeriod period, boolean isVisible) {
		Logger.v(LOG_TAG, "addOverlay: time=%s, visible=%b, myZoom=%d", period.getFormatedTimeString(), isVisible, myZoom);
		final TileOverlayOptions options = new TileOverlayOptions();
		RadarTileProvider rtp = new RadarTileProvider(period, myTileDataSource);

		myTimePeriods.add(period);

		// Keep periods ordered by time
		Collections.sort(myTimePeriods, new Comparator<TimePeriod>() {
			@Override
			public int compare(TimePeriod entry, TimePeriod t1) {
				// The long difference is mapped to -1, 0 or 1 rather than cast to int, because a
				// millisecond difference can exceed the int range.
				final long compareToResult = entry.getTime() - t1.getTime();

				int result = 0;

				if (compareToResult < 0) {
					result = -1;
				} else if (compareToResult > 0) {
					result = 1;
				}

				return result;
			}
		});

		TimePeriodRequestParams params = new TimePeriodRequestParams(period, myZoom, getRequestApi());
		myTileDataSource.createCache(params);
		options.tileProvider(rtp);
		options.visible(isVisible);

		myRadarTileProviders.put(period.getTimeString(), rtp);
		final TileOverlay overlay = myMap.addTileOverlay(options);

		myOverlays.put(period.getTimeString(), new TileOverlayWrapper(overlay));
	}

	/**
	 * Does nothing when asked for the period already shown. Otherwise it cancels pending requests
	 * for the old period, swaps which overlay is visible and loads the visible tiles of the new
	 * one.
	 */
	public void showOverlayForPeriod(TimePeriod period) {
		Logger.v(LOG_TAG, "showOverlayForPeriod: period=%s, currentPeriod=%s", period, myCurrentPeriod);

		if (period.equals(myCurrentPeriod)) {
			return;
		}

		myTileDataSource.cancelTileRequests();
		hideOverlay(myCurrentPeriod);
		setCurrentPeriod(period);
		showOverlay(period);
		reloadAllTiles();
	}

	/**
	 * Creates and loads all tile overlays
	 */
	@UiThread
	public void showOverlays() {
		Logger.v(LOG_TAG, "showOverlays");
		Checks.checkMainThread();

		// There are three paths. If capabilities have not been fetched yet, they are loaded
		// asynchronously, and loadCurrentPeriod() adopts the server's current time before the
		// overlays are built. If capabilities are already cached, as after a zoom rebuild, they
		// are reused and the current period is kept. If the API has no capabilities, synthetic
		// frames are built. onOverlaysReady fires only when the overlays were built.
		if(getRequestApi().hasCapabilities() && myTileDataSource.getApiCapabilities() == null)
		{
			myTileDataSource.loadCapabilities(getRequestApi(), new TileDataSource.OnCapabilitiesLoadListener() {
				@Override
				public void onLoadingFinished(CapabilitiesData apiCapabilities) {
					loadCurrentPeriod(apiCapabilities);
					boolean loaded = onCapabilitiesLoaded(apiCapabilities);

					if(loaded)
					{
						onOverlaysReady.dispatch(null);
					}
				}
			});
		}
		else if(getRequestApi().hasCapabilities())
		{
			final boolean isLoaded = onCapabilitiesLoaded(myTileDataSource.getApiCapabilities());

			if(isLoaded)
			{
				onOverlaysReady.dispatch(null);
			}
		}
		else
		{
			onCapabilitiesLoaded();
		}
	}

	/**
	 * Adopts the capability index times.current as both the initial and the current period, marked
	 * as current; a missing capability, layer or current time dispatches onError instead.
	 */
	private void loadCurrentPeriod(CapabilitiesData data) {
		if(data == null) {
			Logger.e(LOG_TAG, "onCapabilitiesLoaded: caps null");
			onError.dispatch(null);
			return;
		}

		RequestApi requestApi = getRequestApi();
		ImageData imageData = data.getImageData(requestApi.getLayerId());

		if(imageData == null) {
			Logger.e(LOG_TAG, "onCapabilitiesLoaded: no image data");
			onError.dispatch(null);
			return;
		}

		if(imageData.times.getCurrent() == null) {
			Logger.e(LOG_TAG, "onCapabilitiesLoaded: current time null");
			onError.dispatch(null);
			return;
		}

		// times.current is an index into times.available, and getDate() converts that entry into a
		// Date.
		int currentPosition = imageData.times.current;
		Date date = imageData.times.getDate(currentPosition);
		Checks.checkNotNull(date, "date null for " + imageData.times.available.get(currentPosition));

		if (date == null) {
			Logger.e(LOG_TAG, "onCapabilitiesLoaded: imageData date null for current time position");
			return;
		}

		TimePeriod initialTimePeriod = new TimePeriod(date.getTime());
		initialTimePeriod.myIsCurrent = true;
		myInitialPeriod = initialTimePeriod;

		setCurrentPeriod(myInitialPeriod);
	}

	/**
	 * Applies the layer's zoom limits to the map, then builds one hidden overlay for each
	 * available time inside a window around the current index. Returns false, after dispatching
	 * onError, if the capabilities, the layer data or the current time is missing.
	 */
	private boolean onCapabilitiesLoaded(CapabilitiesData apiCapabilities) {
		if(apiCapabilities == null) {
			Logger.e(LOG_TAG, "onCapabilitiesLoaded: caps null");
			onError.dispatch(null);
			return false;
		}

		RequestApi requestApi = getRequestApi();
		ImageData imageData = apiCapabilities.getImageData(requestApi.getLayerId());

		if(imageData == null) {
			Logger.e(LOG_TAG, "onCapabilitiesLoaded: no image data");
			onError.dispatch(null);
			return false;
		}

		if(imageData.times.getCurrent() == null) {
			Logger.e(LOG_TAG, "onCapabilitiesLoaded: current time null");
			onError.dispatch(null);
			return false;
		}

		int maxZoom = imageData.extent.maxZoom;
		int minZoom = imageData.extent.minZoom;
		Logger.v(LOG_TAG, "onCapabilitiesLoaded: setting maxZoom=%d, minZoom=%d", maxZoom, minZoom);
		myMap.setMaxZoomPreference(maxZoom);
		myMap.setMinZoomPreference(minZoom);
		// The Foreca EU and NA radar layers use 6 times on each side of the current one; every
		// other API uses 4.
		int requiredAvailableTimeCount = requestApi == RequestApi.FORECA_EU_RADAR || requestApi == RequestApi.FORECA_NA_RADAR ? 6 : 4;

		int currentPosition = imageData.times.current;
		// Example: current=10, 12 available times and 6 required give start=4 and end=min(16,
		// 11)=11, so 8 periods; with current=2, start is clamped to 0.
		int startPosition = Math.max(currentPosition - requiredAvailableTimeCount, 0);
		int endPosition = Math.min(currentPosition + requiredAvailableTimeCount, imageData.times.available.size() - 1);
		List<TimePeriod> initialAvailableTimePeriod = new ArrayList<>();

		for (int position = startPosition; position <= endPosition; position++) {
			Date date = imageData.times.getDate(position);
			Checks.checkNotNull(date, "date null for " + imageData.times.available.get(position));

			if (date == null) {
				Logger.e(LOG_TAG, "onCapabilitiesLoaded: imageData date null for %s, position=%d", date, position);
				return  false;
			}

			TimePeriod timePeriod = new TimePeriod (date.getTime());

			if(position == currentPosition)
			{
				timePeriod.myIsCurrent = true;
			}

			initialAvailableTimePeriod.add(timePeriod);
			// Every overlay starts hidden; only the current period's overlay is made visible, by
			// showOverlay() after the loop.
			addOverlay(timePeriod, false);
		}

		reloadAllTiles();
		showOverlay(myCurrentPeriod);
		// The camera listener is registered only after the overlays exist, because its zoom branch
		// removes and rebuilds them.
		myMap.setOnCameraChangeListener(this);

		return true;
	}

	/**
	 * Builds frameCount frames spaced at getAnimationTimePeriod() / (frameCount - 1), ending at
	 * myInitialPeriod. For UNITED_STATES that is 600000 ms steps from initial minus 1 hour; for
	 * other categories it is 25200000 / 6 = 4200000 ms steps from initial minus 7 hours, which,
	 * with the initial period 7 hours ahead, covers now to now+7h. The last frame lands exactly on
	 * the initial time and is marked current.
	 */
	private void onCapabilitiesLoaded()
	{
		int frameCount = getAnimationFrameCount();
		long aggregationTimePeriod = getAnimationTimePeriod();

		long frameTimeInterval = aggregationTimePeriod / (frameCount - 1);
		final long startTime = myInitialPeriod.getTime() - getAnimationTimePeriod();

		long step = 0;

		for(int i = 0; i < frameCount; i++)
		{
			long time = startTime + step;
			TimePeriod timePeriod = new TimePeriod(time);

			if(i == frameCount - 1)
			{
				timePeriod.myIsCurrent = true;
			}

			step += frameTimeInterval;
			addOverlay(timePeriod, false);
		}

		reloadAllTiles();
		showOverlay(myCurrentPeriod);
		myMap.setOnCameraChangeListener(this);

		onOverlaysReady.dispatch(null);
	}

	/**
	 * UNITED_STATES and OTHER animate over one hour; any other category animates over frame-count
	 * hours.
	 */
	private long getAnimationTimePeriod()
	{
		long period = 0;

		switch (myLocationCategory)
		{
			case UNITED_STATES:
				period = USA_ANIMATION_TIME_PERIOD;
				break;
			case OTHER:
				period = USA_ANIMATION_TIME_PERIOD;
				break;
			default:
				period = TimeUnit.HOURS.toMillis(getAnimationFrameCount());
		}

		return period;
	}

	/**
	 * onOverlaysReady is dispatched once the overlays are built and onError on capability
	 * problems; destroy() removes all receivers of both.
	 */
	public Signal onOverlaysReady = new Signal();
	public Signal onError = new Signal();

	/**
	 * Tapping a tile reloads just that tile, using the period and tile coordinates the touch
	 * listener resolved.
	 */
	@Override
	public void onMapTileClick(FullTileParams tileParams) {
		reloadTile(tileParams);
	}

	/**
	 * Reloads the tile described by tileParams
	 */
	private void reloadTile(FullTileParams tileParams)
	{
		Logger.v(LOG_TAG, "reloadTile: tileParams=%s", tileParams);

		if(myListener != null)
		{
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					myListener.onLoadingStarted();
				}
			});
		}

		// load() reports whether a new request was started; the overlay's cache is cleared only
		// then, so the map asks the provider again and gets the loading image.
		boolean loadStarted = myTileDataSource.load(tileParams, getRequestApi());

		Logger.v(LOG_TAG, "reloadTile: loadStared=%b", loadStarted);

		if(loadStarted)
		{
			resetTileOverlay(tileParams.getTimePeriod());
		}
	}

	/**
	 * Makes the overlay visible. If its data finished loading while it was hidden
	 * (onLoadedTimePeriod set needsReset), its tile cache is cleared so the map fetches the loaded
	 * tiles instead of the stale ones.
	 */
	private void showOverlay(TimePeriod period) {
		Logger.v(LOG_TAG, "showOverlay: period=%s", period);
		TileOverlayWrapper overlayWrapper = myOverlays.get(period.getTimeString());

		if(overlayWrapper == null)
		{
			Logger.v(LOG_TAG, "showOverlay: overlay NOT found!!!");
			return;
		}

		if(!overlayWrapper.isVisible())
		{
			overlayWrapper.setVisible(true);
		}

		boolean hasData = myTileDataSource.isLoaded(period);
		boolean needsReset = overlayWrapper.isNeedsReset();

		Logger.v(LOG_TAG, "showOverlay: loaded=%b, needsReset=%b", hasData, needsReset);

		if(hasData && needsReset)
		{
			resetTileOverlay(period);
		}
	}

	private void hideOverlay(TimePeriod timePeriod)
	{
		Logger.v(LOG_TAG, "hideOverlay: period=%s", timePeriod);
		TileOverlayWrapper overlay = myOverlays.get(timePeriod.getTimeString());

		if(overlay == null)
		{
			Logger.v(LOG_TAG, "hideOverlay: overlay NOT found!!!");
			return;
		}

		overlay.setVisible(false);
	}

	/**
	 * On a zoom change, playback stops, the listener gets the stop and the current position, the
	 * cache is reconfigured for the new level, and every overlay is rebuilt, since caches and
	 * request parameters are tied to one zoom. Panning at the same zoom only requests the newly
	 * visible tiles.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		int newZoom = TileUtils.roundedZoom(cameraPosition.zoom);
		boolean zoomChanged = newZoom != myZoom;

		Logger.v(LOG_TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", myZoom, newZoom, cameraPosition.zoom, zoomChanged);

		if (zoomChanged) {
			myZoom = newZoom;
			stop();

			if(myListener != null)
			{
				myListener.onPlayBackStopped();
				myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), myTimePeriods.indexOf(myCurrentPeriod));
			}

			myTileDataSource.configureTileCache(myZoom);
			myTileDataSource.cancelTileRequests();

			removeOverlays();
			showOverlays();
			showOverlay(myCurrentPeriod);
		} else {
			reloadAllTiles();
		}
	}

	/**
	 * Removes every overlay from the map and detaches every provider from its tile adapter before
	 * the maps are cleared, so providers that are already gone cannot serve data. myTimePeriods is
	 * cleared too, to stay a mirror of the overlay map.
	 */
	private void removeOverlays() {
		Logger.v(LOG_TAG, "removeOverlays");

		Iterator<Map.Entry<String, TileOverlayWrapper>> iterator = myOverlays.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, TileOverlayWrapper> overlayEntry = iterator.next();
			overlayEntry.getValue().removeItselfFromMap();
			iterator.remove();
		}
		//clear provider

		for(Map.Entry<String, RadarTileProvider> entry : myRadarTileProviders.entrySet()){
			entry.getValue().setTileAdapter(null);
		}

		myTimePeriods.clear(); // This list is mirror for myOverlays map
		myRadarTileProviders.clear();
	}

	private void reloadAllTiles() {
		Logger.v(LOG_TAG, "reloadAllTiles");
		// Passes a snapshot, so this pass is unaffected by changes to myTimePeriods made while
		// loading.
		reloadOverlayTiles(new ArrayList<>(myTimePeriods));
	}

	/**
	 * Loads tiles of the current period and, while playback is on, of the other given periods
	 */
	private void reloadOverlayTiles(List<TimePeriod> overlaysToReload)
	{
		// The current period is requested first so the visible overlay fills before the others;
		// other periods are requested only while playback is on, because only then will they be
		// shown.
		Logger.v(LOG_TAG, "reloadOverlayTiles: myPlayback=%b, period count=%d", myPlayback, overlaysToReload.size());

		if(myListener != null)
		{
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					myListener.onLoadingStarted();
				}
			});
		}

		TimePeriod currentPeriod = myCurrentPeriod;
		VisibleRegion visibleRegion = getVisibleRegion();

		// A null region means the map projection is not laid out yet, so nothing is requested;
		// onLoadingStarted has already been posted by then.
		if(visibleRegion == null)
		{
			return;
		}

		TimePeriodRequestParams params = new TimePeriodRequestParams(currentPeriod, myZoom, getRequestApi());
		myTileDataSource.load(params, visibleRegion);


		if (myPlayback) {
			for (int i = 0; i < overlaysToReload.size(); i++) {
				TimePeriod period = overlaysToReload.get(i);

				if (!currentPeriod.equals(period)) {
					TimePeriodRequestParams timePeriodParams = new TimePeriodRequestParams(period, myZoom, getRequestApi());
					myTileDataSource.load(timePeriodParams, visibleRegion);
				}
			}
		}
	}

	/**
	 * Disposes the data source, returns to the initial period and clears each overlay's tile cache
	 * before the overlay map and period list are emptied.
	 */
	private void clearTileCache() {
		Logger.v(LOG_TAG, "clearTileCache");
		myTileDataSource.dispose();

		hideOverlay(myCurrentPeriod);
		setCurrentPeriod(myInitialPeriod);

		for (TimePeriod period : myTimePeriods) {
			resetTileOverlay(period);
		}

		myOverlays.clear();
		myTimePeriods.clear();
	}

	private void scheduleTimePeriodSwitch()
	{
		// Each animation frame stays on screen for 1000 ms.
		myHandler.postDelayed(mySwitchAnimationPeriodRunnable, 1000);
	}

	/**
	 * Walks forward with wrap-around to the next period whose data is loaded. Example with 7
	 * periods, current=2 and only 2 and 5 loaded: 3 and 4 are skipped and 5 is returned. If no
	 * other period is loaded, the walk comes back round to the current index and returns it, so
	 * the frame stays put.
	 */
	private int getNextPeriodIndex()
	{
		int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
		int indexToShow = currentIndex + 1;

		if(indexToShow > myTimePeriods.size() - 1)
		{
			indexToShow = 0;
		}

		while (!myTileDataSource.isLoaded(myTimePeriods.get(indexToShow)))
		{
			if(indexToShow == currentIndex)
			{
				indexToShow = currentIndex;
				break;
			}

			if(indexToShow >= myTimePeriods.size() - 1)
			{
				indexToShow = 0;
			}
			else {
				indexToShow++;
			}
		}

		return indexToShow;
	}

	/**
	 * Method frees all resources, stops requests and cleans map
	 */
	public void destroy() {
		// Stopping first removes the pending frame switch, so it cannot run against overlays that
		// are being torn down.
		stop();
		myTileDataSource.cancelTileRequests();
		clearTileCache();
		removeOverlays();
		myRadarTileProviders.clear();

		myMap.setOnCameraChangeListener(null);
		myMap.clear();

		onError.removeAll();
		onOverlaysReady.removeAll();
	}

	/**
	 * If all four corners equal (0,0), the projection is treated as not yet valid and null is
	 * returned, so callers skip loading.
	 */
	@Nullable
	private VisibleRegion getVisibleRegion() {
		Projection projection = myMap.getProjection();
		VisibleRegion visibleRegion = projection.getVisibleRegion();
		LatLng defaultLatLng = new LatLng(0, 0);
		VisibleRegion actualVisibleRegion;
		boolean hasIncorrectBounds = visibleRegion.farLeft.equals(defaultLatLng)
				&& visibleRegion.nearLeft.equals(defaultLatLng)
				&& visibleRegion.nearRight.equals(defaultLatLng)
				&& visibleRegion.farRight.equals(defaultLatLng);

		if(!hasIncorrectBounds)
		{
			actualVisibleRegion = visibleRegion;
		}
		else
		{
			actualVisibleRegion = null;
		}

		return actualVisibleRegion;
	}

	/**
	 * A repeated call is ignored. Setting myPlayback before reloadAllTiles() makes that reload
	 * request every period, not just the current one, and then the frame timer starts.
	 */
	public void play() {
		Logger.v(LOG_TAG, "play");

		if (myPlayback) {
			return;
		}

		myPlayback = true;

		if(myListener != null)
		{
			myListener.onOnPlaybackPreparingStarted();
		}

		reloadAllTiles();
		startPlayBack(myCurrentPeriod);
	}

	/**
	 * Clearing the flags as well as removing callbacks makes a switch that is already running
	 * return early and stop rescheduling itself.
	 */
	public void stop() {
		Logger.v(LOG_TAG, "stop");
		myPlayback = false;
		myPlaying = false;
		myHandler.removeCallbacks(mySwitchAnimationPeriodRunnable);
	}

	@Override
	public void onLoadingProgress(final int value)
	{
		// Progress is forwarded only during playback, where it reports preparing the animation
		// frames.
		if(myPlayback && myListener != null)
		{
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					myListener.onOnPlaybackPreparingProgress(value);
				}
			});
		}
	}

	@Override
	public void onLoadingFinished() {
		Logger.v(LOG_TAG, "onLoadingFinished: myPlayback=%b, myPlaying=%b", myPlayback, myPlaying);

		if(myListener != null) {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					myListener.onLoadingFinished();
				}
			});
		}
	}

	/**
	 * The handling is posted to the Handler so overlay and playback state change only there.
	 * Without playback, a period that is not current is only marked needsReset and refreshed when
	 * shown later, while the current period is shown and reset now. During playback the overlay is
	 * reset, and the frame timer starts if it is not running yet.
	 */
	@Override
	public void onLoadedTimePeriod(final TimePeriodRequestParams params) {
		final TimePeriod period = params.getTimePeriod();
		Logger.v(LOG_TAG, "onLoadedForTimePeriod: params=%s", params);

		myHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.v(LOG_TAG, "onLoadedForTimePeriod: myPlayback=%b, myPlaying=%b", myPlayback, myPlaying);

				if (!myPlayback) {
					if (myCurrentPeriod == null) {
						Logger.v(LOG_TAG, "onLoadedForTimePeriod: current period NOT set!!!");
						return;
					}

					if(!myCurrentPeriod.equals(period))
					{
						Logger.v(LOG_TAG, "onLoadedForTimePeriod: NOT current period.");
						TileOverlayWrapper overlay = myOverlays.get(period.getTimeString());

						if(overlay != null)
						{
							overlay.setNeedsReset(true);
						}

						return;
					}

					showOverlay(period);
					resetTileOverlay(period);
				}
				else
				{
					resetTileOverlay(period);

					if (!myPlaying) {
						startPlayBack(period);
					}
				}
			}
		});
	}

	/**
	 * Clearing the wrapper's tile cache makes the map request this overlay's tiles from the
	 * provider again; the needsReset mark is dropped because that refresh has just happened.
	 */
	private void resetTileOverlay(TimePeriod period) {
		Logger.v(LOG_TAG, "resetTileOverlay: period=%s", period);
		TileOverlayWrapper overlay = myOverlays.get(period.getTimeString());

		if(overlay == null)
		{
			Logger.v(LOG_TAG, "resetTileOverlay: overlay NOT found!");
			return;
		}

		overlay.clearTileCache();
		overlay.setNeedsReset(false);
	}

	/**
	 * Schedules the first switch one second out and sets myPlaying, so later load callbacks do not
	 * start the timer twice; the listener then gets the start and the current position.
	 */
	private void startPlayBack(TimePeriod timePeriod)
	{
		scheduleTimePeriodSwitch();
		myPlaying = true;
		myListener.onPlayBackStarted();
		int currentPeriodIndex = myTimePeriods.indexOf(timePeriod);
		myListener.onPlaybackTimeChange(timePeriod, myTimePeriods.size(), currentPeriodIndex);
	}

	/**
	 * Returns the internal list itself, so callers see it change whenever the overlays are
	 * rebuilt.
	 */
	public List<TimePeriod> getTimePeriods() {
		return myTimePeriods;
	}

	public int getTileCount() {
		return myTileDataSource.getTileCount();
	}

	/**
	 * UNITED_STATES uses NWS radar when myRadarApi is NWS_API and Foreca NA radar otherwise;
	 * EUROPE uses Foreca EU radar; OTHER and every other category use the Foreca precipitation
	 * forecast.
	 */
	public RequestApi getRequestApi()
	{
		RequestApi requestApi;

		switch (myLocationCategory)
		{
			case UNITED_STATES:
				if(myRadarApi == RequestApi.NWS_API)
				{
					requestApi = RequestApi.NWS_RADAR;
				}
				else
				{
					requestApi = RequestApi.FORECA_NA_RADAR;
				}
				break;
			case OTHER:
				requestApi = RequestApi.FORECA_PRECIP_FORECAST;
				break;
			case EUROPE:
				requestApi = RequestApi.FORECA_EU_RADAR;
				break;
			default:
				requestApi = RequestApi.FORECA_PRECIP_FORECAST;
		}

		return requestApi;
	}

	private int getAnimationFrameCount()
	{
		return ANIMATION_FRAME_COUNT;
	}

	/**
	 * Each run hides the shown overlay, shows the next loaded period, reports the new position and
	 * reschedules itself, so the chain keeps going until stop() removes it or myPlayback turns
	 * false.
	 */
	private class SwitchCurrentAnimationTimePeriodRunnable implements Runnable
	{
		@Override
		public void run() {
			if(!myPlayback)
			{
				Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: myPlaying: playback stopped");
				return;
			}

			int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
			int indexToShow = getNextPeriodIndex();

			Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow);

			hideOverlay(myCurrentPeriod);
			setCurrentPeriod(myTimePeriods.get(indexToShow));
			showOverlay(myCurrentPeriod);

			if(myListener != null)
			{
				myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), indexToShow);
			}

			scheduleTimePeriodSwitch();
		}
	}
}
