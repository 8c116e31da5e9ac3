package co.lorbemex.android.app;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.app.request.photo.selected.PhotoSelectedDialogFragment;
import co.lorbemex.android.app.request.photo.source.PhotoSourceDialogFragment;
import co.lorbemex.android.app.request.screenshot.confirm.ScreenshotConfirmDialogFragment;
import co.lorbemex.android.app.request.screenshot.preview.ScreenshotPreviewDialogFragment;
import co.lorbemex.android.app.request.text.TextRequestDialogFragment;
import co.lorbemex.android.app.request.verification.VerificationDialogFragment;
import co.lorbemex.android.app.request.video.preview.VideoPreviewDialogFragment;
import co.lorbemex.android.app.request.video.source.VideoSourceDialogFragment;
import co.lorbemex.android.data.enums.RequestType;

import java.util.List;

/**
 * <p>
 * Helper class to execute some fragment specific behaviors
 * </p>
 */
public final class FragmentHelper {

    /**
     * Replace in backstack so fragment is initialized only once
     *
     * @param activity Current activity
     * @param show     Fragment to show
     * @param tag      Fragment tag
     */
    @SuppressLint("CommitTransaction")
    public static void replaceFragment(AppCompatActivity activity, Fragment show, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // A fragment already registered under this tag means the screen is live; replacing it
        // again would rebuild it and push a duplicate back stack entry.
        if (fm.findFragmentByTag(tag) != null) {
            // This fragment is already live
            return;
        }

        FragmentTransaction tx = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        // Remove all fragments of this SDK before showing the new one
        for (Fragment fragment : fragments) {
            // Only fragments whose class lives in this SDK's package are removed, so host app
            // fragments in the same manager stay.
            if (isAppFragment(fragment)) {
                tx.remove(fragment);
            }
        }
        // Execute immediately so the next transaction sees the removals
        tx.commitNowAllowingStateLoss();

        // Uses commitAllowingStateLoss so a replace after onSaveInstanceState does not throw; the
        // transaction may be lost if state is restored.
        fm.beginTransaction()
                .replace(R.id.fragment_container, show, tag)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Shows dialog fragment
     *
     * @param fragment    Current fragment
     * @param requestType Type of request
     */
    public static void showDialogFragment(Fragment fragment, RequestType requestType) {
        // Returns silently when the fragment is detached or has no manager, so callers must not
        // rely on a dialog appearing.
        FragmentManager fm = fragment.getFragmentManager();
        if (!fragment.isAdded() || fm == null) {
            return;
        }

        String tag = null;
        BaseDialogFragment dialog = null;
        if (requestType == RequestType.PHOTO) {
            tag = "PhotoSourceDialogFragment";
            dialog = PhotoSourceDialogFragment.newInstance();
        } else if (requestType == RequestType.SCREENSHOT_PREVIEW) {
            tag = "ScreenshotPreviewDialogFragment";
            dialog = ScreenshotPreviewDialogFragment.newInstance();
        } else if (requestType == RequestType.SCREENSHOT) {
            tag = "ScreenshotConfirmDialogFragment";
            dialog = ScreenshotConfirmDialogFragment.newInstance();
        } else if (requestType == RequestType.TEXT) {
            tag = "TextRequestDialogFragment";
            dialog = TextRequestDialogFragment.newInstance();
        } else if (requestType == RequestType.VIDEO) {
            tag = "VideoSourceDialogFragment";
            dialog = VideoSourceDialogFragment.newInstance();
        } else if (requestType == RequestType.VERIFY) {
            tag = "VerificationDialogFragment";
            dialog = VerificationDialogFragment.newInstance();
        }

        // Request types without a mapping above leave dialog null and show nothing.
        if (dialog != null) {
            fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    /**
     * Hide current fragment and shows other
     *
     * @param current Current visible fragment
     * @param newItem Fragment to show
     * @param tag     Tag of new fragment
     */
    @SuppressLint("CommitTransaction")
    public static void swapDialog(BaseDialogFragment current, BaseDialogFragment newItem, String tag) {
        FragmentManager fm = current.getFragmentManager();
        if (!current.isAdded() || fm == null) {
            return;
        }

        // The current dialog is dismissed before the new one is added; both use state-loss commits
        // so this works after state is saved.
        current.dismissAllowingStateLoss();
        fm.beginTransaction().add(newItem, tag).commitAllowingStateLoss();
    }

    /**
     * Add dialog to top of back stack
     *
     * @param fragment Current visible fragment
     * @param newItem  Dialog to show
     * @param tag      Tag of new dialog
     */
    @SuppressLint("CommitTransaction")
    public static void addDialog(BaseFragment fragment, BaseDialogFragment newItem, String tag) {
        FragmentManager fm = fragment.getFragmentManager();
        if (!fragment.isAdded() || fm == null) {
            return;
        }

        fm.beginTransaction().add(newItem, tag).commitAllowingStateLoss();
    }

    /**
     * Replaces the current fragment with another and adds the transaction to back stack
     * under the current fragment's tag.
     *
     * @param fragment    Current visible fragment.
     * @param screenTable Fragment to show.
     * @param tag         Tag of new fragment.
     */
    @SuppressLint("CommitTransaction")
    public static void replaceDialogWithBackStack(BaseFragment fragment, BaseFragment screenTable,
                                                  String tag) {
        FragmentManager fm = fragment.getFragmentManager();
        if (!fragment.isAdded() || fm == null) {
            return;
        }

        // The back stack entry is named after the current fragment's tag, so popping by that name
        // returns to it.
        fm.beginTransaction()
                .replace(R.id.fragment_container, screenTable, tag)
                .addToBackStack(fragment.getTag())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    /**
     * Checks whether activity has no fragments from this SDK
     *
     * @param activity Current activity
     * @return true if activity has no application fragments
     */
    public static boolean hasNoAppFragments(AppCompatActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (isAppFragment(fragment)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether has any visible dialogs
     *
     * @param parentFragment Fragment created the dialog
     * @return true if there is any visible dialog
     */
    public static boolean hasVisibleDialog(Fragment parentFragment) {
        if (!parentFragment.isAdded() || parentFragment.getFragmentManager() == null) {
            return false;
        }

        FragmentManager fm = parentFragment.getFragmentManager();
        // Pending transactions are flushed first so dialogs added by commit but not yet executed
        // are counted.
        fm.executePendingTransactions();
        List<Fragment> items = fm.getFragments();
        boolean hasDialogAlive = false;
        if (items.size() != 0) {
            for (Fragment item : items) {
                if (isDialogFragment(item)) {
                    hasDialogAlive = true;
                    break;
                }
            }
        }

        return hasDialogAlive;
    }

    /**
     * Only the listed request dialog classes count as visible dialogs; other DialogFragments,
     * including other BaseDialogFragment subclasses, are ignored.
     */
    public static boolean isDialogFragment(Fragment fragment) {
        return fragment instanceof VerificationDialogFragment
                || fragment instanceof PhotoSourceDialogFragment
                || fragment instanceof PhotoSelectedDialogFragment
                || fragment instanceof ScreenshotConfirmDialogFragment
                || fragment instanceof ScreenshotPreviewDialogFragment
                || fragment instanceof VideoSourceDialogFragment
                || fragment instanceof VideoPreviewDialogFragment
                || fragment instanceof TextRequestDialogFragment;
    }

    /**
     * Checks whether fragment is from this SDK
     * <p>
     * Fragments of this SDK have this prefix in their package names.
     *
     * @param fragment Fragment under test.
     * @return Whether fragment is from this SDK.
     */
    private static boolean isAppFragment(Fragment fragment) {
        // Any class whose name starts with this package prefix counts, including subclasses
        // declared inside this SDK.
        return fragment.getClass().getName().startsWith("co.lorbemex.android.");
    }
}
