/*
 * Callbacks for loading, for playback start and stop, for the current frame's period with its
 * index among periodCount, and for progress while playback is being prepared.
 */
package yo.lib.radar.tile;

/**
 * What TileOverlayController reports to the screen about loading and playback.
 */
public interface TileOverlayControllerListener {
    void onPlayBackStopped();

    void onPlayBackStarted();

    void onPlaybackTimeChange(TimePeriod period, int periodCount, int periodIndex);

    void onLoadingFinished();

    void onLoadingStarted();

    void onOnPlaybackPreparingStarted();

    void onOnPlaybackPreparingProgress(int finishedTasks);
}
