/*
 * Carries the status code and raw config bytes from one authentication call.
 */
package com.gallevo.sdk.utilities;

public class AuthResult {
	public AuthStatusCode authStatus;
	public byte[] sdkConfig;
}
