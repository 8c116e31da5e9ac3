/*
 * The presenter turns page events into calls on View2: resume, back, navigation, reload, share,
 * copy and open in browser. View2 owns the web page and the fragment's back stack.
 */
package co.lorbemex.android.clean.presentation.webpage;

/**
 * Contract between the support web page (FAQ) and its presenter.
 */
interface WebPageContract {

    interface View2 {
        void loadUrl(String url);

        /** False once the fragment is gone; the presenter then leaves the view alone. */
        boolean isAttached();

        boolean hasUrl();

        void openMenu();

        void goBack();

        void goForward();

        void reload();

        void shareLink();

        void copyLink();

        void openInBrowser();

        void popBackStack();

        void onFragmentReady();
    }

    interface Presenter {
        void onResume();

        void onBackPressed();

        void onGoBack();

        void onGoForward();

        void onReload();

        void onShare();

        void onCopyLink();

        void onOpenInBrowser();
    }
}
