/*
 * Declares a final class that has no fields, constants or methods.
 */
package co.lorbemex.android.app.dialog;

public final class DialogConstants {
}
