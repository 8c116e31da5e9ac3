/*
 * Common read-only view of one input event, so TouchRecorder can handle MotionEvents and
 * DragEvents alike. Pointer arguments are indexes into the event, not pointer ids.
 */
package com.jalvibex.library.events.touch;

interface TouchSource {
    public enum TouchAction {
        Unknown,
        Start,
        Move,
        End,
    }

    TouchAction getAction();

    int getToolType(int pointerIndex);

    int getActionIndex();

    float getX(int pointerIndex);

    float getY(int pointerIndex);

    float getPressure(int pointerIndex);

    float getToolMajor(int pointerIndex);

    float getToolMinor(int pointerIndex);

    int getPointerCount();

    int getPointerId(int pointerIndex);
}
