package com.gallevo.sdk;

/**
 * This class is used to convey an error encountered while talking to Gallevo Sdk.
 *
 */
public enum GallevoErrorCode {

  /**
   * This error is triggered whenever android platform works on version < minSdkVersion supported by
   * Gallevo Sdk.
   */
  ANDROID_VERSION_NOT_SUPPORTED,

  /**
   * This error is triggered whenever google play services is not found in the device or the version
   * of google play services is not supported by Gallevo Sdk.
   *
   * @see GallevoSdk#silentlyRecoverGooglePlayServices
   * */
  GOOGLE_PLAY_SERVICES_UNAVAILABLE,

  /**
   * This error is triggered whenever google play services is on a version not supported by Gallevo
   * SDK.
   * See {@link GallevoSdk#setup(Application,
   *    GallevoConfiguration,
   *    GallevoBroadcastReceiver,
   *    GallevoOperationCallback)}  for details.
   *
   * @see GallevoSdk#silentlyRecoverGooglePlayServices
   * */
  GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
  /**
   * This error is triggered when an invalid sdkKey is used.
   */
  INVALID_SDK_KEY,

  /**
   * This error is triggered when an invalid driverId(null or empty) is used.
   */
  INVALID_DRIVER_ID,

  /**
   * This error is triggered wherever GallevoSdk.setup(Application, GallevoConfiguration) is not called.
   */
  SDK_NOT_SETUP,

  /**
   * This error is triggered when you attempt to add or end a non-existent user tag.
   */
  INVALID_TRACKING_ID,

  /**
   * This error is triggered when manual drive is called and
   * {@link GallevoDriveDetectionMode#AUTO_ON} is set.
   */
  NO_MANUAL_DRIVE,

  /**
   * This error is triggered when you add/end an attribute to a non-existent session.
   */
  INVALID_SESSION_ID,

  /**
   * This error is raised when an accident callback is set on GallevoSdk#setup and accident
   * detection is not available for the phone.
   */
  ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_DEVICE,

  /**
   * This error is raised when an accident callback is set on GallevoSdk#setup and accident
   * detection is not available for the application.
   */
  ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_APPLICATION,

  /**
   * This error is triggered when the SDK fails to upload data to the Gallevo cloud due to
   * network unavailability.
   */
  NETWORK_NOT_AVAILABLE,

  /**
   * This error is triggered when the location provider used by the device gives us low accuracy
   * location.
   */
  LOCATION_ACCURACY_NOT_AVAILABLE,

  /**
   * This error triggers whenever error condition that cause Gallevo Sdk to fail (and stop working)
   * is encountered.
   * The cause for failure may be either due to Gallevo Sdk or due to OS.
   */
  GALLEVO_SDK_ERROR,

  /**
   * This error is triggered when GallevoSdk#setup is called again after tearDown is requested but callback is not received.
   */
  GALLEVO_SDK_NOT_TORN_DOWN,

  /**
   * This error is triggered when GallevoSdk#setup is called while setup or tear down is already in progress.
   */
  GALLEVO_SDK_SETUP_IN_PROGRESS,

  /**
   * This error is triggered when a GallevoSdk#setup is called while a GallevoSdk#tearDown is in progress
   * or when GallevoSdk#tearDown is called while a GallevoSdk#setup is in progress.
   */
  GALLEVO_SDK_TEAR_DOWN_IN_PROGRESS,

  /**
   * This error is triggered when you call GallevoSdk#sendTestMockAccident and is not supported in
   * production mode.
   */
  MOCK_ACCIDENT_ERROR,

  /**
   * This error is triggered when GallevoNotificationProvider has an error.
   * This error is called by calling onError on
   * {@link GallevoNotificationProviderErrorCallback}.
   */
  NOTIFICATION_PROVIDER_ERROR,

  /**
   * This error is triggered when exceed max ZenDebug.debug call limit.
   */
  GALLEVO_DEBUG_UPLOAD_ERROR,

  /**
   * This error is triggered when an unsupported operation is called.
   */
  UNSUPPORTED_OPERATION,

  /**
   * This error is triggered when GallevoSdk#setup input validation fails.
   * It also labels any error from parsing serialized Gallevo config.
   */
  GALLEVO_CONFIGURATION_ERROR,

  /**
   * This error is triggered when an unsupported region is chosen for GallevoSdk.setup() as well as any region-switching
   * operation.
   */
  REGION_UNSUPPORTED,

  /**
   * This error is triggered when there is an issue switching region on the GallevoSdk. More
   * details on the errors are logged with SdkLogger.
   */
  REGION_SWITCH_ERROR,
  /**
   * This error is triggered when the user is no longer using SFL.
   */
  USER_DEPROVISIONED,

  /**
   * This error is triggered when an unsupported vehicle type is used.
   */
  UNSUPPORTED_VEHICLE_TYPE,

  /**
   * This error is triggered when an invalid value is used for a trip parameter.
   */
  INVALID_VALUE_FOR_TRIP_PARAMETER,

  /**
   * This error is triggered whenever google and huawei mobile services are not found in the device or the version
   * of google and huawei play services is not supported by Gallevo Sdk.
   *
   * @see GallevoSdk#silentlyRecoverGooglePlayServices
   * */
  GOOGLE_AND_HUAWEI_MOBILE_SERVICES_UNAVAILABLE,

  /**
   * This error is triggered whenever huawei mobile services is on a version not supported by Gallevo
   * SDK.
   * See {@link GallevoSdk#setup(Application,
   *    GallevoConfiguration,
   *    GallevoBroadcastReceiver,
   *    GallevoOperationCallback)}  for details.
   *
   * @see GallevoSdk#silentlyRecoverGooglePlayServices
   * */
  HUAWEI_MOBILE_SERVICES_UPDATE_REQUIRED,

  /**
   * This error is triggered when the device hardware does not support the SDK setup in use.
   */
  UNSUPPORTED_DEVICE,
}
