/*
 * Turns a menu lookup's result into the presenter's phone number, or falls back to the other
 * number sources. onSuccess makes sure menu.liteSdk is set, picks a contact option from it, and
 * writes presenter.phoneNumber and hasPhoneNumber. It calls tryConnect when a number was found.
 * Every other outcome, including a failed lookup, ends in presenter.loadPhoneNumber.
 */
package co.lorbemex.android.app.call.phonenumber.creator;

import android.text.TextUtils;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.menu.interactor.MenuByNameRequest;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuContactOption;
import co.lorbemex.android.clean.entity.menu.MenuSetting;
import co.lorbemex.android.clean.entity.menu.setting.LiteSdkMenuSetting;
import co.lorbemex.android.clean.entity.menu.setting.SupportPageSetting;

/**
 * Callback for a menu lookup that takes the IVR phone number from the menu's lite SDK setting,
 * falling back to loadPhoneNumber.
 */
final class MenuPhoneNumberCallback implements UseCase.UseCaseCallback {
    /**
     * The presenter whose phoneNumber and hasPhoneNumber fields this callback writes directly
     * before starting its next step.
     */
    final InAppIvrCallPresenter presenter;

    MenuPhoneNumberCallback(InAppIvrCallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onError() {
        // A failed lookup leaves phoneNumber as it was and goes straight to the fallback sources.
        presenter.loadPhoneNumber();
    }

    @Override
    public void onSuccess(Object responseValue) {
        // The cast assumes the use case answers with a MenuByNameResult; any other type throws
        // ClassCastException here.
        Menu menu = ((MenuByNameRequest.MenuByNameResult) responseValue).menu;
        // The lite SDK setting is copied from the last setting that has one; an empty setting is
        // made if none does.
        if (menu.liteSdk == null) {
            // A null settings array is walked as an empty one. The writes below change the menu
            // object itself, so anything else holding this menu sees the filled-in liteSdk.
            for (MenuSetting setting : menu.settings == null ? new MenuSetting[0] : menu.settings) {
                if (setting.liteSdkMenuSetting != null) {
                    menu.liteSdk = setting.liteSdkMenuSetting;
                }
            }

            if (menu.liteSdk == null) {
                menu.liteSdk = new LiteSdkMenuSetting();
            }
        }

        LiteSdkMenuSetting liteSdk = menu.liteSdk;
        String number = null;
        if (liteSdk != null) {
            MenuContactOption contact;
            // A redirect phone option wins; otherwise a support page contact is used only when the
            // page is enabled and has a URL.
            if (liteSdk.redirect != null
                    && liteSdk.redirect.hasOption()
                    && liteSdk.redirect.isPhoneOption()) {
                contact = liteSdk.redirect;
            } else {
                boolean hasSupportPage = false;
                if (liteSdk.supportPageSetting != null) {
                    SupportPageSetting supportPageSetting = liteSdk.supportPageSetting;
                    hasSupportPage = supportPageSetting.isEnabled
                            && !TextUtils.isEmpty(supportPageSetting.url);
                }

                // Because of the short-circuit, supportPageSetting is only dereferenced here after
                // the null check above found it set.
                if (hasSupportPage && liteSdk.supportPageSetting.contact.isPhoneOption()) {
                    contact = liteSdk.supportPageSetting.contact;
                } else {
                    contact = null;
                }
            }

            // A chosen option whose data is null or empty still gives no number, so that case ends
            // in loadPhoneNumber too.
            if (contact != null && !TextUtils.isEmpty(contact.data)) {
                number = contact.data;
            }
        }

        presenter.phoneNumber = number;
        presenter.hasPhoneNumber = !TextUtils.isEmpty(presenter.phoneNumber);
        if (presenter.hasPhoneNumber) {
            // Returning keeps a found number from also starting the fallback lookup below.
            presenter.tryConnect();
            return;
        }
        // With no number from the menu, the app settings and company lookup are tried instead.
        presenter.loadPhoneNumber();
    }
}
