/*
 * Body of the sessions POST; the field names are its JSON keys.
 */
package com.jalvibex.library.serverapi.data;

/** Opens a session of the app with the server. */
public class CreateSessionRequest {
    public String app_token;
    public String uuid;
    public String platform;
}
