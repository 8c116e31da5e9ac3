/*
 * Renders the support-channel menu and carries out the navigation its presenter asks for. onCreate
 * builds the presenter and registers for connectivity broadcasts. onCreateView inflates and styles
 * every channel button hidden, stores its views by layout id, and wraps the scroll list with a
 * bottom fade. Each onResume calls presenter.start, and the show methods then reveal and wire
 * individual buttons; a tap goes to the presenter, which answers through startChat, startCall,
 * sendEmail or a picker method. Connectivity callbacks set the inCall flag that blocks starting a
 * chat or call.
 */
package co.lorbemex.android.app.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetErrorCode;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.activity.incomingcall.UjetScheduleTimePickerActivity;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment;
import co.lorbemex.android.app.call.scheduled.timepicker.ScheduleTimePickerFragment;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.network2.ConnectivityReceiver;
import co.lorbemex.android.clean.entity.menu.channel.Channel;
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel;
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel;
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.PhoneCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel;
import co.lorbemex.android.clean.util.VoipAvailability;
import co.lorbemex.android.common.util.DateUtils;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.common.util.ViewUtils2;
import co.lorbemex.android.common.util.FadeState;
import co.lorbemex.android.common.util.FadeAttachListener;
import co.lorbemex.android.common.util.FadeLayoutListener;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.service.UjetChatService;

/**
 * Acts both as the presenter's view and as the connectivity receiver's listener, so the same
 * instance is handed to ChannelPresenter twice in onCreate.
 */
