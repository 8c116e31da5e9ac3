/*
 * Builds the SDK's use cases and repositories on demand from a Context, wiring each one to its
 * local store, its remote source and shared helpers. Config, utilities and the use-case handler
 * come from static fields when those are set, and otherwise from their own singletons.
 * Repositories, sources and clients are fetched through getInstance, while each public use-case
 * factory builds a new use-case object around them. Any remote source pulls in createApiClient,
 * which resolves the request queue, the auth manager and the error handler in one chain.
 */
package co.lorbemex.android.internal;

import android.content.Context;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.AuthManager;
import co.lorbemex.android.network.RequestQueue;
import co.lorbemex.android.clean.data.message.AuthRepositoryImpl;
import co.lorbemex.android.clean.data.message.source.AuthLocalSource;
import co.lorbemex.android.clean.data.message.source.AuthRemoteSource;
import co.lorbemex.android.clean.data.company.CallRepositoryImpl;
import co.lorbemex.android.clean.data.company.source.CallLocalSource;
import co.lorbemex.android.clean.data.company.source.CallRemoteSource;
import co.lorbemex.android.clean.data.device.DeviceStore;
import co.lorbemex.android.clean.data.enduser.EndUserStore;
import co.lorbemex.android.clean.data.inappivr.InAppIvrCallRepositoryImpl;
import co.lorbemex.android.clean.data.inappivr.local.LocalInAppIvrCallStore;
import co.lorbemex.android.clean.data.inappivr.local.RemoteInAppIvrCallStore;
import co.lorbemex.android.clean.data.menu.MenuRepository;
import co.lorbemex.android.clean.menu.storage.SessionLocalSource;
import co.lorbemex.android.clean.menu.storage.SessionRemoteSource;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.lookup.AuthRepository;
import co.lorbemex.android.clean.usecase.lookup.impl.AudioUrlsRequest;
import co.lorbemex.android.clean.usecase.company.CallDataRepository;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.devicephone.check.CheckPhoneNumber;
import co.lorbemex.android.clean.devicephone.check.SavePhoneNumber;
import co.lorbemex.android.clean.enduser.update.SaveEndUser;
import co.lorbemex.android.clean.enduser.update.SaveEndUserName;
import co.lorbemex.android.clean.inappivr.InAppIvrCallRepository;
import co.lorbemex.android.clean.inappivr.call.ClearInAppIvrCall;
import co.lorbemex.android.clean.inappivr.call.CreateInAppIvrCall;
import co.lorbemex.android.clean.inappivr.call.GetInAppIvrCallArgs;
import co.lorbemex.android.clean.language.LanguagePresenter;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.clean.language2.SupportedLanguagesRequest;
import co.lorbemex.android.clean.domain.menu.MenuDataSource;
import co.lorbemex.android.clean.menu.interactor.MenuByNameRequest;
import co.lorbemex.android.clean.menu.interactor.MenuCountRequest;
import co.lorbemex.android.clean.menu.interactor.MenuPathRequest;
import co.lorbemex.android.clean.menu.interactor.MenuRootLoader;
import co.lorbemex.android.clean.menu.interactor.MenuSelectRequest;
import co.lorbemex.android.clean.menu.interactor.SubMenuRequest;
import co.lorbemex.android.clean.presentation.error.ErrorHandler;
import co.lorbemex.android.clean.util.AppUtilities;
import co.lorbemex.android.common.util.LocaleUtils;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.libs.json.JsonSerializer;

import java.lang.ref.WeakReference;

public final class ServiceLocator {

    /**
     * Optional replacements; while one is null its getter below returns the matching singleton
     * instead.
     */
    private static AppConfig config;
    private static AppUtilities utilities;
    private static UseCaseHandler callRouter;

    public static AppConfig getConfig() {
        // AppConfig.instance is the value UjetInternal.init assigns.
        return config != null ? config : AppConfig.instance;
    }

    public static AppUtilities getUtilities() {
        return utilities != null ? utilities : AppUtilities.getInstance();
    }

