/*
 * Wraps a MotionEvent as a TouchSource. Each per-pointer query goes to the event with the same
 * pointer index, and the masked action is reduced to Start, Move or End.
 */
package com.jalvibex.library.events.touch;

import android.view.MotionEvent;

class MotionEventSource implements TouchSource {
    /**
     * Held as given, not copied; a caller that keeps a source after dispatch passes a
     * MotionEvent.obtain copy.
     */
    private final MotionEvent event;

    public MotionEventSource(MotionEvent event) {
        this.event = event;
    }

    @Override
    public TouchAction getAction() {
        // Down and pointer-down both start a pointer, while up, pointer-up and cancel all end one,
        // so a cancelled gesture is recorded as an ordinary End. Any other masked action, such as
        // a hover, returns null.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return TouchAction.Start;
            case MotionEvent.ACTION_MOVE:
                return TouchAction.Move;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                return TouchAction.End;
        }
        return null;
    }

    @Override
    public int getToolType(int pointerIndex) {
        return event.getToolType(pointerIndex);
    }

    @Override
    public int getActionIndex() {
        return event.getActionIndex();
    }

    @Override
    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    @Override
    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }

    @Override
    public float getPressure(int pointerIndex) {
        return event.getPressure(pointerIndex);
    }

    @Override
    public float getToolMajor(int pointerIndex) {
        return event.getToolMajor(pointerIndex);
    }

    @Override
    public float getToolMinor(int pointerIndex) {
        return event.getToolMinor(pointerIndex);
    }

    @Override
    public int getPointerCount() {
        return event.getPointerCount();
    }

    @Override
    public int getPointerId(int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }
}
