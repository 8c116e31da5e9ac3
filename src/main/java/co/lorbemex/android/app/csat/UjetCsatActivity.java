/*
 * Shows the rating screen. onCreate sets the csat layout, colours the toolbar with the theme's
 * primary colour and makes it the action bar. It then hands the activity to RatingScreen, which
 * binds the views and loads the agent. Both start methods add FLAG_ACTIVITY_NEW_TASK, so they can
 * be called with a non-activity Context.
 */
package co.lorbemex.android.app.csat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import co.lorbemex.android.R;
import co.lorbemex.android.app.csat.rating.RatingScreen;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.internal.ServiceLocator;

/**
 * Rating after a call or a chat: stars and, when the session asks for it, written feedback.
 */
public class UjetCsatActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, UjetCsatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The same screen, opened after a chat whose survey is rated here. */
    public static void startWithSurvey(Context context) {
        Intent intent = new Intent(context, UjetCsatActivity.class);
        intent.putExtra("survey", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ujet_activity_csat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(UjetTheme.getInstance(this, ServiceLocator.getConfig()).primaryColor);
        setSupportActionBar(toolbar);
        // The layout is set before this line, so RatingScreen's findViewById calls find the views.
        // The object is not kept in a field; it is reached through the listeners it registers on
        // those views.
        new RatingScreen(this);
    }
}
