package com.jalvibex.library.activity;

import android.app.Activity;

/**
 * The library's report form. Only its name is used here: the touch overlay and the capture leave
 * the library's own screens out.
 */
public class FeedbackActivity extends Activity {
}
