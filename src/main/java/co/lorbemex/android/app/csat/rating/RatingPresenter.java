/*
 * Drives the after-contact rating screen: loadAgent picks the stored session to rate and finds its
 * agent, setStars and setFeedback record input, and sendRating posts the rating once. The agent
 * comes from the session itself, from the current call or chat with the same id, or from a network
 * fetch whose AgentCallback stores the session and shows the agent later. updateView chooses one
 * of three view layouts from the star count and the session's CSAT feedback setting. loadAgent
 * must run before stars above zero are rendered, because rendering then reads the session's
 * settings.
 */
package co.lorbemex.android.app.csat.rating;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.network.TaskCallbackAdapter;
import co.lorbemex.android.request.FeedbackRequest;
import co.lorbemex.android.response.RatingResponse;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Agent;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.libs.logging.Logger;

final class RatingPresenter implements RatingContract.Presenter {
    private final UjetApiClient api;
    final LocalRepository repository;
    final RatingContract.View view;

    /**
     * Session being rated, set by loadAgent; it is null until then, which setStars checks before
     * rendering.
     */
    Session rating;
    Agent agent;
    /**
     * Current star value; zero or below means no stars chosen yet.
     */
    int stars;
    String feedback;
    /**
     * Set before the request starts and not reset in this class, so any later sendRating call
     * returns at once.
     */
    private boolean rateSent;

    RatingPresenter(LocalRepository repository,
                           UjetApiClient api,
                           RatingContract.View view) {
        this.repository = Preconditions.requireNonNullValue(repository);
        this.view = Preconditions.requireNonNullValue(view);
        this.api = Preconditions.requireNonNullValue(api);
    }

    /**
     * Picks the layout: no stars shows the bare rating, otherwise the session's CSAT setting
     * decides whether a feedback field is shown. With stars at 3 and feedback enabled,
     * showRatingWithFeedback gets the agent, 3, the feedback text and the sent flag. Needs rating
     * to be set whenever stars is above zero.
     */
    private void updateView() {
        if (stars <= 0) {
            this.view.showRating(agent, stars);
        } else if (rating.getCsatSetting().feedbackEnabled) {
            this.view.showRatingWithFeedback(agent, stars, feedback, rateSent);
        } else {
            this.view.showRatingWithoutFeedback(agent, stars, rateSent);
        }
    }

    @Override
    public void loadAgent() {
        // Nothing to rate, so drop any stored rating and close the screen.
        if (!repository.getRateRepository().canRate()) {
            repository.getRateRepository().clearRating();
            view.finish();
        } else {
            rating = repository.getRateRepository().getRating();

            if (rating.agent != null) {
                agent = rating.agent;
            } else {
                // No agent on the stored session, so look at the live call or chat of the same
                // kind and id before going to the network.
                boolean isCall = rating instanceof Call2;
                int id = rating.getId();
                if (isCall) {
                    Call2 call = repository.getCall();
                    if (call != null && call.getId() == id && call.agent != null) {
                        agent = call.agent;
                        // Replaces the stored rating with the live call, which carries the agent.
                        repository.getRateRepository().setCallRating(call);
                    } else {
                        // Fetch the call; AgentCallback stores it and shows its agent when it
                        // arrives.
                        api.getCallWithCallback(id, new AgentCallback<Call2>());
                    }
                } else {
                    Chat chat = repository.getChat();
                    if (chat != null && chat.getId() == id && chat.agent != null) {
                        agent = chat.agent;
                        repository.getRateRepository().setChatRating(chat);
                    } else {
                        AgentCallback<Chat> callback = new AgentCallback<>();
                        // Chats are fetched with a GET to chats/{id} on the API base URL, and the
                        // adapter hands the parsed Chat to AgentCallback.
                        HttpRequest request = new HttpRequest.RequestBuilder(api.baseUrl, "chats/{chatId}", HttpMethod.Get)
                                .pathParam("chatId", id)
                                .build();
                        api.requestClient.enqueue(request, Chat.class, new TaskCallbackAdapter(callback));
                    }
                }
            }

            // Renders at once, with a null agent while a fetch is still pending.
            updateView();
        }
    }

    @Override
    public void setStars(int stars) {
        if (this.stars != stars) {
            this.stars = stars;
            // Only a session has been fetched may be able to show views
            if (rating != null) {
                updateView();
            }
        }
    }

    @Override
    public void setFeedback(String feedback) {
        this.feedback = feedback;
        // The view is given only the length of the text.
        view.showFeedbackLength(feedback.length());
    }

    @Override
    public void sendRating() {
        if (rateSent) {
            return;
        }

        // Reads stars from the view rather than the field, then allows only 1 to 5; a value of 0
        // or 6 re-renders the current state and sends nothing.
        this.stars = view.getStars();
        if (stars <= 0 || 5 < stars) {
            updateView();
            return;
        }

        rateSent = true;
        view.showProgress(true);

        // Posts stars and feedback to the session's resource path and id.
        api.rateCommunication(rating.getResourcePath(),
                rating.getId(),
                new FeedbackRequest(stars, feedback),
                new Callback<RatingResponse>() {

                    @Override
                    public void onResponse(HttpRequest request, Result2<RatingResponse> result) {
                        // Any response, 200 or not, ends as success: the code only changes the log
                        // line, and the stored rating is cleared either way.
                        if (result.code == 200) {
                            Logger.info("Rate send success [%s %d]",
                                    rating.getResourcePath(),
                                    rating.getId());
                        } else {
                            Logger.warn("Rate send error with code %d [%s %d]",
                                    result.code,
                                    rating.getResourcePath(),
                                    rating.getId());
                        }

                        view.showProgress(false);

                        // Clear rating after successfully sent
                        repository.getRateRepository().clearRating();

                        view.showSuccess();
                    }

                    @Override
                    public void onError(HttpRequest request, Throwable e) {
                        Logger.info(e, "Rate send error [%s %d]",
                                rating.getResourcePath(),
                                rating.getId());

                        view.showProgress(false);

                        // Store stars and feedback to preferences for future use
                        repository.getRateRepository().preferences.edit()
                                .putInt("co.lorbemex.android.rate.rating", stars).apply();
                        repository.getRateRepository().preferences.edit()
                                .putString("co.lorbemex.android.rate.feedback", feedback).apply();

                        view.showError();
                    }
                });
    }

    /**
     * Receives a fetched call or chat, makes it the stored rating and shows its agent. Any result
     * that is not a Call2 is cast to Chat. Failure only logs, leaving agent as it was.
     */
    final class AgentCallback<T extends Session> implements TaskCallback {
        @Override
        @SuppressWarnings("unchecked")
        public void onTaskSuccess(Object object) {
            T session = (T) object;
            if (session instanceof Call2) {
                repository.getRateRepository().setCallRating((Call2) session);
            } else {
                repository.getRateRepository().setChatRating((Chat) session);
            }
            agent = session.agent;
            view.showAgent(agent);
        }

        @Override
        public void onTaskFailure() {
            Logger.warn("Failed to get agent for rating");
        }
    }
}
