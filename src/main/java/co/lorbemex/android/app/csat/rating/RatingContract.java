/*
 * The presenter pushes rating state to the View through the show methods and can read the bar
 * through getStars. The View reports star changes, feedback text and the send press back through
 * the Presenter.
 */
package co.lorbemex.android.app.csat.rating;

import co.lorbemex.android.data.model.Agent;

/**
 * Contract between the rating screen and {@link RatingPresenter}.
 */
public interface RatingContract {

    interface View {
        void showRating(Agent agent, int stars);

        void showRatingWithFeedback(Agent agent, int stars, String feedback, boolean sent);

        void showRatingWithoutFeedback(Agent agent, int stars, boolean sent);

        void showAgent(Agent agent);

        void showFeedbackLength(int length);

        int getStars();

        void showProgress(boolean visible);

        void showSuccess();

        void showError();

        void finish();
    }

    interface Presenter {
        void loadAgent();

        void setStars(int stars);

        void setFeedback(String feedback);

        void sendRating();
    }
}
