/*
 * Turns Android touch and drag input into Begin, Move and End TouchEvents with persistent numeric
 * ids. Activity windows get an overlay in onActivityStarted. Windows that appear later are found
 * by a 100 ms main-thread poll set up in start(), which reads the window manager's views through
 * WindowReflection and passes the newest one to attachToWindow. The overlay, the dialog group
 * listener and the popup interceptor each feed their own TouchRecorder, which converts coordinates
 * and tracks active pointers. The enabled flag gates recording, and window counts kept between
 * polls drive dialog-close and focus tracking.
 */
package com.jalvibex.library.events.touch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.RecordingComponent;
import com.jalvibex.library.events.storage.EventRecorder;
import com.jalvibex.library.events.touch.TouchSource.TouchAction;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.util.Throwables;
import com.jalvibex.library.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Records touch and drag events.
 * <p>
 * An invisible overlay view is added on top of every started activity window.
 * While recording, the window manager's views are polled; for every newly added
 * application window an overlay with a touch listener is attached, and popup
 * windows get a touch interceptor instead.
 * <p>
 * The overlay records the events and dispatches them further to the other
 * children of its parent, or to the resumed activity if none of them handled it.
 */
public class TouchOverlay extends ActivityEventListener implements RecordingComponent {

    /**
     * Receives true when a pointer begins and, after each End, whether any pointer of that
     * recorder is still down.
     */
    public interface TouchPresenceListener {
        void onTouchPresenceChanged(boolean hasTouches);
    }

    /**
     * Added as the last child of a window root, so it is hit first. It records each event and then
     * hands the event on to its siblings itself.
     */
    private class InvisibleOverlayView extends FrameLayout {
        /**
         * One recorder per overlay, so its active pointers and its screen offset belong to this
         * window.
         */
        private final TouchRecorder recorder;
        private final TouchState state;
        private final boolean interceptsTouch;

        private final int[] location;

        // last cancelled touch, used to take the tool type for a following drag
        private TouchSource pendingTouch;

        /**
         * True only while this overlay re-dispatches a drag through its parent, which would
         * otherwise hand the same event back to it.
         */
        private boolean dispatchingDrag;

        public InvisibleOverlayView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            interceptsTouch = false;
            state = new TouchState();
            location = new int[2];
            dispatchingDrag = false;
            pendingTouch = null;

            // The recorder registers a layout listener on this view, so its cached screen offset
            // is read again after each layout change.
            recorder = new TouchRecorder(this);
        }

        public InvisibleOverlayView(Context context) {
            this(context, null);
        }

