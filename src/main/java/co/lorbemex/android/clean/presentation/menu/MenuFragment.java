/*
 * Shows one level of a selectable menu and carries out the navigation and actions that
 * MenuPresenter asks for through the MenuView methods. onCreate reads the menu id and FAQ flag
 * from the arguments, builds the presenter with this fragment as its view, and registers a
 * connectivity receiver that onDestroy unregisters. onResume calls presenter.start(). onCreateView
 * wires the picker and the Next button so that selections and clicks go back to the presenter,
 * which answers through methods such as showOptions, showLoading or openSubMenu. Most methods that
 * leave the menu first check that the fragment is added and its state is not saved, then finish
 * the host activity.
 */
package co.lorbemex.android.clean.presentation.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetErrorCode;
import co.lorbemex.android.activity.incomingcall.UjetScheduleTimePickerActivity;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputDialogFragment;
import co.lorbemex.android.app.call.scheduled.timepicker.ScheduleTimePickerFragment;
import co.lorbemex.android.app.channel.ChannelFragment;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.clean.presentation.message.MessageFragment;
import co.lorbemex.android.clean.presentation.webpage.WebPageFragment;
import co.lorbemex.android.common.util.PermissionUtils;
import co.lorbemex.android.common.util.PhoneUtils;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.picker.Picker;
import co.lorbemex.android.libs.picker.PickerSettings;
import co.lorbemex.android.network2.ConnectivityReceiver;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.service.UjetChatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MenuFragment extends BaseFragment implements ConnectivityReceiver.NetworkListener,
        MenuContract.MenuView {

    /**
     * Created in onCreate with this fragment as its view, and every picker, button and permission
     * callback forwards to it.
     */
    private MenuContract.Presenter presenter;

    /**
     * Set in onCreateView. showOptions and showStateMessage toggle the picker and stateView so
     * that only one of them is visible.
     */
    private Picker picker;

    private TextView stateView;
    private FancyButton nextButton;

    /**
     * Set by setOffline and cleared by onConnected. While it is true, startCallService and
     * startChatService report NETWORK_ERROR instead of starting a service.
     */
    private boolean embedded;
    /**
     * Read from the faq_status argument and passed to the presenter; only the boolean newInstance
     * sets that argument.
     */
    private boolean faqStatus = false;

    /**
     * Built with this fragment as its NetworkListener, registered in onCreate and unregistered in
     * onDestroy.
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);

    /**
     * Builds the tag for a menu level, e.g. menuId 12 gives MenuFragment_12. Locale.ENGLISH keeps
     * the digits ASCII whatever the device locale is.
     */
    public static String createFragmentTag(int menuId) {
        return String.format(Locale.ENGLISH, "MenuFragment_%d", menuId);
    }

    /**
     * No faq_status is stored here, so onCreate falls back to false for sub-menus.
     */
    public static MenuFragment newInstance(int parentId) {
        MenuFragment fragment = new MenuFragment();

        Bundle args = new Bundle();
        args.putInt("menu_id", parentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always opens the root level, menu id 0, and carries the FAQ flag for the presenter.
     */
    public static MenuFragment newInstance(boolean faqStatus) {
        MenuFragment fragment = new MenuFragment();

        Bundle args = new Bundle();
        int parentId = 0;
        args.putInt("menu_id", parentId);
        args.putBoolean("faq_status", faqStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a host activity or context the presenter and receiver cannot be built, so the
        // menu is closed and setup stops here.
        if (getActivity() == null || getContext() == null) {
            closeMenu();
            return;
        }

        // Defaults to 0, the root level, when no arguments were set.
        int parentId = 0;
        Bundle args = getArguments();
        if (args != null) {
            parentId = args.getInt("menu_id", 0);
            faqStatus = args.getBoolean("faq_status", false);
        }

        presenter = new MenuPresenter(
                ServiceLocator.getConfig(),
                getSettings(), LocalRepository.getInstance(getContext(), ServiceLocator.getConfig()),
                getApiClient(),
                this, parentId, faqStatus, ServiceLocator.getCallRouter(),
                ServiceLocator.createTicketUseCase(getActivity()),
                ServiceLocator.createSessionUseCase(getActivity()),
                ServiceLocator.createUserUseCase(getActivity()),
                ServiceLocator.createProfileUseCase(getActivity()),
                ServiceLocator.createSettingsUseCase(getActivity()));

        final Activity activity = getActivity();
        // CONNECTIVITY_ACTION broadcasts are delivered to connectivityReceiver while the fragment
        // lives.
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Remove any options before adding new ones.
        menu.clear();

        // Adds the exit item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.ujet_menu_exit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view =
                inflater.inflate(R.layout.ujet_fragment_single_choice, container, false);

        ViewStyler.applyBackground(getUjetTheme(), view);

        // A click and a selection both send the same position to the presenter, so either gesture
        // picks an item.
        picker = (Picker) view.findViewById(R.id.picker);
        picker.setOnClickItemPickerListener(new Picker.OnClickItemPickerListener() {
            @Override
            public void onItemClicked(int pos) {
                presenter.onMenuItemSelected(pos);
            }

            @Override
            public void onItemSelected(int pos) {
                presenter.onMenuItemSelected(pos);
            }
        });

        TextView headerView = (TextView) view.findViewById(R.id.title_view);
        ViewStyler.applyTypeface(getUjetTheme(), headerView);
        headerView.setText(getString(R.string.ujet_menu_title));

        TextView descriptionView = (TextView) view.findViewById(R.id.description);
        ViewStyler.applyTypeface(getUjetTheme(), descriptionView);
        descriptionView.setText(R.string.ujet_menu_description);

        // Next only forwards to the presenter. Whether it is enabled is driven by setNextEnabled,
        // showLoading and showMenuDisabled.
        nextButton = (FancyButton) view.findViewById(R.id.next_button);
        nextButton.setText(getString(R.string.ujet_common_next));
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onNextClicked();
            }
        });

        stateView = (TextView) view.findViewById(R.id.state);

        // Needed for onCreateOptionsMenu to be called, which places the exit item in the options
        // menu.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so start is called again each time the fragment returns to the
        // foreground, such as after popping back from a sub-menu.
        presenter.start();
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the exit item is handled here, and it finishes the host activity through closeMenu.
        int id = item.getItemId();
        if (id == R.id.ujet_menu_item_exit) {
            closeMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        FeatureFlags.isEnabled();
        // Both branches re-check the record-audio permission instead of reading grantResults. Code
        // 3 comes from requestPhonePermission and leads to onPermissionGranted. Code 1 comes from
        // requestCallPermission and leads to onDisabledClicked. A denial or any other code does
        // nothing.
        if (requestCode == 3 && PermissionUtils.hasRecordAudioPermission(getActivity())) {
            presenter.onPermissionGranted();
        } else if (requestCode == 1 && PermissionUtils.hasRecordAudioPermission(getActivity())) {
            presenter.onDisabledClicked();
        }
    }

    /**
     * Swaps the picker for a text message. INVISIBLE keeps the picker's space in the layout, so
     * nothing shifts.
     */
    private void showStateMessage(int resource) {
        picker.setVisibility(View.INVISIBLE);
        stateView.setText(resource);
        stateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void openSubMenu(int parentId) {
        // Each deeper level is a new MenuFragment keyed by its menu id through createFragmentTag.
        FragmentHelper.replaceDialogWithBackStack(MenuFragment.this,
                    MenuFragment.newInstance(parentId), createFragmentTag(parentId));
    }

    @Override
    public void startCallService(int parentId, String phoneNumber) {
        Activity activity = getActivity();
        // isAdded together with !isStateSaved keeps the activity from being finished or a service
        // started once the fragment is detached or its state has been saved.
        if (activity != null && onScheduleFinished()) {
            // While the embedded flag is set, the error presenter gets NETWORK_ERROR and the
            // activity stays open.
            if (embedded) {
                ServiceLocator.createErrorPresenter(activity).handleError(UjetErrorCode.NETWORK_ERROR);
            } else {
                // The activity is finished first and is still used as the context to start the
                // call service.
                activity.finish();
                UjetCallService.startCall(activity, parentId, phoneNumber);
            }
        }
    }

    @Override
    public void showPhoneNumberInput(CallMode callMode) {
        final PhoneNumberInputDialogFragment phoneNumberInputFragment =
                PhoneNumberInputDialogFragment.newInstance(callMode);
        FragmentHelper.addDialog(MenuFragment.this,
                phoneNumberInputFragment, "PhoneNumberInputDialogFragment");
    }

    @Override
    public void openUrl(String url) {
        Activity activity = getActivity();
        if (activity != null && onScheduleFinished()) {
            // The view intent is launched before the menu's activity is finished.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            activity.finish();
        }
    }

    @Override
    public void showMessage(String title, String message) {
        // Title and message are passed to MessageFragment as arguments under the keys title and
        // message.
        final MessageFragment messageFragment = new MessageFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        messageFragment.setArguments(args);

        FragmentHelper.replaceDialogWithBackStack(MenuFragment.this, messageFragment, "MessageFragment");
    }

    @Override
    public void showOptions(List<MenuOption> items, int parentId) {
        // Keeps only the titles, in list order, so the picker's positions follow the order of
        // items. The enabled flag is not passed on.
        final List<String> textOptions = new ArrayList<>();
        for (MenuOption item : items) {
            textOptions.add(item.title);
        }

        final PickerSettings.Builder builder = new PickerSettings.Builder();
        // The text color comes from the theme's ujet_white entry.
        builder.textColor = getUjetTheme().getThemeColor(R.color.ujet_white);

        final PickerSettings settings = builder.setItems(textOptions, parentId).build();

        picker.setSettings(settings);
        ViewStyler.stylePicker(getUjetTheme(), picker);
        // Reverses showStateMessage: the picker shows and the state text hides.
        picker.setVisibility(View.VISIBLE);
        stateView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        // The indicator shows while Next is disabled, e.g. false disables the button and shows the
        // indicator.
        nextButton.setEnabled(enabled);
        nextButton.setIndicatorVisible(!enabled);
    }

    @Override
    public boolean onScheduleFinished() {
        // True only while the fragment is attached and before its state is saved. The leaving
        // actions and showToast use it as their guard.
        return isAdded() && !isStateSaved();
    }

    @Override
    public void showLoading() {
        // Unlike showMenuDisabled, the indicator stays visible while loading.
        nextButton.setEnabled(false);
        nextButton.setIndicatorVisible(true);
        showStateMessage(R.string.ujet_common_loading);
    }

    @Override
    public void startChatService(int parentId) {
        Activity activity = getActivity();
        if (activity != null && onScheduleFinished()) {
            if (embedded) {
                ServiceLocator.createErrorPresenter(activity).handleError(UjetErrorCode.NETWORK_ERROR);
            } else {
                activity.finish();
                UjetChatService.start(activity, parentId);
            }
        }
    }

    @Override
    public void copyText(String phoneNumber) {
        Activity activity = getActivity();
        if (activity != null && onScheduleFinished()) {
            // Hands the number to PhoneUtils.dialPhoneNumber, then finishes the menu's activity.
            PhoneUtils.dialPhoneNumber(activity, phoneNumber);
            activity.finish();
        }
    }

    @Override
    public void sendEmail(String emailAddress, String ticketId) {
        final Activity activity = getActivity();
        // Only a null activity stops this method; unlike the leaving actions, it makes no
        // attachment or saved-state check.
        if (activity == null) {
            return;
        }

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the body is set
        // empty.
        final Uri data = Uri.fromParts("mailto", emailAddress, null);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, data);
        intent.putExtra(Intent.EXTRA_TEXT, "");

        // TextUtils.isEmpty covers both null and empty ticket ids. Ticket 1234 gives the subject
        // [1234].
        if (!TextUtils.isEmpty(ticketId)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s]", ticketId));
        }

        activity.startActivity(Intent.createChooser(intent, "Send email."));
    }

    @Override
    public void setOffline(boolean embedded) {
        // Stores the flag that startCallService and startChatService check; onConnected clears it.
        this.embedded = embedded;
    }

    @Override
    public void showMenuDisabled() {
        nextButton.setEnabled(false);
        // Next stays disabled with no indicator, and the disabled message replaces the picker.
        nextButton.setIndicatorVisible(false);
        showStateMessage(R.string.ujet_menu_disabled);
    }

    @Override
    public void scheduleCallback(boolean withPicker) {
        // With the picker, the menu's activity finishes and a separate time-picker activity is
        // launched. Without it, the time-picker fragment replaces this one inside the menu.
        if (withPicker) {
            Activity activity = getActivity();
            if (activity != null && onScheduleFinished()) {
                activity.finish();
                UjetScheduleTimePickerActivity.launch(activity);
            }
        } else {
            final ScheduleTimePickerFragment fragment =
                    ScheduleTimePickerFragment.newInstance();
            FragmentHelper.replaceDialogWithBackStack(MenuFragment.this, fragment, "ScheduleTimePickerFragment");
        }
    }

    @Override
    public void openChannel() {
        // With no fragment manager the fragment is detached, so there is nothing to replace.
        if (getFragmentManager() == null) {
            return;
        }

        FragmentHelper.replaceDialogWithBackStack(MenuFragment.this,
                ChannelFragment.newInstance(), "ChannelFragment");
    }

    @Override
    public void showServerError() {
        // Goes through showToast, which drops the message when detached or after state is saved.
        showToast(getString(R.string.ujet_error_server));
    }

    @Override
    public boolean hasNetwork() {
        return PermissionUtils.hasRecordAudioPermission(getActivity());
    }

    @Override
    public void requestPhonePermission() {
        // Code 3 leads to presenter.onPermissionGranted in onRequestPermissionsResult.
        int requestCode = 3;
        PermissionUtils.requestRecordAudioPermission(this, requestCode);
    }

    @Override
    public boolean hasPhonePermission() {
        // Checks the record-audio permission, the same one that both request methods ask for.
        return PermissionUtils.hasRecordAudioPermission(getActivity());
    }

    @Override
    public void requestCallPermission() {
        // Code 1 leads to presenter.onDisabledClicked once the permission check passes.
        int requestCode = 1;
        PermissionUtils.requestRecordAudioPermission(this, requestCode);
    }

    @Override
    public void onConnected() {
        // Clearing the flag lets startCallService and startChatService start their services again.
        embedded = false;
    }

    @Override
    public boolean canSendEmail() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // ACTION_SEND with message/rfc822 matches apps that accept email. At least one match makes
        // this return true.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        PackageManager packageManager = activity.getPackageManager();
        List activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }

    @Override
    public void showNoEmailClient() {
        showToast(getString(R.string.ujet_error_no_email_client));
    }

    @Override
    public void restartActivity() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The intent is read before finish so that the same launch intent can be started again
            // through the fragment.
            Intent intent = activity.getIntent();
            activity.finish();
            startActivity(intent);
        }
    }

    @Override
    public void showMenuUpdated() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Shows without the saved-state check that showToast applies.
            Toast.makeText(activity, R.string.ujet_menu_updated_alert, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void popBackStack() {
        // Removes the latest back-stack entry. It does nothing when the fragment is detached.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        fragmentManager.popBackStack();
    }

    @Override
    public void closeMenu() {
        Activity activity = getActivity();
        // Finishing is skipped when the fragment is detached or its state is saved, so an exit in
        // those states does nothing.
        if (activity != null && onScheduleFinished()) {
            activity.finish();
        }
    }

    @Override
    public void showWebPage() {
        // The web page is added on top of fragment_container rather than replacing this fragment,
        // and its back-stack entry is named after this fragment's tag.
        final WebPageFragment webpageFragment = WebPageFragment.newFaqInstance();
        final String webPageTagName = WebPageFragment.getTagName();
        FragmentManager fragmentManager = getFragmentManager();
        if (isAdded() && fragmentManager != null) {
            // commitAllowingStateLoss lets the commit go ahead even after state is saved, but
            // isAdded must still be true.
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, webpageFragment, webPageTagName)
                    .addToBackStack(getTag())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commitAllowingStateLoss();
        }
    }

    private void showToast(String message) {
        final FragmentActivity activity = getActivity();
        // Toasts are dropped when the fragment is detached or after its state is saved.
        if (activity != null && onScheduleFinished()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

}
