/*
 * Decides whether the SDK must authenticate over the network or can reuse the config stored in
 * GallevoSharedPreferences, and wraps either outcome as a status plus raw config bytes.
 * getAuthenticateResponse checks the stored state first, then either calls
 * PublicApiUtility.authenticateSdk or builds an OK response from the stored binary config.
 * networkResponse records which of the two paths produced the object.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.engine.GallevoSharedPreferences;

import java.util.Arrays;

public class AuthenticateResponse {
	public AuthStatusCode authStatus;
	public byte[] sdkConfig;
	/**
	 * Tells whether the response came from a call to the server.
	 */
	public boolean networkResponse = false;

	public AuthenticateResponse(byte[] sdkConfig, AuthStatusCode authStatus) {
	  this.sdkConfig = sdkConfig;
	  this.authStatus = authStatus;
  }

	/**
	 * Returns null when the stored path is chosen but prefs hold no config, so callers must handle
	 * a missing response.
	 */
	public static AuthenticateResponse getAuthenticateResponse(
			Context context,
			GallevoSharedPreferences prefs,
			GallevoConfiguration gallevoConfiguration,
			String androidId) {
		AuthenticateResponse gallevoAuthenticateResponse = null;

		boolean shouldAuth = false;
		// All three must hold to skip the network: isVerboseLogging on the stored config, an
		// identical configuration, and a stored success timestamp other than -1.
		if (com.gallevo.sdk.cdetectorlib.SdkHelpers.isVerboseLogging(prefs.getSdkConfig())
				&& PublicApiUtility.isSameConfiguration(gallevoConfiguration, prefs.getGallevoConfiguration())
				&& prefs.getLastAuthenticationSuccessTimestamp() != -1) {
			// the configuration is the same as the one that we authenticated with last
			// and we have the last timestamp for successful auth; we can save on a network call
			shouldAuth = false;
		} else {
			// we can't optimize away
			shouldAuth = true;
		}

		if (shouldAuth) {
			gallevoAuthenticateResponse =
					PublicApiUtility.authenticateSdk(context, gallevoConfiguration,
							androidId);
			gallevoAuthenticateResponse.networkResponse = true;
		} else {
			if (prefs.getSdkConfig() != null) {
				gallevoAuthenticateResponse = new AuthenticateResponse(
						prefs.getBinarySdkConfig(),
						AuthStatusCode.OK);
				gallevoAuthenticateResponse.networkResponse = false;
			}
		}

		return gallevoAuthenticateResponse;
	}

	/**
	 * Compares authStatus by enum identity and sdkConfig by byte content through Arrays.equals, so
	 * two responses built from separate copies of the same bytes are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AuthenticateResponse) {
			AuthenticateResponse other = (AuthenticateResponse) o;
			return this.authStatus == other.authStatus
					&& Arrays.equals(this.sdkConfig, other.sdkConfig);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = (authStatus != null ? authStatus.hashCode() : 0);
		result = 31 * result + Arrays.hashCode(sdkConfig);
		result = 31 * result + (networkResponse ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		String baseString =
				"GallevoAuthenticateResponse{sdkAuthStatusCode=" +
				authStatus +
				", sdkConfig=" +
				com.gallevo.sdk.cdetectorlib.SdkHelpers.parseSdkConfig(this.sdkConfig) +
				", isNetworkResponse=" + networkResponse +
				"}";
		return baseString;
	}
}
