/*
 * Stacks a row of equal-width axis labels above a seek bar and forwards the bar's events to one
 * optional listener. After every progress change, and after new labels are set, the bar's content
 * description becomes the sub-label for the current step, or is cleared when the list has no entry
 * for it. TimeSeekBar adds a way to find the thumb's screen x for any progress.
 */
package yo.lib.radar.tile.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yo.lib.radar.utils.LayoutUtils;

/**
 * A seek bar with one step a period, the axis labels above it and a label for each step, which
 * describes the thumb's position.
 */
public class TimeLineSeekBar extends LinearLayout {
    public interface TimeProgressChangeListener {
        void onStartTackingTouch(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    /**
     * Knows where on the screen the thumb stands for a progress value.
     */
    public static class TimeSeekBar extends SeekBar {
        public TimeSeekBar(Context context) {
            super(context);
        }

        /**
         * The thumb's centre for that progress, in screen pixels; mirrored in a right-to-left
         * layout, where progress grows leftward.
         */
        public int getProgressPositionOnScreen(int progress) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // Track width times progress over max, multiplied first to keep integer precision; max
            // is floored at 1 so that a zero max cannot divide by zero.
            int offset = (getWidth() - getPaddingLeft() - getPaddingRight()) * progress / Math.max(1, getMax());
            // With width 220, padding 10 on each side, max 10 and progress 2, the offset is 40, so
            // x is the view's left plus 50, or plus 170 in a right-to-left layout.
            return location[0] + (LayoutUtils.isRtl(this) ? getWidth() - getPaddingRight() - offset : getPaddingLeft() + offset);
        }
    }

    private final LinearLayout myLabels;
    private final TimeSeekBar mySeekBar;
    /**
     * Empty until setLabels is called, so the description starts cleared.
     */
    private List<String> mySubLabels = new ArrayList<>();
    private TimeProgressChangeListener myListener;

    public TimeLineSeekBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        myLabels = new LinearLayout(context);
        addView(myLabels);
        mySeekBar = new TimeSeekBar(context);
        addView(mySeekBar);
        mySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for changes made in code, such as setProgress, so the description
                // follows the thumb.
                updateDescription();
                if (myListener != null) {
                    myListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (myListener != null) {
                    myListener.onStartTackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (myListener != null) {
                    myListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public TimeSeekBar getSeekBar() {
        return mySeekBar;
    }

    public void setMax(int max) {
        mySeekBar.setMax(max);
    }

    public void setProgress(int progress) {
        // The SeekBar clamps values that are out of range to 0..max.
        mySeekBar.setProgress(progress);
    }

    /**
     * @param labels axis labels, spread evenly above the bar
     * @param subLabels one label a step
     */
    public void setLabels(List<String> labels, List<String> subLabels) {
        myLabels.removeAllViews();
        for (String label : labels) {
            TextView view = new TextView(getContext());
            view.setText(label);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 shares the row equally among the labels.
            myLabels.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        mySubLabels = subLabels;
        updateDescription();
    }

    public void setProgressChangeListener(TimeProgressChangeListener listener) {
        myListener = listener;
    }

    private void updateDescription() {
        int progress = mySeekBar.getProgress();
        // A progress past the end, e.g. 5 with three sub-labels, clears the description.
        mySeekBar.setContentDescription(progress < mySubLabels.size() ? mySubLabels.get(progress) : null);
    }
}