    public static UseCaseHandler getCallRouter() {
        return callRouter != null ? callRouter : UseCaseHandler.getInstance();
    }

    public static UploadRepository getUploadRepository(Context context) {
        UploadRepository repository;
        // The cache is a static weak reference on UploadRepository; a null holder and a collected
        // referent both lead to a new instance.
        if (UploadRepository.instance != null) {
            repository = UploadRepository.instance.get();
        } else {
            repository = null;
        }
        // Reuse the cached repository while it is still alive
        if (repository == null) {
            // Built from this call's context; later callers get this same object until it is
            // collected, even when they pass a different context.
            repository = new UploadRepository(context);
            UploadRepository.instance = new WeakReference<>(repository);
        }
        return repository;
    }

    public static MenuCountRequest createQueueUseCase(Context context) {
        // Wraps the menu data source in a new MenuCountRequest.
        return new MenuCountRequest(createLocalCache(context));
    }

    private static MenuDataSource createLocalCache(Context context) {
        // Pairs the JSON-backed session local source with the session remote source; the remote
        // side goes through createApiClient, so each call re-resolves the whole client chain.
        return MenuRepository.getInstance(SessionLocalSource.getInstance(context, JsonSerializer.getInstance()), SessionRemoteSource.getInstance(createApiClient(context)));
    }

    public static SubMenuRequest createSessionUseCase(Context context) {
        // Needs both the menu source and a fresh LanguagePresenter from createCallDataRepository.
        return new SubMenuRequest(createLocalCache(context), createCallDataRepository(context));
    }

    public static SavePhoneNumber createSurveyUseCase(Context context) {
        // Saves the phone number through the JSON-backed device store.
        return new SavePhoneNumber(DeviceStore.getInstance(context, JsonSerializer.getInstance()));
    }

    public static ClearInAppIvrCall createCallStatusUseCase(Context context) {
        // Wraps the in-app IVR call repository in a ClearInAppIvrCall.
        return new ClearInAppIvrCall(createCallRepository(context));
    }

    public static LanguageRequest createCallHistoryUseCase(Context context) {
        return new LanguageRequest(createCallDataRepository(context));
    }

    public static LanguagePresenter createCallDataRepository(Context context) {
        // The locale is read when this runs, so a locale change shows up in the next presenter
        // built; the config comes from getConfig, so it follows any override.
        return new LanguagePresenter(LocaleUtils.getCurrentLocale(context), getConfig(),
                createRepositoryBundle(context),
                EndUserStore.getInstance(context, JsonSerializer.getInstance()),
                DeviceStore.getInstance(context, JsonSerializer.getInstance()),
                LocalRepository.getInstance(context, getConfig()));
    }

    private static CallDataRepository createRepositoryBundle(Context context) {
        // Pairs the call local and remote sources; the remote side reaches the server through
        // createApiClient.
        return CallRepositoryImpl.getInstance(CallLocalSource.getInstance(context, JsonSerializer.getInstance()), CallRemoteSource.getInstance(createApiClient(context)));
    }

    public static CreateInAppIvrCall createCallEndUseCase(Context context) {
        return new CreateInAppIvrCall(createCallRepository(context));
    }

    public static InAppIvrCallRepository createCallRepository(Context context) {
        // Combines the local JSON store with the remote store over the API client.
        return InAppIvrCallRepositoryImpl.getInstance(LocalInAppIvrCallStore.getInstance(context, JsonSerializer.getInstance()),
                RemoteInAppIvrCallStore.getInstance(createApiClient(context)));
    }

    public static MenuByNameRequest createAgentUseCase(Context context) {
        // Like the session use case, this takes the menu source plus a new LanguagePresenter.
        return new MenuByNameRequest(createLocalCache(context), createCallDataRepository(context));
    }

    public static MenuSelectRequest createSettingsUseCase(Context context) {
        // Needs only the menu source, with no presenter.
        return new MenuSelectRequest(createLocalCache(context));
    }