public class ChannelFragment extends BaseFragment implements ChannelContract.ChannelView,
        ConnectivityReceiver.NetworkListener {

    private TextView titleView;

    private TextView descriptionView;

    private ChannelContract.Presenter presenter;

    /**
     * Maps each channel layout id to its holder; initChannelItem fills it in onCreateView, so
     * bindChannelItem and the waiting-time methods must not run before that or get returns null.
     */
    private SparseArray<ChannelHolder> channelViews = new SparseArray<>();

    /**
     * Set through setOffline and cleared by onConnected; while true, startChat and startCall show
     * NETWORK_ERROR instead of leaving the screen.
     */
    private boolean inCall;

    /**
     * Created once per fragment, so the registration in onCreate and the unregistration in
     * onDestroy refer to the same receiver object.
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);

    public static ChannelFragment newInstance() {
        return new ChannelFragment();
    }

    /**
     * Builds a fresh background for each item: the first drawable is white with a primary-color
     * outline, the second is filled and outlined in the primary color so it looks solid. Both
     * share stroke width and corner radius so switching states does not change the shape.
     */
    private StateListDrawable createItemBackground() {
        StateListDrawable itemBackground = ViewUtils2.createStateListDrawable(
                ViewUtils2.createRoundedDrawable(
                        ViewUtils2.getColor2(getActivity(), R.color.ujet_white),
                        getUjetTheme().primaryColor,
                        getResources().getDimensionPixelSize(R.dimen.ujet_channel_button_stroke),
                        getUjetTheme().buttonRadius
                ),
                ViewUtils2.createRoundedDrawable(
                        getUjetTheme().primaryColor,
                        getUjetTheme().primaryColor,
                        getResources().getDimensionPixelSize(R.dimen.ujet_channel_button_stroke),
                        getUjetTheme().buttonRadius
                )
        );
        return itemBackground;
    }

    /**
     * Returns a two-state icon built from one resource, or null when the drawable has no constant
     * state, in which case the icon view ends up empty.
     */
    private StateListDrawable createSelectorDrawable(Drawable original) {
        Drawable.ConstantState originalDrawableState = original.getConstantState();
        if (originalDrawableState != null) {
            // Two separate copies are made so the white filter applied to the second does not also
            // tint the first.
            Drawable defaultDrawable = originalDrawableState.newDrawable();
            Drawable hoveredDrawable = originalDrawableState.newDrawable();

            // SRC_ATOP paints only the icon's non-transparent pixels white, so its outline is
            // kept.
            hoveredDrawable.setColorFilter(
                    getResources().getColor(R.color.ujet_white),
                    PorterDuff.Mode.SRC_ATOP
            );

            return ViewUtils2.createStateListDrawable(defaultDrawable, hoveredDrawable);
        } else {
            return null;
        }
    }

    /**
     * Prepares one channel button: it starts hidden and becomes visible only when a bind call
     * reaches it, and its holder is stored under viewId for later text updates.
     */
    private void initChannelItem(View view, @IdRes int viewId, @DrawableRes int iconId) {
        FrameLayout layoutView = (FrameLayout) view.findViewById(viewId);
        layoutView.setVisibility(View.GONE);
        layoutView.setBackground(createItemBackground());

        Drawable iconDrawable = getResources().getDrawable(iconId);
        ImageView iconView = (ImageView) layoutView.findViewById(R.id.channel_icon);
        iconView.setImageDrawable(createSelectorDrawable(iconDrawable));

        ChannelHolder channelHolder = new ChannelHolder();
        channelHolder.layout = layoutView;

        TextView nameView = (TextView) layoutView.findViewById(R.id.channel_name);
        channelHolder.name = nameView;
        // Name text uses the same primary and white pair as the icon and background, in the same
        // argument order.
        channelHolder.name.setTextColor(
                ViewUtils2.createColorStateList(
                        getUjetTheme().primaryColor,
                        ViewUtils2.getColor2(getActivity(), R.color.ujet_white)
                )
        );

        channelHolder.description = (TextView) layoutView.findViewById(R.id.channel_description);
        channelViews.put(viewId, channelHolder);
    }

    /**
     * Shows and wires a button for a channel delivered by the presenter. A descriptionId of 0
     * means no subtitle: email, phone call and voicemail pass 0, so their description view is
     * hidden.
     */
    private void bindChannelItem(@IdRes int viewId,
                                 @StringRes int nameId,
                                 @StringRes int descriptionId,
                                 final Channel channel) {
        ChannelHolder channelHolder = channelViews.get(viewId);
        // The listener captures this particular channel object; binding again replaces the
        // listener, so a tap always reports the most recently bound channel.
        channelHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                presenter.onChannelClicked(channel);
            }
        });

        channelHolder.layout.setVisibility(View.VISIBLE);

        String name = getString(nameId);
        String description = descriptionId == 0 ? null : getString(descriptionId);
        // An empty string resource hides the label instead of leaving a blank line in the button.
        if (TextUtils.isEmpty(name)) {
            channelHolder.name.setVisibility(View.GONE);
        } else {
            channelHolder.name.setText(name);
            channelHolder.name.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(description)) {
            channelHolder.description.setVisibility(View.GONE);
        } else {
            channelHolder.description.setText(description);
            channelHolder.description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the argument in inCall, so offline state reuses the flag that gates starting a chat
     * or call.
     */
    @Override
    public void setOffline(boolean inCall) {
        this.inCall = inCall;
    }


    @Override
    public void onConnected() {
        this.inCall = false;
    }

    /**
     * The presenter is built before any view exists; nothing here calls it, so its first work
     * happens in onResume through start.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new ChannelPresenter(ServiceLocator.getConfig(),
                this,
                getSettings(),
                LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()),
                getApiClient(),
                this,
                ServiceLocator.getCallRouter(),
                ServiceLocator.createTicketUseCase(getActivity()),
                ServiceLocator.createProfileUseCase(getActivity()),
                ServiceLocator.createAgentUseCase(getActivity()),
                ServiceLocator.createPushUseCase(getActivity())
        );

        // Registered on the host activity and paired with unregisterReceiver in onDestroy;
        // getActivity must be non-null at this point.
        getActivity().registerReceiver(
                connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first leaves only the exit item, whatever the activity or earlier fragments
        // added.
        menu.clear();
        inflater.inflate(R.menu.ujet_menu_exit, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view =
                inflater.inflate(R.layout.ujet_fragment_channels, container, false);

        ViewStyler.applyBackground(getUjetTheme(), view);

        titleView = (TextView) view.findViewById(R.id.title_view);
        ViewStyler.applyTypeface(getUjetTheme(), titleView);
        titleView.setText(getString(R.string.ujet_channel_title));

        descriptionView = (TextView) view.findViewById(R.id.description);
        ViewStyler.applyTypeface(getUjetTheme(), descriptionView);
        descriptionView.setText(R.string.ujet_channel_description);

        // Every item, including video call, starts hidden; only the show methods below make one
        // visible. Instant call, phone call and voicemail share the same icon.
        initChannelItem(view, R.id.channel_email, R.drawable.ujet_ic_email);
        initChannelItem(view, R.id.channel_chat, R.drawable.ujet_ic_chat);
        initChannelItem(view, R.id.channel_scheduled_call, R.drawable.ujet_ic_scheduled);
        initChannelItem(view, R.id.channel_instant_call, R.drawable.ujet_ic_call_now);
        initChannelItem(view, R.id.channel_phone_call, R.drawable.ujet_ic_call_now);
        initChannelItem(view, R.id.channel_voicemail, R.drawable.ujet_ic_call_now);
        initChannelItem(view, R.id.channel_video_call, R.drawable.ujet_ic_video_call);

        // The wrap runs only when the scroll view has a context, a ViewGroup parent and a live
        // tree observer; otherwise the list stays as inflated, without a fade.
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.channel_list_view);
        if (scrollView.getContext() != null && scrollView.getParent() instanceof ViewGroup
                && scrollView.getViewTreeObserver().isAlive()) {
            final Context context = scrollView.getContext();
            final ViewGroup scrollViewParent = (ViewGroup) scrollView.getParent();
            // The scroll view has to leave its parent before the wrapper can take it, since a view
            // can have only one parent.
            scrollViewParent.removeView(scrollView);

            final RelativeLayout linearLayout = new RelativeLayout(context);
            linearLayout.setLayoutParams(scrollView.getLayoutParams());
            linearLayout.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams unmarginedLayoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            // The wrapper takes the scroll view's original layout params; the scroll view fills the wrapper
            scrollView.setLayoutParams(unmarginedLayoutParams);
            linearLayout.addView(scrollView);

            // A 25 dp strip pinned to the wrapper's bottom holds the gradient that overlays the
            // end of the list.
            final RelativeLayout.LayoutParams fadeLayoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            (int) ViewUtils2.dpToPx(context, 25));
            fadeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            final Drawable fadeDrawable =
                    ContextCompat.getDrawable(context, R.drawable.ujet_list_view_fading_gradient);

            final View fadeView = new View(context);
            fadeView.setBackground(fadeDrawable);
            fadeView.setLayoutParams(fadeLayoutParams);
            // Added after the scroll view, so it draws on top of the list.
            linearLayout.addView(fadeView);

            // FadeState is shared with the attach listener, while the layout listener is given the
            // scroll and fade views directly.
            final FadeState fadeState = new FadeState(scrollView, fadeView);

            scrollView.addOnAttachStateChangeListener(
                    new FadeAttachListener(scrollView, fadeState));
            scrollView.addOnLayoutChangeListener(new FadeLayoutListener(scrollView, fadeView));

            // addView without an index appends the wrapper as the parent's last child.
            scrollViewParent.addView(linearLayout);
        }

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Exit closes the whole host activity, not just this fragment, and the item counts as
        // handled even when the activity is already gone.
        if (item.getItemId() == R.id.ujet_menu_item_exit) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code is passed on; the permissions and grant results are dropped here.
        presenter.handlePermissionResult(requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a picker or another app asks the presenter to
        // refresh the menu again.
        presenter.start();
    }

    @Override
    public void showChatChannel(ChatChannel channel) {
        // The waiting-time resource is set here as plain text; showChatWaitingTime later replaces
        // it with a formatted duration.
        bindChannelItem(
                R.id.channel_chat,
                R.string.ujet_channel_menu_chat,
                R.string.ujet_channel_menu_waiting_time,
                channel);
    }

    @Override
    public void showEmailChannel(EmailChannel channel) {
        bindChannelItem(
                R.id.channel_email,
                R.string.ujet_channel_menu_email,
                0,
                channel);
    }

    @Override
    public void showInstantCallChannel(InstantCallChannel channel) {
        bindChannelItem(
                R.id.channel_instant_call,
                R.string.ujet_channel_menu_instant_call,
                R.string.ujet_channel_menu_waiting_time,
                channel);
    }

    @Override
    public void showPhoneCallChannel(PhoneCallChannel channel) {
        bindChannelItem(
                R.id.channel_phone_call,
                R.string.ujet_channel_menu_instant_call,
                0,
                channel);
    }

    @Override
    public void showScheduledCallChannel(ScheduledCallChannel channel) {
        bindChannelItem(
                R.id.channel_scheduled_call,
                R.string.ujet_channel_menu_scheduled_call,
                R.string.ujet_channel_menu_scheduled_call_subtitle,
                channel);
    }

    @Override
    public void showVoicemailChannel(VoicemailChannel channel) {
        bindChannelItem(
                R.id.channel_voicemail,
                R.string.ujet_channel_menu_voicemail,
                0,
                channel);
    }

    /**
     * Returns silently when detached. The activity reference is taken before finish, so it can
     * still serve as the context for starting the chat service.
     */
    @Override
    public void startChat(int phoneCallChannelId) {
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        if (inCall) {
            ServiceLocator.createErrorPresenter(activity).handleError(UjetErrorCode.NETWORK_ERROR);
            return;
        }
        activity.finish();
        UjetChatService.start(activity, phoneCallChannelId);
    }

    @Override
    public void showPhoneNumberInput(CallMode callMode) {
        PhoneNumberInputFragment phoneNumberInputFragment =
                PhoneNumberInputFragment.newInstance(callMode);

        FragmentHelper.replaceDialogWithBackStack(this, phoneNumberInputFragment,
                "PhoneNumberInputFragment");
    }

    @Override
    public void showDescription(String content) {
        // content is substituted into the description resource and the result is parsed as HTML,
        // so markup in either shows as styling.
        String description = getString(R.string.ujet_channel_description, content);

        Spanned htmlContent = Html.fromHtml(description);
        descriptionView.setText(htmlContent);
    }

    /**
     * Empty or null values keep the current text, so the defaults set in onCreateView remain
     * unless replaced.
     */
    @Override
    public void showTitleAndDescription(String title, String description) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
        }
    }

    @Override
    public void openScheduleTimePicker(boolean launchActivity) {
        if (launchActivity) {
            Activity activity = getActivity();
            if (activity == null || !isAdded()) {
                return;
            }
            activity.finish();
            UjetScheduleTimePickerActivity.launch(activity);
        } else {
            ScheduleTimePickerFragment scheduleTimePickerFragment =
                    ScheduleTimePickerFragment.newInstance();

            FragmentHelper.replaceDialogWithBackStack(
                    this, scheduleTimePickerFragment, "ScheduleTimePickerFragment");
        }
    }

    @Override
    public boolean onScheduleFinished() {
        // Reports whether the fragment is still attached to its activity.
        return isAdded();
    }

    /**
     * Defaults to true when the host is not a UjetActivity or has no VoipAvailability yet, so VoIP
     * counts as available unless reported otherwise.
     */
    @Override
    public boolean isVoipAvailable(double queueId) {
        FragmentActivity activity = getActivity();
        if (activity instanceof UjetActivity) {
            VoipAvailability voipAvailability = ((UjetActivity) activity).voipAvailability;

            if (voipAvailability != null) {
                return voipAvailability.isAvailable(queueId);
            }
        }

        return true;
    }

    @Override
    public void showMenuUpdated() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, R.string.ujet_menu_updated_alert, Toast.LENGTH_LONG).show();
    }

    @Override
    public void restartActivity() {
        // The launching intent is read before finish and started again, recreating the screen with
        // its original extras.
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            activity.finish();
            startActivity(intent);
        }
    }

    /**
     * Only the text changes; visibility stays as bindChannelItem left it. A negative waitingTime
     * fills the template with an empty string, so -1 gives the label with no duration, while 0 or
     * more is formatted by DateUtils.formatDuration.
     */
    @Override
    public void showInstantCallWaitingTime(int waitingTime) {
        ChannelHolder holder = channelViews.get(R.id.channel_instant_call);
        String description;
        if (waitingTime >= 0) {
            final String duration = DateUtils.formatDuration(getActivity(), waitingTime);
            description = getString(R.string.ujet_channel_menu_waiting_time, duration);
        } else {
            description = getString(R.string.ujet_channel_menu_waiting_time, "");
        }
        holder.description.setText(Html.fromHtml(description));
    }

    /**
     * Same rules as showInstantCallWaitingTime, applied to the chat button; called before
     * onCreateView, the holder lookup returns null.
     */
    @Override
    public void showChatWaitingTime(int waitingTime) {
        ChannelHolder holder = channelViews.get(R.id.channel_chat);
        String description;
        if (waitingTime >= 0) {
            final String duration = DateUtils.formatDuration(getActivity(), waitingTime);
            description = getString(R.string.ujet_channel_menu_waiting_time, duration);
        } else {
            description = getString(R.string.ujet_channel_menu_waiting_time, "");
        }

        holder.description.setText(Html.fromHtml(description));
    }

    @Override
    public boolean hasEmailClient() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        final List<ResolveInfo> emailApps = activity.getPackageManager().queryIntentActivities(
                intent, 0);
        return emailApps.size() > 0;
    }

    @Override
    public void sendEmail(String mailAddress, String subject) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email addresses.
        // A subject of Billing goes out as [Billing]; an empty subject adds no subject extra.
        final Uri dataUri = Uri.fromParts("mailto", mailAddress, null);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, dataUri);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        if (!TextUtils.isEmpty(subject)) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s]", subject));
        }

        activity.startActivity(Intent.createChooser(emailIntent, "Send email."));
    }

    @Override
    public void showNoEmailClientError() {
        Toast.makeText(getActivity(), R.string.ujet_error_no_email_client, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void showAudioPermissionDenied() {
        Toast.makeText(
                getActivity(),
                R.string.ujet_error_ujet_audio_permission_denied_android,
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    public void goBack() {
        final FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }

        manager.popBackStack();
    }

    @Override
    public void startCall(int type, String phoneCallChannelId) {
        final Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        // Only one call or chat can run at a time. NETWORK_ERROR is shown and the screen stays
        // open.
        if (inCall) {
            ServiceLocator.createErrorPresenter(activity).handleError(UjetErrorCode.NETWORK_ERROR);
            return;
        }

        activity.finish();
        UjetCallService.startCall(activity, type, phoneCallChannelId);
    }

    @Override
    public void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Holds one channel button's views, stored in channelViews so later calls can update text
     * without looking the views up again.
     */
    final class ChannelHolder {
        FrameLayout layout;

        TextView name;

        TextView description;
    }

}
