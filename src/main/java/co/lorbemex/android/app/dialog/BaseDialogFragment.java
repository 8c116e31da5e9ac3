/*
 * Base for the SDK's dialog fragments. It resolves the theme, API client and settings from the
 * host activity, and DefaultDialogBuilder fills in its title, description, custom view and exit
 * flags. The builder calls setupViews and setCustomView while it builds; at that point the
 * dialog's views may not be found, so the values are only stored. onStart then reapplies the title
 * and description, wires the exit button from the flags field and refreshes the header bar. A
 * released back key and the exit button both go to onDismissRequested unless bit 1 of flags asks
 * to finish the activity; cancelling the dialog finishes the host activity.
 */
package co.lorbemex.android.app.dialog;


import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.lorbemex.android.R;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.common.util.ViewUtils2;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.logging.Logger;

public abstract class BaseDialogFragment extends DialogFragment {

    private AppSettings settings;
    private UjetTheme theme;
    private UjetApiClient apiClient;
    private View exitButton;
    private ViewGroup customViewContainer;
    private View customView;
    private TextView titleView;
    private View headerBar;
    private TextView descriptionView;
    private String title;
    private String message;
    /**
     * Exit behavior bits, copied from the builder only when the builder's flags are above zero and
     * otherwise left at 0. onStart reads bit 1 to choose between finishing the activity and
     * calling onDismissRequested.
     */
    int flags;

    /**
     * Gets current availableHeight after updating view sizes.
     *
     * @return available height.
     */
    protected final int getAvailableHeight() {
        // Example: a 1920 px tall display with a 120 px top-margin dimension gives 1800.
        // DialogBuilder uses this value as the default dialog height.
        int dialogTopOffset = (int) getResources().getDimension(R.dimen.ujet_dialog_top_margin);
        int height = ViewUtils2.getDisplayMetrics2(getActivity()).heightPixels - dialogTopOffset;
        return height;
    }

