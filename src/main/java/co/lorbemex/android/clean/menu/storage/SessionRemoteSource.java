/*
 * Menu data source that fetches the menu list over the network through InAppIvrApi and keeps
 * nothing locally: getMenuId always gives 0 and both save methods do nothing. getMenu turns an
 * HTTP 200 reply into a MenuRoot built from the response body and a direct-access flag read from a
 * response header. Any other status, or a transport error, goes to callback.onError.
 */
package co.lorbemex.android.clean.menu.storage;

import co.lorbemex.android.clean.data.InAppIvrApi;
import co.lorbemex.android.clean.data.menu.MenuDataSource;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuRoot;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.Headers2;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public final class SessionRemoteSource implements MenuDataSource {

    /**
     * Held weakly like the local source; once it is collected, the next getInstance call builds a
     * new one from the api it is given.
     */
    private static WeakReference<SessionRemoteSource> instance = null;

    private final InAppIvrApi api;

    private SessionRemoteSource(InAppIvrApi api) {
        this.api = api;
    }

    public static SessionRemoteSource getInstance(InAppIvrApi api) {

        SessionRemoteSource source = null;

        if (instance != null) {
            source = instance.get();
        }

        if (source == null) {
            source = new SessionRemoteSource(api);
            instance = new WeakReference<>(source);
        }

        return source;

    }

    @Override
    public int getMenuId() {
        return 0;
    }

    @Override
    public void saveMenuId(int menuId) {

    }

    @Override
    public void saveMenu(String language, MenuRoot menu, String key) {

    }

    @Override
    public void getMenu(String language, String key, final DataCallback<MenuRoot> callback) {

        // The key is passed before the language here, the reverse of this method's own parameter
        // order.
        api.getMenus(key, language, new Callback<Menu[]>() {
            @Override
            public void onResponse(HttpRequest request, Result2<Menu[]> response) {
                if (response.code == 200) {
                    Menu[] menus = response.body;
                    Headers2 headers;
                    // A missing header object is replaced by a fresh Headers2, so the map read
                    // below does not dereference null.
                    if (response.headers == null) {
                        headers = new Headers2();
                    }
                    else {
                        headers = response.headers;
                    }
                    Map<String, List<String>> values = headers.headers;
                    List<String> accessValues = values == null ? null : values.get("Ujet-Direct-Access");
                    String access = null;
                    if (accessValues != null) {
                        access = accessValues.get(0);
                    }
                    // Only the first header value counts, and Boolean.parseBoolean ignores case.
                    // For example, ["TRUE", "false"] gives true, while an absent header or a value
                    // such as "yes" gives false.
                    boolean directAccess = access != null && Boolean.parseBoolean(access);
                    callback.onSuccess(new MenuRoot(menus, directAccess));
                }
                else {
                    callback.onError();
                }
            }

            @Override
            public void onError(HttpRequest request, Throwable e) {
                callback.onError();
            }
        });

    }

}
