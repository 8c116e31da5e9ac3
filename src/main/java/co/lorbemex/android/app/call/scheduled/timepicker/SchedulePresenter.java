/*
 * Loads the time slots for a menu and turns them into picker labels for the scheduling screen.
 * start fetches a menu id and a language through two separate use cases, and both callbacks call
 * loadTimeSlots. That method waits until both values are known, then requests
 * menus/{menuId}/time_slots with the language as a query parameter. The raw slot strings are kept
 * beside their labels, and selectedIndex tracks the picker so onNextClicked can store the chosen
 * slot's date in the repository. Every view update is guarded by the view's onScheduleFinished
 * check.
 */
package co.lorbemex.android.app.call.scheduled.timepicker;

import android.content.Context;

import co.lorbemex.android.R;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.clean.menu.interactor.MenuCountRequest;
import co.lorbemex.android.common.util.DateUtils;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;

import java.util.Date;
import java.util.Locale;

final class SchedulePresenter implements ScheduleTimePickerContract.Presenter {

    final LocalRepository repository;
    final Context context;
    final ScheduleTimePickerContract.View view;
    private final UjetApiClient api;
    private final LanguageRequest languageUseCase;
    private final MenuCountRequest phoneNumberUseCase;
    private final UseCaseHandler useCaseRunner;
    /**
     * Position of the chosen slot in timeSlots. Each load resets it to 0 and then moves it to the
     * slot matching the repository's saved date; the picker updates it through onItemSelected.
     */
    private int selectedIndex;
    /**
     * Raw slot strings from the server, each read with DateUtils.parseDate; null until the first
     * successful response.
     */
    String[] timeSlots;
    /**
     * Labels line up with timeSlots one for one, except that an empty slot list yields a single
     * "no available time" label.
     */
    String[] timeSlotLabels;
    String language;
    private int menuId;
    /**
     * Kept apart from menuId because an int starts at 0, and a loaded 0 is a real result that
     * loadTimeSlots treats as an error, not as "not yet loaded".
     */
    private boolean menuIdLoaded;

    SchedulePresenter(final Context context, LocalRepository repository,
            UjetApiClient api, ScheduleTimePickerContract.View view,
            final UseCaseHandler useCaseRunner,
            final MenuCountRequest phoneNumberUseCase,
            final LanguageRequest languageUseCase
    ) {
        this.context = context;
        this.repository = repository;
        this.api = api;
        this.view = view;
        this.useCaseRunner = useCaseRunner;
        this.phoneNumberUseCase = phoneNumberUseCase;
        this.languageUseCase = languageUseCase;
    }

    @Override
    public final void start() {
        view.showLoading();
        // The two requests are started without waiting on each other, so their callbacks can
        // arrive in either order. Neither language nor menuIdLoaded is cleared here, so on a later
        // start either callback alone can reach the request.
        useCaseRunner.execute(phoneNumberUseCase,
                new MenuCountRequest.MenuCountParams(),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(final Object response) {
                        MenuCountRequest.MenuCountResult result =
                                (MenuCountRequest.MenuCountResult) response;
                        menuId = result.count;
                        menuIdLoaded = true;

                        // Both callbacks call loadTimeSlots. It returns early while the language
                        // or the menu id is still not loaded.
                        loadTimeSlots();
                    }

                    @Override
                    public void onError() {
                        // A failed menu lookup shows the menu-updated alert and closes the screen;
                        // the fragment closes it by restarting its activity.
                        if (view.onScheduleFinished()) {
                            view.showMenuUpdatedAlert();
                            view.closeScreen();
                        }
                    }
                });

