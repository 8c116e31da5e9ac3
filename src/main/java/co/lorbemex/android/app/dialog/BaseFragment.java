/*
 * Base for the SDK's screen fragments. It resolves the theme, API client and settings from the
 * host activity at attach and create time, and logs each lifecycle step. When a screen reports
 * that it is ready, it sets the action bar title. The getters resolve the services again if a
 * field is still null.
 */
package co.lorbemex.android.app.dialog;


import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import co.lorbemex.android.R;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;

public abstract class BaseFragment extends Fragment {

    private AppSettings settings;
    private UjetTheme theme;
    private UjetApiClient apiClient;

    private void initServices(Context context) {
        this.theme = UjetTheme.getInstance(context, ServiceLocator.getConfig());
        this.apiClient = ServiceLocator.createApiClient(context);
        this.settings = AppSettings.getInstance(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads and onCreate refresh the services; each initServices call replaces
        // all three fields.
        initServices(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the host activity from getActivity() rather than the context argument.
        initServices(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServices(getActivity());
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    @Override
    public void onStart() {
        super.onStart();
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    @Override
    public void onStop() {
        super.onStop();
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    /**
     * Sets the greeting navigation title on the action bar.
     */
    protected void updateActionBarTitle() {
        // The host must be a BaseActivity or this cast throws. A detached fragment, or a host
        // without an action bar, returns with nothing changed.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // The greeting navigation string is uppercased with the default locale before it is set as
        // the title.
        String title = getString(R.string.ujet_greeting_navigation_title).toUpperCase();
        actionBar.setTitle(title);
    }

    /** Called by a screen once its content is shown: the action bar then shows the support title. */
    public void onFragmentReady() {
        updateActionBarTitle();
    }

    protected final AppSettings getSettings() {
        // Lazy fallback: if attach or create has not set the field, the services are resolved from
        // getActivity().
        if (settings == null) {
            initServices(getActivity());
        }
        return settings;
    }

    protected final UjetTheme getUjetTheme() {
        if (theme == null) {
            initServices(getActivity());
        }
        return theme;
    }

    protected final UjetApiClient getApiClient() {
        if (apiClient == null) {
            initServices(getActivity());
        }
        return apiClient;
    }
}
