/*
 * Pairs the bearer token with the Account whose device id fills request placeholders.
 */
package co.lorbemex.android.network;

public final class Credentials {
    String token;

    Account account;

    public Credentials(String token, Account account) {
        this.token = token;
        this.account = account;
    }
}
