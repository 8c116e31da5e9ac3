package com.jalvibex.library.send;

import android.app.Activity;

/**
 * The library's screen shown while a report is sent. Only its name is used here: the touch overlay
 * and the capture leave the library's own screens out.
 */
public class SendBundleActivity extends Activity {
}
