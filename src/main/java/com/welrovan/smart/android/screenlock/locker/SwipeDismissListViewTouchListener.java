/*
 * Lets a ListView row be dragged sideways and dismissed when it is released past a third of its
 * width. On down, the row under the finger is picked only if the callbacks allow both the touch
 * and the dismissal. On move, the gesture becomes a swipe once horizontal travel passes the touch
 * slop and exceeds vertical travel; from then on the events are claimed and the row follows the
 * finger. On up or cancel the row snaps back and any dismissal is reported. setViewPager is
 * optional; when it is set, the pager is also kept from intercepting a swipe.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

/**
 * Swiping a ListView row sideways by a third of its width dismisses it. While a row is being
 * swiped the pager is kept from taking the gesture.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    public interface DismissCallbacks {
        /**
         * Returning true makes a new gesture be ignored completely.
         */
        boolean skipTouch();

        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    /**
     * May stay null, in which case only the list is asked not to intercept.
     */
    private ViewPager mViewPager;
    private float mDownX, mDownY;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private boolean mSwiping;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownView = null;
                mSwiping = false;
                // State is reset before skipTouch is called, so a skipped gesture can't reuse a
                // row from the previous one.
                if (mCallbacks.skipTouch()) return false;
                Rect rect = new Rect();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    // Hit rects are in the list's coordinates, the same as the event's.
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        int position = mListView.getPositionForView(child);
                        if (mCallbacks.canDismiss(position)) {
                            mDownView = child;
                            mDownPosition = position;
                            mDownX = event.getX();
                            mDownY = event.getY();
                        }
                        // The search stops at the first row hit, whether or not that row can be
                        // dismissed.
                        break;
                    }
                }
                // Down is never consumed, so taps and scrolling still reach the list.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null) return false;
                float dx = event.getX() - mDownX;
                // With a slop of 8, dx 20 and dy 5 starts a swipe, while dx 20 and dy 25 stays a
                // scroll.
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    mSwiping = true;
                    if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(true);
                    // Both the pager and the list are told to leave the rest of the gesture to
                    // this listener.
                    mListView.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    mDownView.setTranslationX(dx);
                    // While swiping, each move is consumed so the list doesn't scroll.
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDownView == null) return false;
                // For a 600-pixel row, a release 250 pixels away dismisses because 250 > 200. A
                // cancel never dismisses.
                boolean dismiss = mSwiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - mDownX) > mDownView.getWidth() / 3f;
                mDownView.setTranslationX(0);
                mDownView = null;
                boolean swiped = mSwiping;
                mSwiping = false;
                // The position is the one recorded on down, passed as a one-element array.
                if (dismiss) mCallbacks.onDismiss(mListView, new int[]{mDownPosition});
                // The up event is consumed only after a swipe, so a plain tap still clicks the
                // row.
                return swiped;
            }
        }
        return false;
    }
}
