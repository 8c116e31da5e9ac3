/*
 * Runs VoIP network checks inside a hidden WebView and judges from their results whether calls are
 * likely to work. loadWebView must come first: it builds the WebView, loads the bundled test page,
 * sets the UDP timeout there and then runs the caller's callback. fetchIceToken posts to the API
 * for ICE tokens, injects the token into the page and then starts a test runner, whose script
 * reports back through the JavaScript interface that stores bandwidth and UDP time. isAvailable
 * weighs those values, plus latency totals filled in under lock by a separate task, against
 * thresholds scaled by a passing rate.
 */
package co.lorbemex.android.clean.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.TaskCallbackAdapter;
import co.lorbemex.android.request.VoipProvidersRequest;
import co.lorbemex.android.clean.data.session.SessionData;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.libs.logging.Logger;

import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * This class executes network tests on twilio-network-test.html page loaded on WebView.
 * Also, it measures latency to the API server to ensure the connectivity.
 */
public final class VoipAvailability {

  /**
   * Sent to the page as window.udp_timeout and also the base of the UDP limit in isAvailable, so
   * udpTime must use the same unit.
   */
  private static final long UDP_TIMEOUT = 15000L;
  private static final String TWILIO_NETWORK_HTML =
          "file:///android_asset/twilio/twilio-network-test.html";

  /**
   * Last measured bandwidth
   */
  double bandwidth;

  /**
   * Elapsed time to establish UDP connection
   */
  double udpTime;

  /**
   * Sum of the latency to the API server
   */
  double latencySum;

  /**
   * The count of the latency measurements
   */
  int latencyCount;

  /**
   * Current activity
   */
  public Activity activity;

  /**
   * WebView to execute web-based tests
   */
  public WebView webView;

  /**
   * API client used to fetch the Twilio token
   */
  public UjetApiClient client;

  /**
   * Executor given by the caller
   */
  public Executor executor;
  /**
   * An inner-class instance, so its callbacks write the bandwidth and udpTime fields of this
   * object.
   */
  private final Object jsInterface = new TwilioNetworkTestJsInterface();
  /**
   * Guards latencySum and latencyCount, which the latency task updates from another thread;
   * bandwidth and udpTime are not read or written under it.
   */
  final Object lock = new Object();

  public VoipAvailability(final Activity activity, final UjetApiClient client,
                          final Executor executor) {
    this.activity = activity;
    this.client = client;
    this.executor = executor;

    // -1 marks a value as not measured; isAvailable skips any check whose value is still negative,
    // so a failed or unfinished test never makes the result false.
    bandwidth = -1;
    udpTime = -1;
    synchronized (lock) {
      latencyCount = 0;
      latencySum = 0;
    }
  }

