/*
 * Menu data source backed by a private SharedPreferences file. It stores the chosen menu id and
 * one serialized MenuRoot, together with the language and key that menu was saved under. getMenu
 * answers synchronously on the calling thread. It serves the stored menu only when both the
 * language and the key match the last saveMenu call, so saving under a new language replaces the
 * single cached entry.
 */
package co.lorbemex.android.clean.menu.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.data.menu.MenuDataSource;
import co.lorbemex.android.clean.entity.menu.MenuRoot;
import co.lorbemex.android.clean.usecase.DataCallback;

import java.lang.ref.WeakReference;

public final class SessionLocalSource implements MenuDataSource {

    private static final String PREFS_KEY = "co.lorbemex.android.data.menu";
    /**
     * Held weakly, so the cached source can be garbage collected; getInstance then builds a new
     * one.
     */
    private static WeakReference<SessionLocalSource> instance = null;

    private final ChatUseCase converter;
    private final SharedPreferences preferences;

    private SessionLocalSource(Context context, ChatUseCase converter) {
        preferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        this.converter = converter;
    }

    /**
     * Returns the cached source while it is still reachable; the context and converter passed in
     * are used only when a new instance has to be built.
     */
    public static SessionLocalSource getInstance(Context context, ChatUseCase converter) {

        SessionLocalSource source = null;

        if (instance != null) {
            source = instance.get();
        }

        if (source == null) {
            source = new SessionLocalSource(context, converter);
            instance = new WeakReference<>(source);
        }

        return source;

    }

    @Override
    public int getMenuId() {
        // Yields 0 until saveMenuId has been called.
        return preferences.getInt("selected_menu_id", 0);
    }

    @Override
    public void saveMenuId(int menuId) {
        preferences
                .edit()
                .putInt("selected_menu_id", menuId)
                .apply();
    }

    @Override
    public void saveMenu(String language, MenuRoot menu, String key) {
        // The menu, language and key go into one editor so apply writes them as a set; getMenu
        // compares against these last values.
        String json = converter.toJson(menu, MenuRoot.class);
        preferences
                .edit()
                .putString("menu_root", json)
                .putString("lang", language)
                .putString("key", key)
                .apply();
    }

    @Override
    public void getMenu(String language, String key, DataCallback<MenuRoot> callback) {
        String memLang = preferences.getString("lang", "");
        String memKey = preferences.getString("key", "");

        // Two empty keys count as the same key
        boolean isKeyEqual = memKey.equals(key)
                || (TextUtils.isEmpty(memKey)
                    && TextUtils.isEmpty(key));

        // A null language never matches, since String.equals(null) is false. A null key matches a
        // stored empty key, because TextUtils.isEmpty treats null as empty.
        if (memLang.equals(language)
                && isKeyEqual) {
            String json = preferences.getString("menu_root", null);
            MenuRoot root = converter.fromJson(json, MenuRoot.class);
            if (root != null) {
                callback.onSuccess(root);
            }
            else {
                callback.onError();
            }
        }
        else {
            callback.onError();
        }
    }

}
