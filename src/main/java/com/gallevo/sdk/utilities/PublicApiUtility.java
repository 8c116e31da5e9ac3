/*
 * Collects static helpers that the public API calls: trip classification, Huawei mobile services
 * and Google Play detection, server URL choice, SDK authentication, and file and string checks.
 * Detection results are cached in static fields on first use and kept for the life of the process,
 * so later calls with another Context return the first answer. authenticateSdk feeds
 * AuthenticateResponse, which also uses isSameConfiguration to decide whether a network call can
 * be skipped.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoRegion;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.engine.TransportMode2;
import com.gallevo.sdk.manager.dataprovider.HmsDataService;

import java.io.File;
import java.util.ServiceLoader;

public class PublicApiUtility {
	private static Boolean mobileServicesAvailable;
	private static HmsDataService hmsDataService;
	private static Boolean isGooglePlayAvailable;

	/**
	 * Any tripTypeV2 other than Bicycle, Transit or HighSpeedVehicle, null included, counts as a
	 * drive.
	 */
	public static GallevoDriveType getDriveType(Trip trip) {
		if (!trip.isValid) {
			return GallevoDriveType.INVALID;
		}

		TransportMode2 tripType = trip.tripTypeV2;
		if (tripType != TransportMode2.Bicycle && tripType != TransportMode2.Transit
				&& tripType != TransportMode2.HighSpeedVehicle) {
			return GallevoDriveType.DRIVE;
		}
		return GallevoDriveType.NON_DRIVING;
	}

	public static boolean isMobileServicesAvailable(Context context) {
		if (mobileServicesAvailable == null) {
			// Set to false before checking, so a non-Huawei device or a missing service caches
			// false.
			mobileServicesAvailable = false;

			if (DeviceManufacturerUtil.isHuawei()) {
				HmsDataService service = getHmsDataService();
				if (service != null) {
					mobileServicesAvailable = service
							.getMobileServicesUtility()
							.areMobileServicesAvailable(context);
				}
			}
		}

		return mobileServicesAvailable;
	}

	/**
	 * Takes the first provider ServiceLoader finds; with none, the field stays null and the lookup
	 * repeats on every call.
	 */
	public static HmsDataService getHmsDataService() {
		if (hmsDataService == null) {
			ServiceLoader<HmsDataService> hmsDataServices = ServiceLoader
					.load(HmsDataService.class);
			if (hmsDataServices.iterator().hasNext()) {
				hmsDataService = hmsDataServices.iterator().next();
			}
		}

		return hmsDataService;
	}

	public static boolean isHmsVersionSupported() {
		if (DeviceManufacturerUtil.isHuawei()) {
			String emuiVersion = DeviceManufacturerUtil.getEmuiVersion();
			if (emuiVersion != null) {
				String[] emuiVersionParts = emuiVersion.split("\\.", 0);
				String[] hmsVersionParts = "9.1.1".split("\\.", 0);

				int minLength = Math.min(emuiVersionParts.length, hmsVersionParts.length);

				for (int i = 0; i < minLength; i++) {
					int emuiPart = Integer.parseInt(emuiVersionParts[i]);
					int hmsPart = Integer.parseInt(hmsVersionParts[i]);

					if (emuiPart != hmsPart) {
						return (emuiPart > hmsPart);
					}
				}

				// If all compared parts match, the version with more parts is the newer one
				return (emuiVersionParts.length > hmsVersionParts.length);
			}
		}

		return false;
	}


	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
			Settings.Secure.ANDROID_ID);
	}

	public static void logResultForUser(GallevoOperationResult result) {
		if (!result.isSuccess()) {
			SdkLogger.error("PublicAPIUtility",
							"maybeLogResultForUser",
							result.getErrorMessage());
		}
	}

	/**
	 * A null region throws NullPointerException unless the system property is set.
	 */
	public static String getApiBaseUrl(GallevoRegion region) {
		// The setting "gallevo.api_base_url" points every region at another server.
		String baseUrl = System.getProperty("gallevo.api_base_url");
		if (baseUrl != null) {
			return baseUrl;
		}
		// cases are GallevoRegion ordinals
		switch (region.ordinal()) {
		case 0:
			return "https://sdk-api.example";
		case 1:
			return "https://sdk-api.eu.example";
		default:
			throw new IllegalStateException("Unexpected value: " + region);
		}
	}

	/**
	 * Binds to the calling thread's looper when it has one, and to the main looper otherwise.
	 */
	public static Handler createMainHandler() {
		Looper looper;
		if (Looper.myLooper() == null) {
			looper = Looper.getMainLooper();
		} else {
			looper = Looper.myLooper();
		}

		return new Handler(looper);
	}

	/**
	 * True only on a Huawei device where Google Play services are unavailable and mobile services
	 * report available.
	 */
	public static boolean shouldUseHms(Context context) {
		if (!DeviceManufacturerUtil.isHuawei()) {
			return false;
		}

		// no Google Play services on this device...
		if (!isGooglePlayServicesAvailable2(context)) {
			// ...but HMS is available
			if (isMobileServicesAvailable(context)) {
				return true;
			}
		}

		return false;
	}

	public static AuthenticateResponse authenticateSdk(Context context, GallevoConfiguration gallevoConfiguration, String androidId) {
		// fetch SDK config
		AuthResult authResult =
			SdkUtils.authenticateSdk(context,
										  gallevoConfiguration.getSdkKey(),
										  gallevoConfiguration.getDriverId(),
										  androidId,
										  gallevoConfiguration.getDriverAttributes().getServiceLevel(),
										  gallevoConfiguration.getRegion());
		// Errors are logged only when no config came back, and only for the two statuses below.
		if (authResult.sdkConfig == null) {
			if (AuthStatusCode.REGION_UNSUPPORTED == authResult.authStatus) {
				SdkLogger.error("PublicAPIUtility",
								"getAuthenticateSDKResponse",
								"Region is not supported for this account.");
			}

			if (AuthStatusCode.INVALID_SDK_KEY == authResult.authStatus) {
				SdkLogger.error("PublicAPIUtility",
								"getAuthenticateSDKResponse",
								"Failed to verify gallevo api key.");
			}
		}

		AuthenticateResponse gallevoAuthenticateResponse = new AuthenticateResponse(authResult.sdkConfig, authResult.authStatus);
		gallevoAuthenticateResponse.networkResponse = true;
		return gallevoAuthenticateResponse;
	}

	public static boolean isGooglePlayServicesAvailable2(Context context) {
		if (isGooglePlayAvailable == null) {
			isGooglePlayAvailable = (GoogleApiAvailability.getInstance().
				isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
		}

		return isGooglePlayAvailable;
	}

	public static String getSdkVersion() {
		return (getHmsDataService() != null) ?
				("android-7.1.0" + "-HMS") :
				"android-7.1.0";
	}

	/**
	 * Rejects null, empty, and any string holding a question mark, space, backslash, ampersand,
	 * slash, semicolon or hash; for example abc/d is rejected.
	 */
	public static boolean isSafeString(String s) {
		if (s == null || "".equals(s) || s.matches(".*[? \\\\&/;#]+.*")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Compares sdk key, driver id and service level by equals and vehicle type by ==;
	 * configuration1's sdk key and driver id and configuration2's service level must be non-null.
	 */
	public static boolean isSameConfiguration(GallevoConfiguration configuration1,
			GallevoConfiguration configuration2) {
		if (configuration1 == null || configuration2 == null) {
			return false;
		}

		if (!configuration1.getSdkKey().equals(configuration2.getSdkKey())) {
			return false;
		}
		if (!configuration1.getDriverId().equals(configuration2.getDriverId())) {
			return false;
		}
		if (!configuration2.getDriverAttributes().getServiceLevel()
				.equals(configuration1.getDriverAttributes().getServiceLevel())) {
			return false;
		}
		if (configuration2.getDriverAttributes().getVehicleType() != configuration1.getDriverAttributes().getVehicleType()) {
			return false;
		}
		return true;
	}

	/**
	 * Deletes children depth-first and returns only whether the top path was removed; a directory
	 * whose child could not be deleted stays, since File.delete fails on a non-empty directory.
	 */
	public static boolean deleteRecursively(File path) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File f: files) {
				deleteRecursively(f);
			}
		}

		return path.delete();
	}
}
