/*
 * A touch point at a time: pointer id, phase as text, position in whole pixels, pressure, contact
 * radii and the tool that made it.
 */
package com.jalvibex.library.serverapi.data.event;

import android.view.MotionEvent;

public class TouchEvent extends Event {
    private static final long serialVersionUID = 1L;

    public enum Type { Begin, Move, End }

    public String id;
    public String type;
    public int x;
    public int y;
    public float force;
    public float majorRadius;
    public float minorRadius;
    /** 0 unknown, 1 finger, 2 stylus, 3 mouse, 4 eraser (the platform's tool types). */
    public int tool;

    public TouchEvent(long timestamp) {
        super(timestamp);
    }

    public void setTool(int toolType) {
        tool = getTool(toolType);
    }

    /**
     * Keeps only the four known tool types and maps anything else to TOOL_TYPE_UNKNOWN (0).
     * Example: TOOL_TYPE_STYLUS (2) stays 2, while an unlisted value such as 7 becomes 0.
     */
    public static int getTool(int toolType) {
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_FINGER:
            case MotionEvent.TOOL_TYPE_STYLUS:
            case MotionEvent.TOOL_TYPE_MOUSE:
            case MotionEvent.TOOL_TYPE_ERASER:
                return toolType;
            default:
                return MotionEvent.TOOL_TYPE_UNKNOWN;
        }
    }
}