    /**
     * Divides the available height by the given unit.
     *
     * @param unit which indicates height
     * @return available height in px
     */
    protected final int getHeightPerUnit(float unit) {
        // The cast truncates: with 1800 px available, a unit of 3.5 gives 514 (514.28 cut down).
        return (int) (getAvailableHeight() / unit);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads and onCreate call initServices, and each call replaces all three
        // service fields.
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
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling ends the whole host activity, not just the dialog. The null check skips this
        // when the fragment has no host.
        if (getActivity() != null) {
            getActivity().finish();
        }
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTitle();
        updateDescription();
        // The exit button is looked up and wired only once, on the first start where a dialog
        // exists; later starts keep the same listener.
        if (exitButton == null && getDialog() != null) {
            exitButton = getDialog().findViewById(R.id.exit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bit 1 means the activity is finished together with the dialog
                    if ((flags & 1) > 0) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } else {
                        // Any flags value without bit 1, such as 2 from setDismissOnExit, goes
                        // through onDismissRequested, which subclasses may override.
                        onDismissRequested();
                    }
                }
            });

            // This runs again now that the exit button is known. updateTitle called it earlier
            // while exitButton was still null, and the header may need to show for the button.
            updateHeaderBar();
        }
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            // Set on every resume so that a released back key is consumed and routed to
            // onDismissRequested.
            getDialog().setOnKeyListener(keyListener);
        }
        String className = getClass().getSimpleName();
        Logger.trace();
    }

    @Override
    public void onPause() {
        super.onPause();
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

    private void initServices(Context context) {
        // Called from both attach overloads, onCreate and the lazy getters.
        this.theme = UjetTheme.getInstance(context, ServiceLocator.getConfig());
        this.apiClient = ServiceLocator.createApiClient(context);
        this.settings = AppSettings.getInstance(context);
    }

    private void updateDescription() {
        // The view lookup and its typeface and color styling run once; later calls only refresh
        // the text.
        if (descriptionView == null && getDialog() != null) {
            descriptionView = getDialog().findViewById(R.id.description);
            if (descriptionView != null) {
                descriptionView.setTypeface(getUjetTheme().getTypeface());
                descriptionView.setTextColor(getUjetTheme().getThemeColor(android.R.color.black));
            }
        }

        if (descriptionView != null) {
            // A null or empty message leaves the view's current text in place. Non-empty text is
            // parsed as HTML.
            if (!TextUtils.isEmpty(message)) {
                descriptionView.setText(Html.fromHtml(message));
            }
        }
    }

    private void updateTitle() {
        if (titleView == null && getDialog() != null) {
            titleView = getDialog().findViewById(R.id.titleTextView);
            if (titleView != null) {
                titleView.setAllCaps(true);
                titleView.setTypeface(getUjetTheme().getTypeface(), Typeface.BOLD);
                titleView.setTextColor(getUjetTheme().getThemeColor(android.R.color.black));
            }
        }

        // A null title hides the title view. A non-null title is uppercased, parsed as HTML and
        // shown, and the header bar is then recomputed.
        if (title == null && titleView != null) {
            titleView.setVisibility(View.GONE);
        } else if (title != null) {
            if (titleView != null) {
                titleView.setText(Html.fromHtml(title.toUpperCase()));
                titleView.setVisibility(View.VISIBLE);
            }
        }

        updateHeaderBar();
    }

    private void updateHeaderBar() {
        if (headerBar == null && getDialog() != null) {
            headerBar = getDialog().findViewById(R.id.header_bar);
        }

        if (headerBar != null) {
            // The header bar shows when either the title or the exit button exists and is not
            // gone. If both are missing or gone, the bar is hidden.
            if ((titleView == null || titleView.getVisibility() == View.GONE)
                    && (exitButton == null || exitButton.getVisibility() == View.GONE)) {
                headerBar.setVisibility(View.GONE);
            } else {
                headerBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initializes view attributes. Title and description attributes have been set to show them
     * inline. Also container shows added custom view.
     *
     * @param customViewContainer  Container for custom view.
     * @param tile                 Title of dialog.
     * @param description          message of dialog.
     */
    protected final void setupViews(ViewGroup customViewContainer,
            String tile, String description) {
        // This must be set before setCustomView runs, since that method adds views to this
        // container.
        this.customViewContainer = customViewContainer;

        this.title = tile;
        // If no dialog exists yet, updateTitle finds no views, and onStart applies the stored
        // title later.
        updateTitle();

        setDescription(description);
    }

    protected final void stylePrimaryButton(FancyButton button) {
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), button);
    }

    protected void onDismissRequested() {
        // Default reaction to the exit button and a released back key. Subclasses can override it
        // to do more than dismiss.
        dismiss();
    }

    protected final void styleOutlineButton(FancyButton button) {
        ViewStyler.applyOutlineButtonStyle(getUjetTheme(), button);
    }

    protected final void setDescription(String description) {
        this.message = description;
        updateDescription();
    }

    protected final DialogBuilder createBuilder() {
        // Each call returns a new builder, which inflates its own copy of the base dialog layout.
        return new DefaultDialogBuilder(this, getUjetTheme());
    }

    /**
     * Requests dismissal when the back key is released.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Handle back button on key up and dismiss dialog.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                onDismissRequested();
                return true;
            }

            // Every other key event is left to the dialog's own handling.
            return false;
        }
    };

    protected final void setCustomView(View view) {
        // Removes any earlier custom view so the container holds one at a time. setupViews must
        // have set the container first.
        if (customView != null) {
            customViewContainer.removeView(customView);
        }

        customView = view;

        customViewContainer.addView(view);
    }

    protected final AppSettings getSettings() {
        // Lazy fallback for calls made before attach or create has set the field. It resolves the
        // services from getActivity().
        if (settings == null) {
            initServices(getActivity());
        }
        return settings;
    }

    public final UjetTheme getUjetTheme() {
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
