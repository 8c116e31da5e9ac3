/*
 * Forwards vertical offset changes of an AppBarLayout to an OffsetCallback. The mode given to the
 * constructor picks which listener factory runs and which attach helper is used. In modes 1 and 2
 * the listener passes the layout and offset straight to the callback and is attached by removing
 * it and then adding it. Any other mode leaves the listener null and makes attach do nothing.
 */
package com.jalvibex.library.views;

import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Helper class for interacting with the offsets of an AppBarLayout.
 */

class AppBarOffsetListener {

    public interface OffsetCallback {
        void onAppBarOffset(View view, int verticalOffset);
    }

    private final OffsetCallback callback;

    /**
     * Kept as Object and cast at attach; holding the same instance lets it be removed before it is
     * added again.
     */
    private Object listener;    // "AppBarLayout.OnOffsetChangedListener"

    private int mode;

    //region Lifecycle

    public AppBarOffsetListener(OffsetCallback callback, int mode) {
        this.callback = callback;
        this.mode = mode;

        if (mode == 2) {
            createListener();
        } else if (mode == 1) {
            createListenerAlt();
        }
    }

    public void attach(View appBarLayout) {
        if (mode == 2) {
            attachListener(appBarLayout);
        } else if (mode == 1) {
            reattachListener(appBarLayout);
        }
    }

    //endregion

    //region Helpers

    private void createListener() {
        listener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                callback.onAppBarOffset(appBarLayout, verticalOffset);
            }
        };
    }

    private void createListenerAlt() {
        listener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                callback.onAppBarOffset(appBarLayout, verticalOffset);
            }
        };
    }

    /**
     * Removing first keeps a single registration of this listener when attach runs more than once
     * on the same layout; the view must be an AppBarLayout or the cast fails.
     */
    private void attachListener(View appBarLayout) {
        ((AppBarLayout) appBarLayout).removeOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) this.listener);
        ((AppBarLayout) appBarLayout).addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) this.listener);
    }

    private void reattachListener(View appBarLayout) {
        ((AppBarLayout) appBarLayout).removeOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) this.listener);
        ((AppBarLayout) appBarLayout).addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) this.listener);
    }


    //endregion

}
