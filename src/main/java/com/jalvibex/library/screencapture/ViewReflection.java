/*
 * Looks up non-public fields and methods of Android framework classes by reflection and caches
 * each handle in a static field. Every getter searches once through the Throwables helpers, makes
 * the handle accessible and returns the cached copy afterwards. When a lookup throws, nothing is
 * stored and the next call tries again. The clip drawable getter differs: it tries once, logs a
 * failure and returns null from then on.
 */
package com.jalvibex.library.screencapture;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewOverlay;

import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.Throwables;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ViewReflection {
    private static final String         logTag                                   = "k";
    private static Method               getViewRootImplMethod;
    private static Field                mDependencySortedChildrenField;
    private static Field                mSurfaceField;

    private static Method mDrawBackgroundMethod, mDispatchDrawMethod;
    private static Field mPrivateFlagsField, mExitingRipplesCountField, mRippleActiveField, mBackgroundActiveField, mBackgroundField, mRippleField;

    private static Field  sClipDrawableWrappedDrawableField = null;
    private static Method mOverlayIsEmptyMethod             = null;
    private static Method mOverlayGetOverlayViewMethod      = null;
    /**
     * Records that the clip lookup was attempted, not that it succeeded.
     */
    private static boolean mInitializedClip = false;

    /**
     * Searches the class of the view passed on the first successful call; later calls return that
     * field whatever the argument's class.
     */
    public static Field getDependencySortedChildrenField(View view) throws NoSuchFieldException {

        if (mDependencySortedChildrenField == null) {
            mDependencySortedChildrenField =
                    Throwables.findField(view.getClass(), "mDependencySortedChildren");
            mDependencySortedChildrenField.setAccessible(true);
        }

        return mDependencySortedChildrenField;
    }

    /**
     * As with the dependency-sorted children, the field is resolved from the first argument's
     * runtime class and reused for later arguments.
     */
    public static Field getSurfaceField(Object surfaceView) throws NoSuchFieldException {
        if (mSurfaceField == null) {
            Class cls = surfaceView.getClass();
            mSurfaceField = Throwables.findField(cls, "mSurface");
            mSurfaceField.setAccessible(true);
        }
        return mSurfaceField;
    }

    public static Method getViewRootImplMethod() throws NoSuchMethodException {
        if (getViewRootImplMethod == null) {
            // Resolved on View itself, so it serves any view subclass.
            getViewRootImplMethod = Throwables.findMethod(View.class, "getViewRootImpl");
            getViewRootImplMethod.setAccessible(true);
        }

        return getViewRootImplMethod;
    }

    /**
     * The View-level handles are found on View.class, so the result does not depend on any
     * instance.
     */
    static Field getPrivateFlagsField() throws NoSuchFieldException {
        if (mPrivateFlagsField == null) {
            mPrivateFlagsField = Throwables.findField(View.class, "mPrivateFlags");
            mPrivateFlagsField.setAccessible(true);
        }

        return mPrivateFlagsField;
    }

    /**
     * dispatchDraw and drawBackground are matched by their single Canvas parameter, so invoke
     * takes a view receiver and one Canvas.
     */
    static Method getDispatchDrawMethod() throws NoSuchMethodException {
        if (mDispatchDrawMethod == null) {
            mDispatchDrawMethod = Throwables.findMethod(View.class, "dispatchDraw", Canvas.class);
            mDispatchDrawMethod.setAccessible(true);
        }

        return mDispatchDrawMethod;
    }

    static Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (mDrawBackgroundMethod == null) {
            mDrawBackgroundMethod = Throwables.findMethod(View.class, "drawBackground", Canvas.class);
            mDrawBackgroundMethod.setAccessible(true);
        }

        return mDrawBackgroundMethod;
    }

    /**
     * Resolved on ViewOverlay; the returned Method is invoked with an overlay instance as
     * receiver.
     */
    static Method getOverlayIsEmptyMethod() throws NoSuchMethodException {
        if (mOverlayIsEmptyMethod == null) {
            mOverlayIsEmptyMethod =
                    Throwables.findMethod
                            (ViewOverlay.class,
                                            "isEmpty");
            mOverlayIsEmptyMethod.setAccessible(true);
        }

        return mOverlayIsEmptyMethod;
    }

    static Method getOverlayViewMethod() throws NoSuchMethodException {
        if (mOverlayGetOverlayViewMethod == null) {
            mOverlayGetOverlayViewMethod =
                    Throwables.findMethod
                            (ViewOverlay.class,
                                    "getOverlayView");
            mOverlayGetOverlayViewMethod.setAccessible(true);
        }

        return mOverlayGetOverlayViewMethod;
    }

    /**
     * All five ripple getters resolve their fields on RippleDrawable itself.
     */
    static Field getRippleField() throws NoSuchFieldException {
        if (mRippleField == null) {
            mRippleField = Throwables.findField(RippleDrawable.class, "mRipple");
            mRippleField.setAccessible(true);
        }

        return mRippleField;
    }

    static Field getRippleBackgroundField() throws NoSuchFieldException {
        if (mBackgroundField == null) {
            mBackgroundField = Throwables.findField(RippleDrawable.class, "mBackground");
            mBackgroundField.setAccessible(true);
        }

        return mBackgroundField;
    }

    static Field getRippleActiveField() throws NoSuchFieldException {
        if (mRippleActiveField == null) {
            mRippleActiveField = Throwables.findField(RippleDrawable.class, "mRippleActive");
            mRippleActiveField.setAccessible(true);
        }

        return mRippleActiveField;
    }

    static Field getBackgroundActiveField() throws NoSuchFieldException {
        if (mBackgroundActiveField == null) {
            mBackgroundActiveField = Throwables.findField(RippleDrawable.class, "mBackgroundActive");
            mBackgroundActiveField.setAccessible(true);
        }

        return mBackgroundActiveField;
    }

    static Field getExitingRipplesCountField() throws NoSuchFieldException {
        if (mExitingRipplesCountField == null) {
            mExitingRipplesCountField = Throwables.findField(RippleDrawable.class, "mExitingRipplesCount");
            mExitingRipplesCountField.setAccessible(true);
        }

        return mExitingRipplesCountField;
    }

    /**
     * Returns null for good if the first lookup failed, since the flag stops any retry; the class
     * passed on later calls is ignored.
     */
    public static Field getClipDrawableWrappedDrawableField(Class<?> clipClass) {
        if (!mInitializedClip) {
            try {
                // Stores the result in the shared static field, so the return value is not needed
                // here.
                findClipDrawableField(clipClass);
            } catch (NoSuchFieldException e) {
                Logger.error(logTag, "Failed to initialize sClipDrawableWrappedDrawableField", e);
            }
            // Set after success or failure alike, so this getter searches at most once.
            mInitializedClip = true;
        }

        return sClipDrawableWrappedDrawableField;
    }

    /**
     * Passes the class's package along with the class to the search; unlike the getter above, a
     * failure here propagates and a later call retries.
     */
    public static Field findClipDrawableField(Class<?> clipDrawableClass) throws NoSuchFieldException {
        if (sClipDrawableWrappedDrawableField == null) {
            sClipDrawableWrappedDrawableField =
                    Throwables.findPackageField(
                            clipDrawableClass.getPackage(),
                            clipDrawableClass,
                            "mDrawable");

            sClipDrawableWrappedDrawableField.setAccessible(true);
        }

        return sClipDrawableWrappedDrawableField;
    }

}