    public static MenuPathRequest createProfileUseCase(Context context) {
        // Takes the menu source and a new LanguagePresenter.
        return new MenuPathRequest(createLocalCache(context), createCallDataRepository(context));
    }

    public static GetInAppIvrCallArgs createCallCheckUseCase(Context context) {
        // Reads stored call arguments through the same in-app IVR repository that the clear and
        // create use cases use.
        return new GetInAppIvrCallArgs(createCallRepository(context));
    }

    public static CallDataUseCase createTicketUseCase(Context context) {
        // Uses the call data repository directly, without a presenter.
        return new CallDataUseCase(createRepositoryBundle(context));
    }

    public static SupportedLanguagesRequest createChatUseCase(Context context) {
        // Combines the call data repository with the device store.
        return new SupportedLanguagesRequest(createRepositoryBundle(context), DeviceStore.getInstance(context, JsonSerializer.getInstance()));
    }

    public static SaveEndUserName createContactUseCase(Context context) {
        // Writes the end-user name through the JSON-backed end-user store.
        return new SaveEndUserName(EndUserStore.getInstance(context, JsonSerializer.getInstance()));
    }

    public static AudioUrlsRequest createPushUseCase(Context context) {
        // Needs the auth repository and a new LanguagePresenter, so it resolves both the auth and
        // the call data chains.
        return new AudioUrlsRequest(createAuthRepository(context), createCallDataRepository(context));
    }

    private static AuthRepository createAuthRepository(Context context) {
        // Pairs the auth local and remote sources; the remote side again goes through
        // createApiClient.
        return AuthRepositoryImpl.getInstance(AuthLocalSource.getInstance(context, JsonSerializer.getInstance()), AuthRemoteSource.getInstance(createApiClient(context)));
    }

    public static MenuRootLoader createUserUseCase(Context context) {
        return new MenuRootLoader(createLocalCache(context), createCallDataRepository(context));
    }

    public static CheckPhoneNumber createNotificationUseCase(Context context) {
        // Wraps the device store in a CheckPhoneNumber; createCallApi passes this into the auth
        // manager.
        return new CheckPhoneNumber(DeviceStore.getInstance(context, JsonSerializer.getInstance()));
    }

    public static ErrorHandler createErrorPresenter(Context context) {
        // Gets the error callback and listener that UjetInternal holds at the moment of this call,
        // plus the call local source.
        return new ErrorHandler(UjetInternal.getUjetErrorCallback(), UjetInternal.getUjetErrorListener(), context
                , CallLocalSource.getInstance(context, JsonSerializer.getInstance()));
    }

    private static RequestQueue createSocketConnector(Context context) {
        // Builds the request queue from the config, utilities, serializer, auth manager and error
        // handler, all resolved before getInstance is called.
        return RequestQueue.getInstance(getConfig(), JsonSerializer.getInstance(), getUtilities(),
                createCallApi(context), createErrorPresenter(context));
    }

    private static SaveEndUser createDeviceUseCase(Context context) {
        // Saves the end user through the end-user store; only createCallApi uses it.
        return new SaveEndUser(EndUserStore.getInstance(context, JsonSerializer.getInstance()));
    }

    public static AuthManager createCallApi(Context context) {
        // Gets the auth manager with the use-case handler and two device-side use cases: saving
        // the end user and checking the phone number.
        return AuthManager.getInstance(getConfig(), context,
                getUtilities(),
                JsonSerializer.getInstance(),
                getCallRouter(),
                createDeviceUseCase(context),
                createNotificationUseCase(context));
    }

    public static UjetApiClient createApiClient(Context context) {
        // Resolves the request queue first through createSocketConnector, so every remote source
        // built here walks the queue, auth manager and error handler chain.
        return UjetApiClient.getInstance(getConfig(), getUtilities(), JsonSerializer.getInstance(),
                AppSettings.getInstance(context), createSocketConnector(context),
                LocalRepository.getInstance(context, getConfig()));
    }

}
