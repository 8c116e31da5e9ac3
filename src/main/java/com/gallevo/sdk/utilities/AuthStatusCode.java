package com.gallevo.sdk.utilities;

/**
 * authenticateSdk logs an error only for REGION_UNSUPPORTED and INVALID_SDK_KEY.
 */
public enum AuthStatusCode {
	/**
	 * The SDK key is invalid.
	 */
	INVALID_SDK_KEY,
	NETWORK_NOT_AVAILABLE,
	/**
	 * API call successful
	 */
	OK,
	/**
	 * Region is not supported for this account.
	 */
	REGION_UNSUPPORTED,
	/**
	 * The user has been deprovisioned.
	 */
	USER_DEPROVISIONED,
}
