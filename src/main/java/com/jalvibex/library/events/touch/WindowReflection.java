/*
 * Reads private framework fields by reflection, caching each Field in a static slot after its
 * first successful lookup so the 100 ms window poll stays cheap. getWindowGlobalField reaches the
 * global window manager behind a WindowManager. getWindowViews reads that object's root views as a
 * List, whether they are stored as a list or as an array.
 */
package com.jalvibex.library.events.touch;

import android.view.View;
import android.widget.PopupWindow;

import com.jalvibex.library.util.Throwables;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WindowReflection {

    private static Field windowGlobalField;
    private static Field touchInterceptorFieldCache;
    private static Field viewsField;
    private static Field rootsField;

    public static Field getWindowGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (windowGlobalField == null) {
            Class managerClass = Class.forName("android.view.WindowManagerImpl");
            windowGlobalField = Throwables.findField(managerClass, "mGlobal");
            windowGlobalField.setAccessible(true);
        }
        return windowGlobalField;
    }

    public static Field getTouchInterceptorField() throws NoSuchFieldException {
        if (touchInterceptorFieldCache == null) {
            touchInterceptorFieldCache = Throwables.findField(PopupWindow.class, "mTouchInterceptor");
            touchInterceptorFieldCache.setAccessible(true);
        }
        return touchInterceptorFieldCache;
    }

    public static Field getViewsField(Object container) throws NoSuchFieldException {
        // The field is looked up on the class of the first container passed and reused for all
        // later calls, so every container is expected to share that class.
        if (viewsField == null) {
            viewsField = Throwables.findField(container.getClass(), "mViews");
            viewsField.setAccessible(true);
        }
        return viewsField;
    }

    public static Field getRootsField(Object container) throws NoSuchFieldException {
        if (rootsField == null) {
            rootsField = Throwables.findField(container.getClass(), "mRoots");
            rootsField.setAccessible(true);
        }
        return rootsField;
    }

    public static List<?> getWindowViews(Object container) throws NoSuchFieldException, IllegalAccessException {
        Object views = getViewsField(container).get(container);

        // A List is returned as it is, not copied.
        if (views instanceof List) {
            return (List) views;
        }

        // the views may also be kept as an array
        if (views instanceof View[]) {
            // An array is copied into a new ArrayList, so callers always get a List; any other
            // value yields null.
            return new ArrayList<>(Arrays.asList((View[]) views));
        }
        return null;
    }
}
