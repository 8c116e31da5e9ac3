/*
 * Shows an incoming-call screen for the call id passed by launch: the title names the company from
 * the config, answering finishes the screen and hands the id to UjetCallService.attachCall, and
 * declining only finishes. Both buttons are styled from the UjetTheme built from that same config.
 */
package co.lorbemex.android.activity.incomingcall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import co.lorbemex.android.R;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.service.UjetCallService;

/**
 * Announces the support call that was scheduled: answering attaches the call service to it.
 */
public class UjetIncomingCallActivity extends BaseActivity {

    public static void launch(Context context, int callId) {
        Intent intent = new Intent(context, UjetIncomingCallActivity.class);
        intent.putExtra("call_id", callId);
        // NEW_TASK is needed because the context passed in need not be an Activity, and starting
        // an activity from any other context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ujet_activity_incoming_call);
        // An intent without call_id gives 0, which answering passes to attachCall unchanged.
        final int callId = getIntent().getIntExtra("call_id", 0);
        UjetTheme theme = UjetTheme.getInstance(this, ServiceLocator.getConfig());
        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.ujet_action_only_call_title, ServiceLocator.getConfig().companyName));
        FancyButton answer = findViewById(R.id.answer_button);
        ViewStyler.applyPrimaryButtonStyle(theme, answer);
        answer.setOnClickListener(v -> {
            finish();
            UjetCallService.attachCall(this, callId);
        });
        FancyButton decline = findViewById(R.id.decline_button);
        ViewStyler.applyOutlineButtonStyle(theme, decline);
        decline.setOnClickListener(v -> finish());
    }
}
