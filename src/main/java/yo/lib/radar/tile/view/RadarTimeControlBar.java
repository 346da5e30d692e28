/*
 * Lays out a button and a TimeLineSeekBar side by side, with the bar taking the rest of the width;
 * the button's label and colour follow the action state, and a press reports the state the button
 * was in when pressed.
 */
package yo.lib.radar.tile.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import rs.lib.q.Texts;

/**
 * The play/stop button and the time line. In action state 0 the button plays (sends action 0),
 * in state 1 it stops (sends action 1); a press switches to the other state.
 */
public class RadarTimeControlBar extends LinearLayout {
    private final Button myButton;
    private final TimeLineSeekBar mySeekBar;
    private RadarControlActionListener myListener;
    private int myActionState;

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xCC424242);
        myButton = new Button(context);
        myButton.setTextColor(Color.WHITE);
        myButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old state is sent after the flip: pressing while the button shows Play
                // switches it to Stop and sends 0.
                int action = myActionState;
                setActionState(1 - action);
                if (myListener != null) {
                    myListener.onControlAction(action);
                }
            }
        });
        addView(myButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mySeekBar = new TimeLineSeekBar(context);
        addView(mySeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Runs after the button exists, so the bar starts in the play state.
        setActionState(0);
    }

    public TimeLineSeekBar getSeekBar() {
        return mySeekBar;
    }

    /**
     * Callers use this to keep the button in step with playback; it never notifies the listener.
     */
    public void setActionState(int state) {
        myActionState = state;
        myButton.setText(Texts.get(state == 0 ? "Play" : "Stop"));
        myButton.setBackgroundColor(state == 0 ? 0xFF2E7D32 : 0xFFC62828);
    }

    public void setControlActionListener(RadarControlActionListener listener) {
        myListener = listener;
    }
}
