/*
 * Runs support's entry flow in Robolectric, opened through SupportScreens with Ujet.start or
 * Ujet.startWithoutSplash. The tests treat an enabled next button as the sign that the welcome
 * screen has loaded. They then check the company name, a language picker limited to the enabled
 * languages, the FAQ web page and a topic that leaves for the browser. Rebuilds of the welcome
 * screen are counted with fragment lifecycle callbacks that record every EntryFragment whose view
 * is destroyed.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetOption;
import co.lorbemex.android.clean.presentation.entry.EntryFragment;
import co.lorbemex.android.clean.presentation.language.LanguageFragment;
import co.lorbemex.android.clean.presentation.webpage.WebPageFragment;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.picker.Picker;

/** Support's welcome screen (Ujet.start), its language picker and the FAQ; a topic that is a web address. */
@RunWith(RobolectricTestRunner.class)
public class SupportWelcomeTest {

    @Test
    public void theWelcomeScreenShowsTheCompanyAndLetsTheDriverPickALanguage() throws Exception {
        FragmentActivity support = SupportScreens.open(Ujet::start);
        // waitFor polls until its supplier returns non-null, so a disabled button is mapped to
        // null to keep it waiting.
        SupportScreens.waitFor(() -> support.findViewById(R.id.next_button).isEnabled() ? true : null);
        assertEquals("Driver Support", ((TextView) support.findViewById(R.id.company_name)).getText().toString());

        // clickMenuItem returns true only if the item was found and handled.
        assertTrue(Shadows.shadowOf(support).clickMenuItem(R.id.ujet_menu_item_entry_language));
        Picker picker = SupportScreens.waitFor(() -> {
            Picker languages = support.findViewById(R.id.picker);
            // The picker is taken only once it has items, because its list fills in after the view
            // appears.
            return languages != null && languages.getCount() > 0 ? languages : null;
        });
        assertTrue(support.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LanguageFragment);
        // the company's enabled languages (German is switched off)
        assertTrue(SupportScreens.texts(picker).containsAll(List.of("English", "Español")));
        assertTrue(!SupportScreens.texts(picker).contains("Deutsch"));

        // the welcome screen hears of the new language and builds itself again
        List<Fragment> rebuilt = new ArrayList<>();
        // Registered before the language is chosen, so the rebuild that choice causes is counted.
        // false leaves out fragments nested inside other fragments.
        support.getSupportFragmentManager().registerFragmentLifecycleCallbacks(welcomeViewsDestroyed(rebuilt), false);
        // Position 3 is the item whose choice stores "es" below. The view argument is passed as
        // null.
        picker.performItemClick(null, 3, 3);
        support.findViewById(R.id.next_button).performClick();
        SupportScreens.idle(10);
        assertEquals("es", LocalRepository.getInstance(support, ServiceLocator.getConfig()).getUserPreferredLanguage());
        assertTrue(support.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EntryFragment);
        // Exactly one view was destroyed, and that same fragment is resumed again, so the welcome
        // screen was rebuilt in place rather than removed.
        assertEquals(1, rebuilt.size());
        assertTrue(rebuilt.get(0).isResumed());
    }

    @Test
    public void aPreferredLanguageOtherThanTheDevicesRebuildsTheWelcomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default language is set before support opens, so the preference is already "es" when
        // the welcome screen first builds.
        Ujet.init(app, new UjetOption.Builder().setDefaultLanguage("es").build());
        List<Fragment> rebuilt = new ArrayList<>();
        // A dynamic Proxy implements the whole callbacks interface, so only onActivityCreated
        // needs handling. Every other method returns null, which suits their void returns.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    // The counter is attached as each FragmentActivity is created, before its
                    // welcome fragment is added, so the first view destruction is not missed.
                    if (method.getName().equals("onActivityCreated") && args[0] instanceof FragmentActivity) {
                        ((FragmentActivity) args[0]).getSupportFragmentManager().registerFragmentLifecycleCallbacks(welcomeViewsDestroyed(rebuilt), false);
                    }
                    return null;
                }));
        FragmentActivity support = SupportScreens.open(Ujet::start);
        SupportScreens.waitFor(() -> support.findViewById(R.id.next_button).isEnabled() ? true : null);
        assertEquals("es", LocalRepository.getInstance(support, ServiceLocator.getConfig()).getUserPreferredLanguage());
        assertEquals(1, rebuilt.size());
        assertTrue(rebuilt.get(0).isResumed());
    }

    /** Notes each welcome screen whose view is destroyed, as it is when the screen is built again. */
    private static FragmentManager.FragmentLifecycleCallbacks welcomeViewsDestroyed(List<Fragment> destroyed) {
        return new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager manager, Fragment fragment) {
                if (fragment instanceof EntryFragment) destroyed.add(fragment);
            }
        };
    }

    @Test
    public void theWelcomeScreenLeadsToTheFaqWhichThenOpensFirst() throws Exception {
        FragmentActivity welcome = SupportScreens.open(Ujet::start);
        SupportScreens.waitFor(() -> welcome.findViewById(R.id.next_button).isEnabled() ? true : null);
        welcome.findViewById(R.id.next_button).performClick();
        WebView faq = SupportScreens.waitFor(() -> {
            WebView page = welcome.findViewById(R.id.web_view);
            return page != null && page.getUrl() != null ? page : null;
        });
        // The web view must have loaded exactly this FAQ address, port and path included.
        assertEquals("http://127.0.0.1:18761/faq/index.html", faq.getUrl());
        assertTrue(SupportScreens.texts(welcome.findViewById(R.id.fragment_container)).contains("Still need help?"));

        // Once support knows that the company has an FAQ, a start without the welcome screen opens it.
        FragmentActivity again = SupportScreens.open(Ujet::startWithoutSplash);
        assertTrue(SupportScreens.waitFor(() -> again.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)) instanceof WebPageFragment);
        SupportScreens.idle(20); // support's calls finish within the test
    }

    @Test
    public void aTopicThatIsAWebAddressOpensInTheBrowser() throws Exception {
        FragmentActivity menu = SupportScreens.open();
        SupportScreens.chooseTopic(menu, "Help centre");
        // getNextStartedActivity returns null until the app starts an activity, so waitFor polls
        // for it.
        Intent browser = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18761/faq/index.html", browser.getDataString());
        // The menu screen finishes itself after handing the address to the browser.
        assertTrue(menu.isFinishing());
    }
}
