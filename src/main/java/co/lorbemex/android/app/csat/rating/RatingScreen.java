/*
 * Finds the rating views in the activity's layout and creates RatingPresenter with the local
 * repository and an API client. User input goes to the presenter: star changes as whole stars,
 * every feedback edit as the full text, and send presses. The presenter answers through the show
 * methods, which toggle the feedback area and the send button. loadAgent is called last, so every
 * listener is in place before the first show call.
 */
package co.lorbemex.android.app.csat.rating;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import co.lorbemex.android.R;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Agent;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * The rating screen's views (layout ujet_activity_csat) bound to {@link RatingPresenter}.
 */
public final class RatingScreen implements RatingContract.View {

    private final Activity activity;
    private final RatingContract.Presenter presenter;
    private final TextView agentName;
    private final RatingBar stars;
    private final EditText feedback;
    private final TextView feedbackLength;
    private final FancyButton send;
    private final ProgressBar progress;

    public RatingScreen(Activity activity) {
        this.activity = activity;
        agentName = activity.findViewById(R.id.agent_name);
        stars = activity.findViewById(R.id.rating_bar);
        feedback = activity.findViewById(R.id.feedback);
        feedbackLength = activity.findViewById(R.id.feedback_length);
        send = activity.findViewById(R.id.send);
        progress = activity.findViewById(R.id.progressBar);
        presenter = new RatingPresenter(
                LocalRepository.getInstance(activity, ServiceLocator.getConfig()),
                ServiceLocator.createApiClient(activity), this);
        // The float rating is cast down, so 3.5 stars becomes 3. The listener ignores fromUser, so
        // changes made in code are forwarded too.
        stars.setOnRatingBarChangeListener((bar, rating, fromUser) -> presenter.setStars((int) rating));
        feedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole text is sent after each edit, so the presenter always holds the
                // current feedback.
                presenter.setFeedback(s.toString());
            }
        });
        send.setOnClickListener(v -> presenter.sendRating());
        presenter.loadAgent();
    }

    @Override
    public void showRating(Agent agent, int stars) {
        showAgent(agent);
        feedback.setVisibility(View.GONE);
        feedbackLength.setVisibility(View.GONE);
        send.setEnabled(false);
    }

    @Override
    public void showRatingWithFeedback(Agent agent, int stars, String text, boolean sent) {
        showAgent(agent);
        feedback.setVisibility(View.VISIBLE);
        feedbackLength.setVisibility(View.VISIBLE);
        // A true sent flag disables send, so a rating already sent cannot be submitted again from
        // this screen.
        send.setEnabled(!sent);
    }

    @Override
    public void showRatingWithoutFeedback(Agent agent, int stars, boolean sent) {
        showAgent(agent);
        feedback.setVisibility(View.GONE);
        feedbackLength.setVisibility(View.GONE);
        send.setEnabled(!sent);
    }

    @Override
    public void showAgent(Agent agent) {
        // A null agent shows an empty name instead of throwing.
        agentName.setText(agent != null ? agent.getDisplayName() : "");
    }

    @Override
    public void showFeedbackLength(int length) {
        feedbackLength.setText(String.valueOf(length));
    }

    @Override
    public int getStars() {
        return (int) stars.getRating();
    }

    @Override
    public void showProgress(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Progress is shown twice: by the separate bar and by the send button's own indicator.
        send.setIndicatorVisible(visible);
    }

    @Override
    public void showSuccess() {
        finish();
    }

    @Override
    public void showError() {
        Toast.makeText(activity, R.string.ujet_error_request, Toast.LENGTH_LONG).show();
        // Send is enabled again so the user can retry after the error toast.
        send.setEnabled(true);
    }

    @Override
    public void finish() {
        activity.finish();
    }
}
