/*
 * Shows a static message screen with an exit menu item that finishes the host activity. The title
 * and message come from the "title" and "message" arguments; without any arguments the message
 * defaults to the menu-disabled string.
 */
package co.lorbemex.android.clean.presentation.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.ViewStyler;

/**
 * Fragment contains static message.
 */
public final class MessageFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ujet_fragment_message, container, false);
        ViewStyler.applyBackground(getUjetTheme(), view);

        String title = null;
        if (getArguments() != null) {
            title = getArguments().getString("title", null);
        }

        // Without a title, onFragmentReady is called; with one, the title goes on the host's
        // support action bar, which requires the host to be a BaseActivity for the cast to
        // succeed.
        if (title == null) {
            onFragmentReady();
        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        }

        String message = getString(R.string.ujet_menu_disabled);
        // The default string applies only when there are no arguments at all; whenever arguments
        // exist, the "message" argument is used as given.
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }

        TextView messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText(message);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items of ujet_menu_exit in this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.ujet_menu_exit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ujet_menu_item_exit) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            // The exit item counts as consumed even when the fragment is detached and nothing is
            // finished.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
