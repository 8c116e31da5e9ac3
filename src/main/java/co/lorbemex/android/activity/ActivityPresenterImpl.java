/*
 * Decides which screen the entry activity shows each time it resumes. It checks in a fixed
 * priority order: an already shown fragment, the running call, chat and in-app IVR services, a
 * pending in-app IVR call id, a stored call, a pending rating and the IVR flag, and otherwise it
 * starts a fresh session. All navigation goes through the view. Stored call, company and rating
 * data come from the local repository. In-app IVR arguments are saved and cleared through use
 * cases run by the handler. The callId, rated and ivrFlag fields carry intent-derived state across
 * start calls.
 */
package co.lorbemex.android.activity;

import android.text.TextUtils;

import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.inappivr.call.ClearInAppIvrCall;
import co.lorbemex.android.clean.inappivr.call.SaveInAppIvrCallArgs;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallKind;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.prefs.RatePreferences;
import co.lorbemex.android.libs.logging.Logger;

public final class ActivityPresenterImpl implements ActivityContract.ActivityPresenter {
    private final ActivityContract.ActivityView view;
    private final UseCaseHandler useCaseHandler;
    private final SaveInAppIvrCallArgs saveArgs;
    private final ClearInAppIvrCall clearCall;
    private final AppSettings appSettings;
    private final LocalRepository localRepository;

    /**
     * Set only by startInAppIvr; once non-null, start opens the in-app IVR screen whenever no
     * fragment or running service takes priority.
     */
    private Integer callId;
    /**
     * Set from the constructor and setRating; when true, restoreOrStart opens phone-number input
     * in InAppIvrCall mode instead of the entry or menu.
     */
    private Boolean rated;
    /**
     * Consumed once by start: when true the menu is shown and the flag is reset, so later resumes
     * fall through to the back-stack check.
     */
    private Boolean ivrFlag;

    ActivityPresenterImpl(
            ActivityContract.ActivityView view,
            AppSettings appSettings, LocalRepository repository,
            UseCaseHandler handler, SaveInAppIvrCallArgs saveArgs,
            ClearInAppIvrCall clearInAppIvrCall,
            Integer callId, Boolean fromUri, Boolean rated, Boolean ivrFlag) {
        this.view = Preconditions.requireNonNullValue(view);
        this.appSettings = appSettings;
        this.localRepository = repository;
        this.useCaseHandler = handler;
        this.saveArgs = saveArgs;
        this.clearCall = clearInAppIvrCall;

        // Both values are required; with either null no arguments are saved and callId stays null.
        if (callId != null && fromUri != null) {
            startInAppIvr(callId, fromUri);
        }

        this.rated = rated;
        this.ivrFlag = ivrFlag;
    }

    private void restoreOrStart(boolean hasFaqOnly) {
        // Stops if the view reports it is finishing or destroyed, so no fragment is replaced on a
        // dying activity.
        if (!view.onScheduleFinished()) {
            return;
        }

        // Order matters: a menu key wins over the rated flag, which wins over skipSplash; e.g.
        // menuKey null, rated true, skipSplash true shows phone input rather than the menu.
        if (appSettings.menuKey != null) {
            view.showMenu(false);
        } else if (rated != null && rated) {
            // Was IVR mode
            view.showPhoneNumberInput(CallMode.InAppIvrCall);
        } else if (appSettings.skipSplash) {
            if (hasFaqOnly) {
                view.showWebPage();
            } else {
                view.showMenu(true);
            }
        } else {
            // Welcome fragment
            view.showEntry();
        }
    }

    /**
     * True only when a company with an available FAQ setting exists and no menu key is set; a null
     * company gives false.
     */
    private boolean hasFaqOnly(CompanySettings company) {
        return company != null
                && company.faqSetting != null
                && company.faqSetting.isAvailable()
                && TextUtils.isEmpty(appSettings.menuKey);
    }

