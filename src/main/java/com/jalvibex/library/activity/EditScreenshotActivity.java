package com.jalvibex.library.activity;

import android.app.Activity;

/**
 * The library's screen for marking up a report's screenshot. Only its name is used here: the touch
 * overlay and the capture leave the library's own screens out.
 */
public class EditScreenshotActivity extends Activity {
}
