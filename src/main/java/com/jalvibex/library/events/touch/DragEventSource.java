/*
 * Adapts one DragEvent to the TouchSource interface so drags go through the same recorder as
 * touches. It always reports a single pointer with id 0 and index 0, with zero pressure and size.
 * Its tool type comes from the touch that was cancelled just before the drag.
 */
package com.jalvibex.library.events.touch;

import android.view.DragEvent;
import android.view.MotionEvent;

class DragEventSource implements TouchSource {
    private final TouchAction actionType;
    private final float posX;
    private final float posY;
    private final int toolType;

    public DragEventSource(DragEvent event, TouchSource previousEvent) {
        posX = event.getX();
        posY = event.getY();
        // Started, location and drop map to Start, Move and End. Entered, exited and ended become
        // Unknown, which record() has no case for, so they produce no event.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                actionType = TouchAction.Start;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                actionType = TouchAction.Move;
                break;
            case DragEvent.ACTION_DROP:
                actionType = TouchAction.End;
                break;
            default:
                actionType = TouchAction.Unknown;
                break;
        }
        if (previousEvent != null) {
            // The previous event is the kept copy of a cancelled touch, so the drag reports the
            // tool type of the pointer that began it.
            toolType = previousEvent.getToolType(0);
        } else {
            toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        }
    }

    @Override
    public int getToolType(int pointerIndex) {
        return toolType;
    }

    @Override
    public float getX(int pointerIndex) {
        return posX;
    }

    @Override
    public float getY(int pointerIndex) {
        return posY;
    }

    @Override
    public TouchAction getAction() {
        return actionType;
    }

    @Override
    public float getPressure(int pointerIndex) {
        return 0f;
    }

    @Override
    public int getActionIndex() {
        return 0;
    }

    @Override
    public float getToolMajor(int pointerIndex) {
        return 0f;
    }

    @Override
    public int getPointerCount() {
        return 1;
    }

    @Override
    public float getToolMinor(int pointerIndex) {
        return 0f;
    }

    @Override
    public int getPointerId(int pointerIndex) {
        return 0;
    }
}
