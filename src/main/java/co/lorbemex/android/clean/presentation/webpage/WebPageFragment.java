/*
 * Shows a help page in a WebView and serves as the view half of a presenter/view pair. onCreate
 * reads the arguments and builds the presenter, and onCreateView sets up the WebView with both
 * footers hidden. onResume then hands control to the presenter, which calls back into loadUrl,
 * openMenu or popBackStack. Options-menu taps also go to the presenter, which calls back into the
 * methods here that act on the WebView. The back and forward menu items are re-enabled from the
 * WebView history as pages start, become visible and finish loading.
 */
package co.lorbemex.android.clean.presentation.webpage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.clean.presentation.menu.MenuFragment;
import co.lorbemex.android.common.util.LocaleUtils;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

import java.util.Locale;

public class WebPageFragment extends BaseFragment implements WebPageContract.View2 {

    private WebPageContract.Presenter presenter;

    private WebView webView;

    /**
     * Taken from the activity in onCreate and applied to it again in onCreateView before the
     * layout is inflated, so string resources resolve in this locale.
     */
    private Locale locale;

    /**
     * Both items are null until onCreateOptionsMenu runs, which is why the WebViewClient callbacks
     * check them before refreshing the buttons.
     */
    private MenuItem goForwardItem;
    private MenuItem goBackItem;
    private ViewGroup contactSupportFooter;
    private ViewGroup moreTopicsFooter;
    /**
     * True only for instances made by newFaqInstance. It is passed to the presenter and lets the
     * home button pop the back stack.
     */
    private boolean faqType = false;

    public static String getTagName() {
        return String.format(Locale.ENGLISH, TAG_NAME, 0);
    }

    private static final String TAG_NAME = "WebPageFragment";

    public static WebPageFragment newInstance() {
        return new WebPageFragment();
    }

