/*
 * Hosts ScheduleTimePickerFragment alone under a toolbar tinted with the theme's primary color, so
 * another activity can open the picker with launch.
 */
package co.lorbemex.android.activity.incomingcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import co.lorbemex.android.R;
import co.lorbemex.android.app.call.scheduled.timepicker.ScheduleTimePickerFragment;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.internal.ServiceLocator;

/**
 * Hosts the time picker of a scheduled call on its own, outside the support menu's activity.
 */
public class UjetScheduleTimePickerActivity extends BaseActivity {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, UjetScheduleTimePickerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared main layout must provide the toolbar and fragment_container ids used below.
        setContentView(R.layout.ujet_activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(UjetTheme.getInstance(this, ServiceLocator.getConfig()).primaryColor);
        setSupportActionBar(toolbar);
        // The tag lookup finds the fragment the fragment manager restored after recreation, such
        // as a rotation, so a second picker is not stacked on top.
        if (getSupportFragmentManager().findFragmentByTag("ScheduleTimePickerFragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ScheduleTimePickerFragment.newInstance(), "ScheduleTimePickerFragment")
                    .commit();
        }
    }
}