        public InvisibleOverlayView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        @Override
        public boolean dispatchDragEvent(DragEvent event) {
            int action = event.getAction();
            // The parent calls back into this overlay during the re-dispatch below. Returning
            // false there lets the event reach the real drop targets.
            if (dispatchingDrag) {
                // prevent drag from being trapped by overlay while dispatching it
                return false;
            }
            ViewParent parent = getParent();
            // Without a parent group there is nowhere to forward the drag, so all state is dropped
            // and the drag is refused.
            if (!(parent instanceof ViewGroup)) {
                state.clearAll();
                return false;
            }
            // While stopped, the overlay behaves like a plain FrameLayout.
            if (!enabled) {
                return super.dispatchDragEvent(event);
            }

            ViewGroup group = (ViewGroup) parent;

            // update state and record event
            boolean handled = false;
            // Each drag event starts a fresh gesture state anchored at the drag position.
            state.reset();
            state.downX = event.getX();
            state.downY = event.getY();

            try {
                // The drag is recorded with a null view, so the screen offset last captured from a
                // touch on this overlay is reused. Returning true for ACTION_DRAG_STARTED keeps
                // this overlay receiving the later drag events.
                recorder.record(new DragEventSource(event, pendingTouch), null);
                handled = true;
            } catch (Exception | OutOfMemoryError ex) {
                Logger.error(logTag, "Failed to register drag event.", ex);
                // If recording fails, the overlay falls back to its own default drag handling.
                handled = super.dispatchDragEvent(event);
            }

            // Only location and drop carry a point that a sibling can act on, so only these two
            // are forwarded, and the parent's result replaces the value set above.
            if (action == DragEvent.ACTION_DRAG_LOCATION || action == DragEvent.ACTION_DROP) {
                dispatchingDrag = true;

                // temporary prevent trap from being called on overlay
                int right = getRight();
                // Collapsing the overlay to zero width keeps the parent's hit test from choosing
                // it. The old right edge is restored straight after.
                setRight(getLeft());
                handled = group.dispatchDragEvent(event);
                setRight(right);
                dispatchingDrag = false;
            }

            // A finished drag ends the gesture, so tracked views are forgotten as well.
            if (action == DragEvent.ACTION_DRAG_ENDED) {
                state.clearAll();
            }

            return handled;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // When disabled, the method reaches the final return false, so the parent passes the
            // touch to its other children as if the overlay were absent.
            if (enabled) {
                try {
                    // Recording with this view as the container ties coordinates to this overlay's
                    // position on screen.
                    recorder.record(new MotionEventSource(ev), this);
                } catch (Exception | OutOfMemoryError ex) {
                    Logger.error(logTag, "Failed to register touch event.", ex);
                    // Returning false lets the parent offer the touch to its other children
                    // directly.
                    return false;
                }

                // keep a cancelled event to send it together with a following drag
                if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // MotionEvent.obtain makes a copy that stays valid after this dispatch
                    // returns. Any other action clears the copy, so a cancel is carried over only
                    // when the drag follows it directly.
                    pendingTouch = new MotionEventSource(MotionEvent.obtain(ev));
                } else {
                    pendingTouch = null;
                }

                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    boolean handled = false;
                    ViewGroup group = (ViewGroup) parent;
                    if (group instanceof FrameLayout) {
                        // views added later lie on top, so we touch views in reversed order
                        for (int index = group.getChildCount() - 1; index >= 0; index--) {
                            View child = group.getChildAt(index);
                            handled = dispatchToChild(child, ev);
                            if (handled) {
                                break;
                            }
                        }
                    } else {
                        // Other layouts are tried in child order, and the first child that
                        // consumes the event ends the loop.
                        for (int index = 0; index < group.getChildCount(); index++) {
                            View child = group.getChildAt(index);
                            handled = dispatchToChild(child, ev);
                            if (handled) {
                                break;
                            }
                        }
                    }

                    // No sibling consumed the event, so the resumed activity's onTouchEvent gets a
                    // chance; its result is ignored.
                    if (!handled) {
                        Activity activity = getResumedActivity();
                        if (activity != null) {
                            activity.onTouchEvent(ev);
                        }
                    }
                    // Returning true keeps this overlay the target for the rest of the gesture,
                    // even when nothing handled the event.
                    return true;
                }
                return false;
            }

            return false;
        }

        private boolean dispatchToChild(View child, MotionEvent ev) {
            // Skips the overlay itself, which would otherwise re-enter this method with the same
            // event.
            if (child == this) {
                return false;
            }
            return child.dispatchTouchEvent(ev);
        }
    }

    /**
     * Set on dialog window roots. It records only the initial ACTION_DOWN, fakes the matching End,
     * and never consumes the event.
     */
    private class GroupTouchListener implements View.OnTouchListener {
        private TouchRecorder recorder;

        GroupTouchListener(View view) {
            this.recorder = new TouchRecorder(view);
        }

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            try {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // record the event, but do not consume it,
                    // then record a matching UP event a bit later
                    recorder.record(new MotionEventSource(event), view);
                    final MotionEvent copy = MotionEvent.obtain(event);
                    // Turns the copy into an ACTION_UP for the same pointer index. With index 0
                    // this is 0 << 8 | ACTION_UP, a plain ACTION_UP, and the recorder then closes
                    // the touch found through the copy's pointer id.
                    copy.setAction((event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_UP);
                    // The End is recorded about 100 ms later on the view's UI thread, whatever the
                    // pointer has done in the meantime.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                recorder.record(new MotionEventSource(copy), view);
                            } catch (Exception | OutOfMemoryError ex) {
                                Logger.error(logTag, "Failed to register touch event.", ex);
                            }
                        }
                    }, 100);
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(logTag, "Failed to register touch event.", e);
            }
            // Returning false leaves the event to the view's own handling.
            return false;
        }
    }

    /**
     * Installed as a PopupWindow touch interceptor. It records every event of the popup and always
     * returns false, so the popup still processes them itself.
     */
    private class PopupTouchListener implements View.OnTouchListener {
        private final TouchRecorder recorder;

        PopupTouchListener(View view) {
            this.recorder = new TouchRecorder(view);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                recorder.record(new MotionEventSource(event), view);
                return false;
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(logTag, "Failed to register touch event.", e);
            }
            return false;
        }
    }

    /**
     * Turns TouchSource events into TouchEvents for one container view. activeTouches maps each
     * live pointer id to the last event written for it, either its Begin or its latest Move; that
     * entry supplies the shared id and the duplicate check. screenOffset holds the container's
     * screen position until its layout changes.
     */
    private class TouchRecorder {
        private final int[] screenOffset;
        private final SparseArray<TouchEvent> activeTouches;
        private final View.OnLayoutChangeListener layoutListener;
        private boolean locationCaptured;

        TouchRecorder(View container) {
            screenOffset = new int[2];
            activeTouches = new SparseArray<>();
            layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Makes the next record() read the screen position again.
                    locationCaptured = false;
                }
            };

            // clear flag if container layout has been changed
            container.removeOnLayoutChangeListener(layoutListener);
            container.addOnLayoutChangeListener(layoutListener);
        }

        void record(TouchSource event, View view) {
            if (!enabled) {
                // do not record events while recording is stopped
                return;
            }
            EventRecorder rec = LibraryContext.getInstance().getEventRecorder();
            // A null view keeps the offset captured earlier, or 0,0 if none has been captured yet.
            captureLocation(view);

            TouchAction action = event.getAction();
            float pixelRatio = LibraryContext.getInstance().getDeviceInfoProvider().getPixelRatio(LibraryContext.getInstance().getContext());
            boolean skipTouches = LibraryContext.getInstance().shouldSkipTouches();

            // While touches are skipped no new pointer begins, but pointers that already began
            // still get their Moves and their End.
            if (action == TouchAction.Start && skipTouches) {
                return;
            }

            // Unknown, produced by unmapped drag actions, matches no case and records nothing.
            switch (action) {
                case Start:
                    recordDown(event, pixelRatio, rec);
                    break;

                case End: {
                    int pointerIndex = event.getActionIndex();
                    int pointerId = event.getPointerId(pointerIndex);
                    TouchEvent last = activeTouches.get(pointerId);
                    // An End for a pointer whose Begin was never recorded is dropped, for example
                    // a pointer that started while touches were skipped.
                    if (last == null) {
                        return;
                    }
                    // remove this id when touch finished
                    activeTouches.remove(pointerId);
                    if (presenceListener != null) {
                        // Reports false once the last tracked pointer of this recorder lifts.
                        presenceListener.onTouchPresenceChanged(activeTouches.size() > 0);
                    }

                    // create a new event with type = End and the same id as parent Touch event
                    TouchEvent ev = new TouchEvent(System.currentTimeMillis());
                    ev.type = TouchEvent.Type.End.toString();
                    ev.id = last.id;
                    ev.x = toScreenX(event.getX(pointerIndex), pixelRatio);
                    ev.y = toScreenY(event.getY(pointerIndex), pixelRatio);

                    fillEvent(event, pointerIndex, ev);
                    rec.addTouchEvent(ev);
                }
                break;
                case Move: {
                    int count = event.getPointerCount();
                    // A Move carries every pointer, not just the one at the action index, so each
                    // pointer is checked on its own.
                    for (int index = 0; index < count; ++index) {
                        int pointerId = event.getPointerId(index);
                        TouchEvent last = activeTouches.get(pointerId);
                        // A Move for an unknown pointer creates a Begin first so the Move has an
                        // id. That Begin uses this pointer's index.
                        if (last == null) {
                            if (skipTouches) {
                                continue;
                            }
                            // no ACTION_DOWN was recorded for this pointer, so record it now
                            Logger.d(logTag, StringUtils.formatWithDefaultLocale("Didn't find ACTION_DOWN event for ACTION_MOVE event with index = {0}, id = {1}", index, pointerId));
                            recordDown(event, index, pixelRatio, rec);
                            last = activeTouches.get(pointerId);
                        }

                        // Pressure is read at the current pointer, like its position and size.
                        float force = event.getPressure(index);
                        int x = toScreenX(event.getX(index), pixelRatio);
                        int y = toScreenY(event.getY(index), pixelRatio);
                        float majorRadius = event.getToolMajor(index);
                        float minorRadius = event.getToolMinor(index);
                        int toolType = TouchEvent.getTool(event.getToolType(index));

                        // do not register the same coordinates for the same touch several times
                        if (last.x != x ||
                                last.y != y ||
                                last.tool != toolType ||
                                Math.abs(last.force - force) >= 0.001f ||
                                Math.abs(last.majorRadius - majorRadius) >= 0.001f ||
                                Math.abs(last.minorRadius - minorRadius) >= 0.001f) {

                            // A Move is written when the position or tool changed, or when
                            // pressure or either radius moved by at least 0.001. For example, with
                            // x and y unchanged, force 0.5 then 0.5004 differs by 0.0004 and is
                            // skipped.
                            TouchEvent ev = new TouchEvent(System.currentTimeMillis());
                            ev.type = TouchEvent.Type.Move.toString();
                            ev.id = last.id;
                            ev.x = x;
                            ev.y = y;
                            // Unlike fillEvent, a Move stores the pressure without the 1.0 cap.
                            ev.force = force;
                            ev.tool = toolType;
                            ev.majorRadius = majorRadius;
                            ev.minorRadius = minorRadius;
                            rec.addTouchEvent(ev);

                            // The written Move becomes the baseline for the next comparison, so
                            // drift is measured from the last written Move, not from each skipped
                            // one.
                            activeTouches.put(pointerId, ev);
                        }
                    }
                }
                break;
            }
        }

        /**
         * A Start begins the pointer named by the action index, such as the new pointer of a
         * pointer-down.
         */
        private void recordDown(TouchSource event, float pixelRatio, EventRecorder rec) {
            recordDown(event, event.getActionIndex(), pixelRatio, rec);
        }

        private void recordDown(TouchSource event, int pointerIndex, float pixelRatio, EventRecorder rec) {
            int pointerId = event.getPointerId(pointerIndex);
            // An id that is already tracked is only logged, then replaced by the new Begin, so
            // later Moves and the End carry the new id.
            if (activeTouches.get(pointerId) != null) {
                Logger.d(logTag, "mCurrentTouches already contains key = " + pointerId);
            }

            TouchEvent ev = new TouchEvent(System.currentTimeMillis());
            ev.type = TouchEvent.Type.Begin.toString();
            // Ids come from the shared, persisted sequence and are stored as strings.
            ev.id = Integer.toString(nextTouchId());
            ev.x = toScreenX(event.getX(pointerIndex), pixelRatio);
            ev.y = toScreenY(event.getY(pointerIndex), pixelRatio);

            fillEvent(event, pointerIndex, ev);
            rec.addTouchEvent(ev);
            if (presenceListener != null) {
                presenceListener.onTouchPresenceChanged(true);
            }
            activeTouches.put(pointerId, ev);
        }

        private void captureLocation(View container) {
            if (locationCaptured || container == null) {
                // do not call getLocationOnScreen too often
                return;
            }
            // Fills screenOffset with the container's left and top in screen pixels, which are
            // added to every later coordinate.
            container.getLocationOnScreen(screenOffset);
            locationCaptured = true;
        }

        /**
         * Adds the container offset to a view-local pixel coordinate, divides by the pixel ratio
         * and rounds. For example, x 50.4 with offset 100 and ratio 2.0 gives round(150.4 / 2.0) =
         * round(75.2) = 75.
         */
        private int toScreenX(float x, float pixelRatio) {
            return Math.round((x + screenOffset[0]) / pixelRatio);
        }

        private int toScreenY(float y, float pixelRatio) {
            return Math.round((y + screenOffset[1]) / pixelRatio);
        }

        private void fillEvent(TouchSource event, int index, TouchEvent ev) {
            // Pressure above 1.0 is stored as 1.0, and the radii and tool come from the same
            // pointer index.
            ev.force = Math.min(1.0f, event.getPressure(index));
            ev.majorRadius = event.getToolMajor(index);
            ev.minorRadius = event.getToolMinor(index);
            ev.setTool(event.getToolType(index));
        }
    }


    private static final String logTag = "e";
    /**
     * Activities in this list get a plain View instead of a recording overlay. Names must match
     * exactly, so subclasses are not covered. A plain View does not consume touches, so input in
     * these activities passes through unrecorded.
     */
    private static final List<String> ignoredActivityNames = new ArrayList<>(
            Arrays.asList(RequestPermissionsActivity.class.getName(),
                    SendBundleActivity.class.getName(),
                    EditScreenshotActivity.class.getName(),
                    FeedbackActivity.class.getName()));

    /**
     * Held weakly so a finished activity can be collected. It is updated on every resume and
     * serves both as the touch fallback and as the poll's readiness check.
     */
    private WeakReference<Activity> resumedActivity;
    /**
     * Number of TYPE_APPLICATION windows seen by the previous poll.
     */
    private int lastDialogCount;
    /**
     * Null until the first poll, so that poll only sets a baseline and attaches nothing.
     */
    private Integer lastWindowCount;
    /**
     * Static, so all instances share one id sequence.
     */
    private static int touchSequence = 0;
    /**
     * Volatile because it is set through setPresenceListener and read on whichever thread records
     * touches.
     */
    private volatile TouchPresenceListener presenceListener;
    /**
     * Set after an unrecoverable error in updateOverlay. From then on each poll returns at once,
     * while the scheduled task keeps running.
     */
    private boolean overlayDisabled;
    /**
     * Checked by the overlays and by record(), so nothing is recorded while it is false; it stays
     * false until start().
     */
    private boolean enabled;
    private ScheduledFuture pollTask;

    public TouchOverlay() {
        // touchSequence gives each touch its id and continues from the last stored id
        if (touchSequence == 0) {
            // A stored id of 0 leaves the sequence at 0, so the next id handed out is 1.
            touchSequence = LibraryContext.getInstance().getResourceStateStore().getLastTouchId();
        }
    }

    public void setPresenceListener(TouchPresenceListener listener) {
        presenceListener = listener;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        resumedActivity = new WeakReference<>(activity);
    }

    /**
     * Runs each time an activity starts, including restarts. addInvisibleOverlay finds an existing
     * overlay by its id, so each window keeps a single overlay.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // create overlays
        addInvisibleOverlay((ViewGroup) activity.getWindow().getDecorView(), isIgnoredActivity(activity), false);
    }

    @Override
    public void stop() {
        enabled = false;
        if (pollTask != null) {
            // cancel(false) lets a poll that is already running finish. Overlays stay attached,
            // but while disabled they record nothing and pass touches on.
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    @Override
    public void start() {
        enabled = true;
        // Calling start() again while the poller exists only re-enables recording.
        if (pollTask == null) {
            if (!LibraryContext.getInstance().isWindowPollingDisabled()) {
                // schedule windows' poller
                pollTask = LibraryContext.getInstance().getScheduledExecutor().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // The scheduler thread only hands off to the main thread, where the window
                        // views are read and changed.
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateOverlay();
                            }
                        });
                    }
                }, 0, 100, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // Touches go straight to the EventRecorder, so there are no trace events to return.
        return null;
    }

    private void addInvisibleOverlay(ViewGroup group, boolean addPlainView, boolean touchHandler) {
        // The fixed id makes this idempotent per group: a later call finds the view and only
        // refreshes the layout listener.
        View invisibleView = group.findViewById(R.id.jalvibex_invisible_view);
        if (invisibleView == null) {
            // Ignored activities get an inert View carrying the same id, so later calls find it
            // and add no overlay.
            invisibleView = addPlainView ? new View(group.getContext()) : new InvisibleOverlayView(group.getContext());
            invisibleView.setId(R.id.jalvibex_invisible_view);

            // Full-size and transparent, so the overlay covers the whole window without drawing
            // anything visible.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            invisibleView.setLayoutParams(params);
            invisibleView.setBackgroundColor(
                    LibraryContext.getInstance().getContext().getResources().getColor(android.R.color.transparent));

            group.addView(invisibleView);
            if (touchHandler) {
                // Dialog roots also record the down event themselves through a GroupTouchListener.
                group.setOnTouchListener(new GroupTouchListener(group));
            }
        }
        if (!touchHandler) {
            // update change listener
            invisibleView.removeOnLayoutChangeListener(layoutChangeListener);
            // Removing the listener first keeps this shared listener from being registered twice
            // on the same view.
            invisibleView.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    private boolean isIgnoredActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        String name = activity.getClass().getName();
        return ignoredActivityNames.contains(name);
    }

    private void updateOverlay() {
        try {
            // Skips the poll when ViewUtils.canBeUsed rejects the resumed activity, or after a
            // permanent failure.
            if (!ViewUtils.canBeUsed(getResumedActivity()) || overlayDisabled) {
                return;
            }

            WindowManager wm = (WindowManager) LibraryContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);

            Field windowGlobalfield = WindowReflection.getWindowGlobalField();
            // The field is looked up on WindowManagerImpl, so this read expects the window service
            // to be that class; any failure lands in the catch below.
            Object winMgr = windowGlobalfield.get(wm);
            if (winMgr == null) {
                return;
            }

            // The window manager's root views, one per window.
            List views = WindowReflection.getWindowViews(winMgr);
            if (views == null) {
                return;
            }

            updateWindowState(views);
            // When the count grew, the last view in the list is taken as the new window and
            // attached. A smaller count only updates the stored value.
            if (lastWindowCount != null && views.size() > lastWindowCount) {
                View view = (View) views.get(views.size() - 1);
                attachToWindow(view);
            }
            lastWindowCount = views.size();
        } catch (Exception | OutOfMemoryError e) {
            // Every failure is logged; recoverable ones leave the next poll to try again.
            Logger.error(logTag, "Failed to update touches overlay.", e);
            // disable future actions if something went wrong
            if (Throwables.isUnrecoverable(e)) {
                overlayDisabled = true;
            }
        }
    }

    private void updateWindowState(List views) {
        if (views == null) {
            return;
        }

        // Counts windows of type TYPE_APPLICATION, the type used by dialogs.
        int dialogCount = 0;
        boolean windowFocused = false;

        for (Object object : views) {
            if (!(object instanceof View)) {
                continue;
            }
            View view = (View) object;
            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }
            // True when any window root has focus.
            windowFocused |= view.hasWindowFocus();

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                dialogCount++;
            }
        }

        if (lastDialogCount > dialogCount) {
            // a window has been closed
            LibraryContext.getInstance().windowStateTracker.updateCloseDialogTimestamp();
        }

        // For example, going from 2 dialog windows to 1 sets both timestamps, going from 1 to 0
        // sets only the first, and going from 0 to 1 sets neither.
        if (dialogCount > 0 && lastDialogCount > dialogCount) {
            // a window has been closed while others are still open
            LibraryContext.getInstance().windowStateTracker.updateCloseNotOnlyDialogTimestamp();
        }

        LibraryContext.getInstance().windowStateTracker.setAppWindowHasFocus(windowFocused);

        // Saved for the next poll's comparison.
        lastDialogCount = dialogCount;
    }

    private void attachToWindow(View view) {
        if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();

        // try to install "popup" interceptor
        if (installPopupInterceptor(view)) {
            // A popup window gets only the interceptor, with no overlay.
            return;
        }

        // Only TYPE_APPLICATION window roots that are ViewGroups get an overlay; windows of other
        // types are left alone.
        if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
            // add overlay to the window's root view with an onTouch handler
            if (view instanceof ViewGroup) {
                addInvisibleOverlay((ViewGroup) view, false, true);
            }
        }
    }

    private boolean installPopupInterceptor(View view) {
        // The interceptor lookup runs only on Android 9 (API 28) and earlier. Newer releases
        // return false here and go on to the window type check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return false;
        }

        String viewName = view.getClass().getName();
        // A '$' in the class name marks a nested class, whose outer-instance field can lead to the
        // PopupWindow that created it.
        if (viewName.contains("$")) {
            try {
                // find the popup window that owns this view and set interceptor
                Object popupOwner = Throwables.getOuterInstanceField(view).get(view);
                if (popupOwner instanceof PopupWindow) {
                    PopupWindow popup = (PopupWindow) popupOwner;
                    Object interceptor = WindowReflection.getTouchInterceptorField().get(popup);
                    // An interceptor already installed by this class is kept, so repeated polls do
                    // not stack recorders; any other existing interceptor is replaced.
                    if (!(interceptor instanceof PopupTouchListener)) {
                        popup.setTouchInterceptor(new PopupTouchListener(view));
                    }
                    // True for any popup view, even when nothing new was installed, so
                    // attachToWindow adds no overlay.
                    return true;
                }
            } catch (Exception ex) {
                // A failed reflective read is logged and the view is treated as not a popup.
                Logger.error(logTag, "Failed to get this$0 field for " + view.getClass().getSimpleName(), ex);
            }
        }
        return false;
    }

    private static int nextTouchId() {
        // After Integer.MAX_VALUE the sequence wraps to 0, and 0 is returned. Otherwise it counts
        // up by one, so 41 gives 42.
        if (touchSequence == Integer.MAX_VALUE) {
            touchSequence = 0;
        } else {
            touchSequence++;
        }
        // save last id to storage, so touchId will continue from saved right after app restart
        LibraryContext.getInstance().getResourceStateStore().setLastTouchId(touchSequence);
        return touchSequence;
    }

    private Activity getResumedActivity() {
        return resumedActivity == null ? null : resumedActivity.get();
    }

    /**
     * Shared by every activity overlay. It passes each non-empty layout's right and bottom edges
     * to the system generator as the new screen size.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // skip empty layouts
            if (right == 0 || bottom == 0) {
                return;
            }
            try {
                // A missing generator is logged and the layout change is ignored.
                if (LibraryContext.getInstance().getSystemGenerator() == null) {
                    Logger.d(logTag, "System generator is null in mLayoutChangeListener.onLayoutChange()");
                    return;
                }

                LibraryContext.getInstance().getSystemGenerator().onScreenSizeChanged(right, bottom);
            } catch (Exception | OutOfMemoryError ex) {
                Logger.error(logTag, "Failed to handle onLayoutChange event.", ex);
            }
        }
    };
}