    @Override
    public void start() {
        // Every later branch navigates, so returning here keeps a resume from replacing what the
        // user already sees.
        if (!view.hasNoAppFragments()) {
            // Some app fragment was already shown
            return;
        }

        if (view.isCallServiceRunning()) {
            view.showCallScreen();
            return;
        }

        if (view.isChatServiceRunning()) {
            view.showChat();
            return;
        }

        if (view.isInAppIvrServiceRunning()) {
            Call2 call = localRepository.getCall();
            // Only a stored live call that is still active resumes the IVR screen; otherwise a
            // pending rating is shown, and if there is none the call is reset, the service stopped
            // and a new session started.
            if (call != null && CallKind.fromValue(call.type).isLiveCall() && call.isActive()) {
                Logger.log("Resume in-app ivr call");
                view.showInAppIvr();
                return;
            } else if (!resumeRating()) {
                // The call is not active anymore, reset it
                view.restartCall();
                view.stopInAppIvrService();
                startNewSession();
                return;
            } else {
                // Rating resumed
                return;
            }
        }

        // callId is set only when the activity arrived with a call id and a non-null fromUri flag.
        if (callId != null) {
            // Show in-app IVR
            view.showInAppIvr();
            return;
        }

        Call2 call = localRepository.getCall();
        // A stored call of any kind is resumed below (scheduled, incoming, action-only or live).
        boolean hasScheduledCall = call != null;
        // An inactive stored call skips the kind checks and falls through to the rating check
        // below.
        if (hasScheduledCall) {
            Call2 currentCall = localRepository.getCall();
            if (currentCall != null && currentCall.isActive()) {
                boolean showCall = false;
                // Scheduled calls already connecting or connected are attached to the call
                // service; any other scheduled state reopens the scheduled-call screen.
                if (CallKind.fromValue(currentCall.type) == CallKind.Scheduled) {
                    if (CallState.fromValue(currentCall.status) == CallState.Connecting ||
                            CallState.fromValue(currentCall.status) == CallState.Connected) {
                        view.startCallService(currentCall.getId());
                    } else {
                        view.showScheduledCall();
                    }
                    showCall = true;
                } else if (CallKind.fromValue(currentCall.type) == CallKind.Incoming) {
                    view.startCallService(currentCall.getId());
                    showCall = true;
                } else if (CallKind.fromValue(currentCall.type) == CallKind.ActionOnlyCall) {
                    view.showActionOnlyCall();
                    showCall = true;
                } else if (CallKind.fromValue(currentCall.type).isLiveCall()) {
                    view.showInAppIvr();
                    showCall = true;
                }

                // Reached when the call kind matches none of the four cases above; the method
                // still returns after starting the new session.
                if (!showCall) {
                    // Can't restore session for some reason
                    Logger.warn("Can't restore the communication so start new session");
                    startNewSession();
                }
                Logger.logFormat("Resume the call %d", currentCall.getId());

                // Don't do anything else
                return;
            }

            // A stored but inactive call ends the session: show the rating if one is pending, else
            // start over.
            if (!resumeRating()) {
                startNewSession();
            }
            return;
        }

        if (resumeRating()) {
            // Rating resumed
            return;
        }

        // ivrFlag is the activity's new_comm_state extra.
        if (ivrFlag != null && ivrFlag) {
            // Just start from the menu
            view.showMenu(false);
            ivrFlag = false;
            return;
        }

        // A new session starts only when the back stack is empty; otherwise the current fragments
        // stay.
        if (view.isBackStackEmpty()) {
            startNewSession();
        }
    }

    private void startInAppIvr(Integer callId, Boolean fromUri) {
        this.callId = callId;
        // Save the in-app ivr call args
        useCaseHandler.execute(
                saveArgs,
                new SaveInAppIvrCallArgs.SaveInAppIvrCallRequest(new InAppIvrCallArgs(callId, fromUri)));
    }

    /**
     * Returns true after opening the rating screen when the rate preferences allow it; otherwise
     * clears the stored rating so a later check does not resume it, and returns false.
     */
    private boolean resumeRating() {
        RatePreferences rateRepository = localRepository.getRateRepository();
        if (rateRepository.canRate()) {
            // Continue rating
            view.showCsat();
            Logger.debug("Resume rating");
            return true;
        }

        rateRepository.clearRating();
        return false;
    }

    /**
     * Order matters: the company is read before the session data is cleared, and restoreOrStart
     * runs last so it navigates from the reset state.
     */
    private void startNewSession() {
        Logger.debug("Start a new session");
        // Get the company
        boolean faqOnly = hasFaqOnly(localRepository.getCompany());
        // Reset authentication data
        view.invalidateSession();
        // Reset all the caches
        localRepository.clearSessionData();

        // Reset IVR state. Don't care about result
        useCaseHandler.execute(clearCall, new ClearInAppIvrCall.ClearInAppIvrCallRequest());
        // Restore or start new session
        restoreOrStart(faqOnly);
    }

    @Override
    public void showRating(Integer callId, Boolean fromUri) {
        startInAppIvr(callId, fromUri);

        if (!view.isInAppIvrServiceRunning()) {
            // Service isn't running, so show the in-app ivr screen
            view.showInAppIvr();
        }
    }

    @Override
    public void setRating(Boolean ivrMode) {
        this.rated = ivrMode;
    }
}