        // language
        useCaseRunner.executeWithListener(languageUseCase, new LanguageRequest.LanguageParams(),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(final Object response) {
                        LanguageRequest.LanguageResult result =
                                (LanguageRequest.LanguageResult) response;
                        language = result.language;

                        loadTimeSlots();
                    }

                    @Override
                    public void onError() {
                        if (view.onScheduleFinished()) {
                            view.showError();
                        }
                    }
                });
    }

    @Override
    public final void onItemSelected(final int index) {
        this.selectedIndex = index;
    }

    @Override
    public final void onNextClicked() {
        // Parses the string again, so the stored Date is compared with an equally parsed Date on
        // the next load. The next button is enabled only after a non-empty load, so timeSlots
        // holds selectedIndex when this runs from it.
        repository.setScheduledDate(DateUtils.parseDate(timeSlots[selectedIndex]));
        view.openPhoneNumberInput(CallMode.Scheduled);
    }

    /**
     * Runs only after both start callbacks have delivered. It then issues one HTTP request, builds
     * the labels and pushes them to the view.
     */
    final void loadTimeSlots() {
        if (language == null || !menuIdLoaded) {
            return;
        }

        // Only reached once the language and menu id are known. A menuId of 0 shows an error instead of
        // requesting menus/0.
        if (menuId == 0) {
            if (view.onScheduleFinished()) {
                view.showError();
            }
            return;
        }

        // The {menuId} placeholder is filled by pathParam. With menuId 12 and language "en", this
        // is a GET to menus/12/time_slots?lang=en against api.baseUrl.
        HttpRequest httpRequest = new HttpRequest.RequestBuilder(api.baseUrl, "menus/{menuId}/time_slots", HttpMethod.Get)
                .pathParam("menuId", menuId)
                .queryParam("lang", language)
                .build();
        api.requestClient.enqueue(httpRequest, String[].class, new Callback<String[]>() {

            @Override
            public void onResponse(final HttpRequest request, final Result2<String[]> result) {
                timeSlots = result.body;

                // A missing body counts as a failure, while an empty array is a valid "no slots"
                // answer handled below.
                if (timeSlots == null) {
                    if (view.onScheduleFinished()) {
                        view.showError();
                    }
                    return;
                }

                String[] labels = new String[timeSlots.length];
                if (timeSlots.length == 0) {
                    labels = new String[]{
                            context.getString(R.string.ujet_schedule_time_no_available_time)
                    };
                } else {
                    for (int i = 0; i < timeSlots.length; i++) {
                        Date date = DateUtils.parseDate(timeSlots[i]);
                        String label;
                        // Only the first slot gets a day prefix, counted from now by
                        // DateUtils.daysBetween; later slots show the time alone.
                        if (i == 0) {
                            Date now = new Date();
                            int days = DateUtils.daysBetween(now, date);
                            String time = DateUtils.formatTime(date);
                            if (days == 0) {
                                //today
                                label = time;
                            } else if (days == 1) {
                                //tomorrow
                                label = String.format(
                                        context.getString(R.string.ujet_schedule_time_tomorrow),
                                        time);
                            } else {
                                //other day
                                String day = String.format(Locale.US, "%d %s ",
                                        days, context.getString(R.string.ujet_time_days));
                                label = String.format("%s%s", day, time);
                            }
                        } else {
                            label = DateUtils.formatTime(date);
                        }
                        labels[i] = label;
                    }
                }
                timeSlotLabels = labels;
                selectedIndex = 0;
                // get selected index for scheduled date
                Date scheduledDate = repository.getScheduledDate();
                // The saved date is compared by Date.equals and the first match wins. With no
                // saved date or no match, the first slot stays selected.
                if (scheduledDate != null) {
                    for (int i = 0; i < timeSlots.length; i++) {
                        if (scheduledDate.equals(DateUtils.parseDate(timeSlots[i]))) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
                if (view.onScheduleFinished()) {
                    view.showTimeSlots(timeSlotLabels, selectedIndex);
                    // enable next button if there's time slots
                    if (timeSlots.length > 0) {
                        view.enableNextButton();
                    }
                }
            }

            @Override
            public void onError(final HttpRequest request, final Throwable t) {
                // Network failures end in the same error text as a null body.
                if (view.onScheduleFinished()) {
                    view.showError();
                }
            }
        });
    }
}
