package co.lorbemex.android.app.dialog;

/**
 * The e-mail deflection of a call. The in-call screen composes the message itself (ACTION_SENDTO
 * with the support address and the bracketed subject); creating this marks that step.
 */
public final class EmailComposer {
}