    /**
     * Only "faq_type" is stored, so onCreate finds no "menu_id" key and the menu id stays 0.
     */
    public static WebPageFragment newFaqInstance() {
        WebPageFragment fragment = new WebPageFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("faq_type", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Needs both menu items and the WebView to exist. An alpha of 255 is fully opaque and 127 is
     * about half, so a disabled arrow looks dimmed.
     */
    private void updateNavigationButtons() {
        goBackItem.setEnabled(webView.canGoBack());
        goBackItem.getIcon().setAlpha(goBackItem.isEnabled() ? 255 : 127);
        goForwardItem.setEnabled(webView.canGoForward());
        goForwardItem.getIcon().setAlpha(goForwardItem.isEnabled() ? 255 : 127);
    }

    /**
     * Both footers start GONE in onCreateView, so after a load only the contact-support footer
     * shows and the more-topics footer stays hidden.
     */
    @Override
    public final void loadUrl(String url) {
        webView.loadUrl(url);
        moreTopicsFooter.setVisibility(View.GONE);
        contactSupportFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean isAttached() {
        return isAdded();
    }

    /**
     * The WebView is null before onCreateView. An empty URL means nothing has loaded yet, and the
     * presenter's onResume uses this to keep an already loaded page.
     */
    @Override
    public final boolean hasUrl() {
        //noinspection SimplifiableIfStatement
        if (webView == null) {
            return false;
        }

        return !TextUtils.isEmpty(webView.getUrl());
    }

    /**
     * With no fragment manager there is nowhere to show the menu, so the call does nothing.
     * Otherwise a menu fragment for id 0 goes to FragmentHelper under the tag built from that same
     * id.
     */
    @Override
    public final void openMenu() {
        if (getFragmentManager() == null) {
            return;
        }
        MenuFragment fragment = MenuFragment.newInstance(0);
        FragmentHelper.replaceDialogWithBackStack(this, fragment, MenuFragment.createFragmentTag(0));
    }

    @Override
    public final void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public final void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    public final void reload() {
        webView.reload();
    }

    /**
     * The page URL becomes the shared text and the page title the subject. Both can be null if no
     * page has loaded yet.
     */
    @Override
    public final void shareLink() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
        startActivity(Intent.createChooser(sharingIntent,
                getString(R.string.ujet_faq_menu_share_via)));
    }

    /**
     * If the context is gone because the fragment is detached, or no clipboard service exists, it
     * returns quietly and shows no toast.
     */
    @Override
    public final void copyLink() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }

        ClipData clip = ClipData.newPlainText("URL", webView.getUrl());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, R.string.ujet_faq_url_copied, Toast.LENGTH_LONG).show();
    }

    /**
     * Uri.parse on a null URL would throw, so this does nothing until a page has been loaded.
     */
    @Override
    public final void openInBrowser() {
        String url = webView.getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * FragmentManager.popBackStack is asynchronous, so the fragment is removed on a later pass of
     * the main thread.
     */
    @Override
    public final void popBackStack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        fragmentManager.popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locale = LocaleUtils.getCurrentLocale(getActivity());

        // Bundle.getInt returns 0 when the key is missing, so the menu id is 0 both with no
        // arguments and with FAQ-only arguments.
        int menuId = 0;
        Bundle args = getArguments();
        if (args != null) {
            menuId = args.getInt("menu_id");
            faqType = args.getBoolean("faq_type", false);
        }

        // Built once per fragment instance before onCreateView, so the footer listeners and
        // onResume can rely on a non-null presenter.
        presenter = new WebPagePresenter(this,
                getSettings(),
                LocalRepository.getInstance(getContext(), ServiceLocator.getConfig()),
                menuId,
                faqType,
                ServiceLocator.getCallRouter(),
                ServiceLocator.createUserUseCase(getActivity()),
                ServiceLocator.createSessionUseCase(getActivity()),
                ServiceLocator.createTicketUseCase(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means these items replace whatever the menu already holds instead of
        // being added a second time.
        menu.clear();
        inflater.inflate(R.menu.ujet_menu_faq, menu);
        goBackItem = menu.findItem(R.id.ujet_menu_item_faq_go_back);
        goForwardItem = menu.findItem(R.id.ujet_menu_item_faq_go_forward);

        // The WebView is already set here because setHasOptionsMenu is only called at the end of
        // onCreateView.
        updateNavigationButtons();
    }

    @Override
    public final void onFragmentReady() {
        super.onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        inflater.inflate(R.layout.ujet_fragment_faq, container, false);
        // The activity's locale must be updated before the inflation below so the layout's strings
        // come from the saved locale.
        LocaleUtils.updateLocale(getActivity(), locale);
        View view = inflater.inflate(R.layout.ujet_fragment_faq, container, false);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // History may not yet reflect the new page when loading starts, so the refresh
                // runs again after 500 ms. The null check inside covers a menu that has not been
                // created yet.
                MainThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (goBackItem == null || goForwardItem == null) {
                            return;
                        }

                        updateNavigationButtons();
                    }
                }, 500);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (goBackItem == null || goForwardItem == null) {
                    return;
                }

                updateNavigationButtons();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (goBackItem == null || goForwardItem == null) {
                    return;
                }

                updateNavigationButtons();
            }
        });

        FancyButton contactSupportButton = view.findViewById(R.id.ujet_contact_support_button);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), contactSupportButton);
        // Both footer buttons go to presenter.onBackPressed, which pops the back stack in FAQ mode
        // and otherwise opens the menu.
        contactSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onBackPressed();
            }
        });

        FancyButton moreTopicsButton = view.findViewById(R.id.ujet_more_topics_button);
        ViewStyler.applyFlatButtonStyle(getUjetTheme(), moreTopicsButton);
        UjetTheme theme = getUjetTheme();
        int primaryColor = theme.primaryColor;
        // The pressed text colour is derived from the theme's primary colour, so this flat
        // button's text follows the theme instead of the flat style's default.
        int primaryColorPressed = ViewStyler.getPressedColor(theme.primaryColor);
        moreTopicsButton.setTextColor(primaryColor, primaryColorPressed);
        moreTopicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onBackPressed();
            }
        });

        contactSupportFooter = view.findViewById(R.id.ujet_contact_support_footer);
        // Both footers start hidden; loadUrl later reveals only the contact-support one.
        contactSupportFooter.setVisibility(View.GONE);
        TextView stillNeedHelpText = view.findViewById(R.id.still_need_help);
        ViewStyler.applyTypeface(getUjetTheme(), stillNeedHelpText);

        moreTopicsFooter = view.findViewById(R.id.ujet_more_topics_footer);
        moreTopicsFooter.setVisibility(View.GONE);

        // Called last so onCreateOptionsMenu, which reads the WebView, runs only after the WebView
        // has been assigned.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action goes through the presenter, which calls straight back into the matching
        // method of this fragment.
        if (item.getItemId() == R.id.ujet_menu_item_faq_copy_link) {
            presenter.onCopyLink();
            return true;
        } else if (item.getItemId() == R.id.ujet_menu_item_faq_share) {
            presenter.onShare();
            return true;
        } else if (item.getItemId() == R.id.ujet_menu_item_faq_open_with) {
            presenter.onOpenInBrowser();
            return true;
        } else if (item.getItemId() == R.id.ujet_menu_item_faq_refresh) {
            presenter.onReload();
            return true;
        } else if (item.getItemId() == R.id.ujet_menu_item_faq_go_back) {
            presenter.onGoBack();
            return true;
        } else if (item.getItemId() == R.id.ujet_menu_item_faq_go_forward) {
            presenter.onGoForward();
            return true;
        } else if ((item.getItemId() == android.R.id.home) && faqType) {
            popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter decides here whether to keep the current page, load the FAQ or switch to
        // the menu.
        presenter.onResume();
    }
}
