/*
 * Passes every touch on the view to a GestureDetector and turns what it finds into the three
 * hooks. onDown returns true so that the detector keeps getting the rest of the gesture; otherwise
 * neither taps nor flings would be reported. A fling counts only when it moves more sideways than
 * up or down and passes both thresholds.
 */
package quadavex.parsicalendar;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches on a view into swipes and taps. A horizontal fling calls onSwipeLeft or
 * onSwipeRight and a tap calls onClick; each does nothing unless overridden.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Pixels the finger must travel sideways.
     */
    private static final int SWIPE_DISTANCE = 100;
    /**
     * Pixels per second of horizontal speed.
     */
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context, View view) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without the starting event there is no distance to measure, so the fling is left
                // unconsumed.
                if (e1 == null) return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A drag of 150 px right and 40 px down at 500 px/s is a right swipe; 80 px right
                // is too short and is ignored.
                if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) < SWIPE_DISTANCE
                        || Math.abs(velocityX) < SWIPE_VELOCITY) {
                    return false;
                }
                if (diffX > 0) onSwipeRight();
                else onSwipeLeft();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onClick() {
    }
}
