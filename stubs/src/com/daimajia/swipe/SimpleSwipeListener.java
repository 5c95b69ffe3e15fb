// Stand-in for SimpleSwipeListener of the AndroidSwipeLayout library (com.daimajia.swipe, not
// served here): a SwipeListener whose callbacks do nothing; override the ones wanted.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }
}
