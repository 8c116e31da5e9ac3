/*
 * A Runnable that starts the two-step instant call creation when run, carrying the menu, reason
 * and request callback into the provider step.
 */
package co.lorbemex.android.service.call;

/**
 * Creates an instant call for a menu (with a voicemail reason, or null): it picks the VoIP
 * provider first, then {@link InstantCallProviderCallback} sends the request.
 */
final class CreateCallTask implements Runnable {

    private final CallCreator creator;
    private final String voicemailReason;
    private final int menuId;
    private final CallCreator.CallRequestCallback callback;

    CreateCallTask(CallCreator creator, String voicemailReason, int menuId,
                   CallCreator.CallRequestCallback callback) {
        this.creator = creator;
        this.voicemailReason = voicemailReason;
        this.menuId = menuId;
        this.callback = callback;
    }

    @Override
    public void run() {
        // run only asks for the providers; the call request itself is made by the provider
        // callback, which gets all four captured values.
        creator.fetchVoipProviders(new InstantCallProviderCallback(creator, voicemailReason, menuId, callback));
    }
}