  /**
   * Does nothing without an activity. When a WebView already exists, onReady runs at once.
   * Otherwise onReady runs only after the page has finished loading and the timeout script has
   * been evaluated.
   */
  public void loadWebView(final Runnable onReady) {
    if (activity == null) {
      return;
    }

    if (webView != null) {
      onReady.run();
      return;
    }

    // Load the test page
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // onPageFinished is the earliest point at which page globals can be set. onReady is
        // chained as this script's completion callback, so tests start only after udp_timeout is
        // in place.
        evaluate(String.format(Locale.ENGLISH, "window.udp_timeout=%d",
                UDP_TIMEOUT), onReady);
      }
    });
    webView.loadUrl(TWILIO_NETWORK_HTML);
    // Page scripts call back into Java under this name, which is the name the runners' scripts
    // use.
    webView.addJavascriptInterface(jsInterface, "ujetAndroid");
    // A 0 by 0 layout keeps the WebView attached to the activity but invisible.
    activity.addContentView(webView, new ViewGroup.LayoutParams(0, 0));
  }

  /**
   * Skips silently when no WebView has been loaded. onDone, when given, runs after the script's
   * result arrives, whatever that result is; the value itself is ignored.
   */
  void evaluate(final String code, final Runnable onDone) {
    if (webView == null) {
      return;
    }

    // Run the code (JavaScript) on the web page to execute the specified test.
    webView.evaluateJavascript(code, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(final String value) {
        Logger.trace();
        if (onDone != null) {
          onDone.run();
        }
      }
    });
  }

  /**
   * Any passingRate of 1 or more gives false. Each check applies only to a value that has been
   * measured. Worked example with passingRate 0.2: bandwidth must be at least 10 × 0.2 = 2,
   * udpTime at most 15000 × 0.8 = 12000, and average latency at most 10000 × 0.8 = 8000. A higher
   * rate therefore makes every check stricter.
   */
  public boolean isAvailable(final double passingRate) {
    if (1 <= passingRate) {
      return false;
    }

    // Bandwidth must reach 10 times the passing rate
    if (0 <= bandwidth && bandwidth < 10 * passingRate) {
      return false;
    }

    // The UDP connection must be established within the scaled timeout
    if (0 <= udpTime && UDP_TIMEOUT * (1 - passingRate) < udpTime) {
      return false;
    }


    // The average latency must stay under the scaled threshold
    synchronized (lock) {
      // Read under the lock so that the sum and the count come from the same update.
      if (0 < latencyCount && 10000 * (1 - passingRate) < latencySum / latencyCount) {
        return false;
      }
    }

    return true;
  }

  /**
   * Does nothing without an API client. Posts a request for ICE tokens to calls/ice_tokens. On
   * success, the first session whose provider key maps to the requested provider supplies the
   * token, which is set in the page before onReady runs. On failure, or when no session matches,
   * onReady never runs and only a log line is written.
   */
  void fetchIceToken(final Runnable onReady) {
    if (client == null) {
      return;
    }

    final VoipProvider[] providers = {VoipProvider.Twilio};
    final TaskCallback<SessionData[]> tokenReceiver = new TaskCallback<SessionData[]>() {
      @Override
      public void onTaskSuccess(final SessionData[] res) {
        String token = null;
        for (SessionData session : res) {
          if (VoipProvider.Twilio == VoipProvider.fromKey(session.voipProvider)) {
            token = session.token;
            break;
          }
        }

        if (token != null) {
          // The token is placed inside a single-quoted JavaScript string and parsed as JSON there,
          // so it must be JSON text.
          evaluate(String.format("window.publicTurn=JSON.parse('%s');", token), onReady);
        } else {
          Logger.verbose("Couldn't get the ice token for Twilio");
        }
      }

      @Override
      public void onTaskFailure() {
        Logger.warn("Failed to get the token for ICE");
      }
    };
    final HttpRequest request = new HttpRequest.RequestBuilder(client.baseUrl, "calls/ice_tokens",
            HttpMethod.Post)
            .jsonBody(client.payloadConverter.toJson(new VoipProvidersRequest(providers)))
            .build();
    client.requestClient.enqueue(request, SessionData[].class,
            new TaskCallbackAdapter(tokenReceiver));
  }

  /**
   * Receives test results from page scripts. A non-empty error other than the literal text
   * undefined leaves the stored value unchanged. A value that does not parse as a number also
   * leaves it unchanged and is only logged.
   */
  class TwilioNetworkTestJsInterface {
    @JavascriptInterface
    public void onBandwidthTested(final String type, final String value, final String error) {
      if (!TextUtils.isEmpty(error) && !"undefined".equals(error)) {
        Logger.warn("Failed to test the bandwidth by %s", error);
        return;
      }

      try {
        bandwidth = Double.parseDouble(value);
        Logger.verbose("Bandwidth: %.2f", bandwidth);
      } catch (NumberFormatException e) {
        Logger.verbose("Failed to test the bandwidth by %s, value: %s",
                e.getMessage(), value);
      }
    }

    @JavascriptInterface
    public void onUdpConnectivityTested(final String type, final String value,
                                        final String error) {
      if (!TextUtils.isEmpty(error) && !"undefined".equals(error)) {
        Logger.warn("Failed to test the UDP connection by %s", error);
        return;
      }

      try {
        udpTime = Double.parseDouble(value);
        Logger.verbose("Elapsed time to establish UDP connection: %.2f", udpTime);
      } catch (NumberFormatException e) {
        Logger.verbose("Failed to test the UDP connection by %s, value: %s",
                e.getMessage(), value);
      }
    }
  }
}
