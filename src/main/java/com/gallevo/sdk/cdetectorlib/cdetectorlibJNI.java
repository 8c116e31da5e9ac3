/*
 * Declares the JNI entry points through which this package's Java wrapper classes reach the native
 * detector library, plus the static callbacks that native code uses to reach back into Java. Each
 * member-level native takes the target object's raw native address as a long, followed by its Java
 * wrapper. Constructors (new_) return a fresh address, and the matching delete_ functions free
 * one. Native code calls Java through the SwigDirector_ methods, which forward to the Java
 * subclass of CDataSourceIf, CLoggerSinkIf or CTripProcessorCallbackIf, converting wrappers to
 * addresses and back. The static initializer loads the library and registers the module before any
 * of these methods can run.
 */
package com.gallevo.sdk.cdetectorlib;

import com.gallevo.sdk.utilities.NativeLibraryLoader;

/**
 * Holds no state, and every member is static, so the first call to any method triggers the class
 * initializer. The native library is therefore always loaded before the first native call is
 * attempted.
 */
public class cdetectorlibJNI {
    /**
     * Module-level functions such as this one and the no-argument String getters take no object
     * handle, so they can be called without constructing any wrapper first.
     */
    public final static native boolean s000ad23(String s0);
    public final static native String s103131b();
    public final static native String s17ecdb0();
    /**
     * The s25154b9_ functions act on a CTripFeatures handle: jarg1 is its address and jarg1_ is
     * the wrapper itself. Passing the wrapper keeps it reachable for the whole native call, so the
     * garbage collector cannot free the native object mid-call.
     */
    public final static native boolean s25154b9_s070c826(long jarg1, CTripFeatures jarg1_, String jarg2);
    /**
     * Returns a raw native address rather than an object, so the caller must wrap it in the right
     * Java class before use.
     */
    public final static native long s25154b9_s0d8b52c(long jarg1, CTripFeatures jarg1_);
    public final static native String s25154b9_s9905a4d(long jarg1, CTripFeatures jarg1_, String jarg2);
    public final static native String s2aade0e();
    /**
     * Both handles in a pair are passed as address plus wrapper. As a result, the CLoggerConfig
     * wrapper stays reachable while native code reads it during the assignment.
     */
    public final static native void s300530c_Config_loggerConfig_set(long jarg1, CTripScorer.Config jarg1_, long jarg2, CLoggerConfig jarg2_);
    /**
     * Takes three handles (scorer, trip info and an event data list) and returns an address. That
     * result has to be wrapped on the Java side before its fields can be read.
     */
    public final static native long s300530c_sff96d81(long jarg1, CTripScorer jarg1_, long jarg2, CTripInfo jarg2_, long jarg3, CEventDataList jarg3_);
    public final static native String s5211a37();
    public final static native String s54a9424();
    /**
     * Only setters are declared for the CSensors availability flags. Java can write these six
     * booleans through this class but can never read them back.
     */
    public final static native void s54ab9e5_accelerometerAvailable_set(long jarg1, CSensors jarg1_, boolean jarg2);
    public final static native void s54ab9e5_gpsAvailable_set(long jarg1, CSensors jarg1_, boolean jarg2);
    public final static native void s54ab9e5_gravityAvailable_set(long jarg1, CSensors jarg1_, boolean jarg2);
    public final static native void s54ab9e5_gyroscopeAvailable_set(long jarg1, CSensors jarg1_, boolean jarg2);
    public final static native void s54ab9e5_magnetometerAvailable_set(long jarg1, CSensors jarg1_, boolean jarg2);
    public final static native void s54ab9e5_proximityAvailable_set(long jarg1, CSensors jarg1_, boolean jarg2);
    public final static native String s6b1376f();
    public final static native String s7acb02f();
    public final static native String s870f0a4();
    public final static native String s94f6054();
    /**
     * CTripScore is read-only from Java. Each category has an int rating getter paired with a
     * double score getter, and the last entry is a lone double score with no rating partner.
     */
    public final static native int s9a4b761_hardBrakeRating_get(long jarg1, CTripScore jarg1_);
    public final static native double s9a4b761_hardBrakeScore_get(long jarg1, CTripScore jarg1_);
    public final static native int s9a4b761_hardTurnRating_get(long jarg1, CTripScore jarg1_);
    public final static native double s9a4b761_hardTurnScore_get(long jarg1, CTripScore jarg1_);
    public final static native int s9a4b761_overspeedingRating_get(long jarg1, CTripScore jarg1_);
    public final static native double s9a4b761_overspeedingScore_get(long jarg1, CTripScore jarg1_);
    public final static native int s9a4b761_phoneUseRating_get(long jarg1, CTripScore jarg1_);
    public final static native double s9a4b761_phoneUseScore_get(long jarg1, CTripScore jarg1_);
    public final static native int s9a4b761_rapidAccelerationRating_get(long jarg1, CTripScore jarg1_);
    public final static native double s9a4b761_rapidAccelerationScore_get(long jarg1, CTripScore jarg1_);
    public final static native double s9a4b761_zendriveScore_get(long jarg1, CTripScore jarg1_);
    /**
     * CTripProcessor.Config exposes setters only: two Strings and two nested handles (logger
     * config and sensors). Each nested handle is passed as address plus wrapper.
     */
    public final static native void s9cad45b_Config_countryCode_set(long jarg1, CTripProcessor.Config jarg1_, String jarg2);
    public final static native void s9cad45b_Config_deviceType_set(long jarg1, CTripProcessor.Config jarg1_, String jarg2);
    public final static native void s9cad45b_Config_loggerConfig_set(long jarg1, CTripProcessor.Config jarg1_, long jarg2, CLoggerConfig jarg2_);
    public final static native void s9cad45b_Config_sensors_set(long jarg1, CTripProcessor.Config jarg1_, long jarg2, CSensors jarg2_);
    /**
     * Most s9cad45b_ calls take only the CTripProcessor handle and return a primitive int, boolean
     * or long. Any long result is handed back to the caller unchanged.
     */
    public final static native int s9cad45b_s0486cb0(long jarg1, CTripProcessor jarg1_);
    public final static native void s9cad45b_s092d604(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_s111158b(long jarg1, CTripProcessor jarg1_);
    /**
     * Here the trailing int is named like a wrapper argument but is a plain int, so only the long
     * before it and the int are passed to native code.
     */
    public final static native void s9cad45b_s2fc397f(long jarg1, CTripProcessor jarg1_, long jarg2, int jarg2_);
    /**
     * Only the CGps argument is passed as address plus wrapper. The long before it and the
     * trailing int travel as plain values.
     */
    public final static native void s9cad45b_s3c421d5(long jarg1, CTripProcessor jarg1_, long jarg2, long jarg3, CGps jarg3_, int jarg4);
    /**
     * The TripMetrics getters return two fractions as doubles and a millisecond count as a long.
     * All three are read-only here.
     */
    public final static native double s9cad45b_s463a0dd_carMountFraction_get(long jarg1, CTripProcessor.TripMetrics jarg1_);
    public final static native long s9cad45b_s463a0dd_nonIdleTimeMilliseconds_get(long jarg1, CTripProcessor.TripMetrics jarg1_);
    public final static native double s9cad45b_s463a0dd_pgrDistanceFraction_get(long jarg1, CTripProcessor.TripMetrics jarg1_);
    /**
     * Hands a Java byte array across JNI together with the processor handle, and reports the
     * outcome as a boolean.
     */
    public final static native boolean s9cad45b_s49238d5(long jarg1, CTripProcessor jarg1_, byte[] jarg2);
    public final static native int s9cad45b_s58c7e82(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_s59c230a(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_s5abf553(long jarg1, CTripProcessor jarg1_);
    /**
     * Passes a single CMotion sample by handle. Its companion calls for CGps follow the same
     * address-plus-wrapper form.
     */
    public final static native void s9cad45b_s5f34d99(long jarg1, CTripProcessor jarg1_, long jarg2, CMotion jarg2_);
    public final static native int s9cad45b_s6719a59(long jarg1, CTripProcessor jarg1_);
    public final static native boolean s9cad45b_s6746d52(long jarg1, CTripProcessor jarg1_);
    public final static native long s9cad45b_s6c7db63(long jarg1, CTripProcessor jarg1_);
    public final static native boolean s9cad45b_s71a2322(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_s774d518(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_s7ca687e(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_s7f08cb3(long jarg1, CTripProcessor jarg1_);
    public final static native void s9cad45b_s89b7118__SWIG_1(long jarg1, CTripProcessor jarg1_, long jarg2, double jarg3);
    public final static native long s9cad45b_s94fdfd0(long jarg1, CTripProcessor jarg1_);
    public final static native boolean s9cad45b_sa7afadf(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_sb0f8bca(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_sb268271(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_sb441ca9(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_sb521f9d(long jarg1, CTripProcessor jarg1_);
    public final static native void s9cad45b_sbb38267(long jarg1, CTripProcessor jarg1_);
    /**
     * The CDataSourceIf wrapper is passed alongside its address, so the Java director object stays
     * reachable for the duration of this call.
     */
    public final static native int s9cad45b_sf2f3614(long jarg1, CTripProcessor jarg1_, long jarg2, CDataSourceIf jarg2_);
    public final static native int s9cad45b_sc1d7742(long jarg1, CTripProcessor jarg1_);
    public final static native boolean s9cad45b_sc27b068(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_sc2c7d7c(long jarg1, CTripProcessor jarg1_);
    public final static native int s9cad45b_sc9a0730(long jarg1, CTripProcessor jarg1_);
    public final static native long s9cad45b_scba4555(long jarg1, CTripProcessor jarg1_);
    public final static native void s9cad45b_sd0127f3(long jarg1, CTripProcessor jarg1_, long jarg2, CGps jarg2_);
    /**
     * The String arguments cross JNI as Java strings, and the int result is returned to the caller
     * unchanged.
     */
    public final static native int s9cad45b_sd4a02a3(long jarg1, CTripProcessor jarg1_, String jarg2, String jarg3);
    public final static native long s9cad45b_sdb6b31d(long jarg1, CTripProcessor jarg1_);
    /**
     * The __SWIG_0 suffix marks one overload of a native function; only this overload is declared
     * in this class.
     */
    public final static native int s9cad45b_se10ea44__SWIG_0(long jarg1, CTripProcessor jarg1_, String jarg2, String jarg3, String jarg4, long jarg5);
    public final static native boolean s9cad45b_se4eb826(long jarg1, CTripProcessor jarg1_, String jarg2, long jarg3);
    public final static native String sa65689f__SWIG_0(int jarg1, int jarg2);
    public final static native boolean sbbbf9d0(String jarg1);
    /**
     * CTripTrailPoint is read-only from Java. The course comes back as a short, while coordinates
     * are doubles and the timestamp is a long.
     */
    public final static native short sbed6706_course_get(long jarg1, CTripTrailPoint jarg1_);
    public final static native double sbed6706_latitude_get(long jarg1, CTripTrailPoint jarg1_);
    public final static native double sbed6706_longitude_get(long jarg1, CTripTrailPoint jarg1_);
    public final static native boolean sbed6706_speedLimitMark_get(long jarg1, CTripTrailPoint jarg1_);
    public final static native long sbed6706_timestamp_get(long jarg1, CTripTrailPoint jarg1_);
    /**
     * CEvent has both a getter and a setter for every field. Java code can therefore build or edit
     * an event completely before passing it to native code.
     */
    public final static native String sd54a3d9_data_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_data_set(long jarg1, CEvent jarg1_, String jarg2);
    public final static native String sd54a3d9_eventDetectorId_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_eventDetectorId_set(long jarg1, CEvent jarg1_, String jarg2);
    public final static native int sd54a3d9_eventType_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_eventType_set(long jarg1, CEvent jarg1_, int jarg2);
    public final static native double sd54a3d9_latitudeEnd_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_latitudeEnd_set(long jarg1, CEvent jarg1_, double jarg2);
    public final static native double sd54a3d9_latitudeStart_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_latitudeStart_set(long jarg1, CEvent jarg1_, double jarg2);
    public final static native double sd54a3d9_longitudeEnd_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_longitudeEnd_set(long jarg1, CEvent jarg1_, double jarg2);
    public final static native double sd54a3d9_longitudeStart_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_longitudeStart_set(long jarg1, CEvent jarg1_, double jarg2);
    public final static native int sd54a3d9_severity_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_severity_set(long jarg1, CEvent jarg1_, int jarg2);
    public final static native long sd54a3d9_timestampEnd_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_timestampEnd_set(long jarg1, CEvent jarg1_, long jarg2);
    public final static native long sd54a3d9_timestamp_get(long jarg1, CEvent jarg1_);
    public final static native void sd54a3d9_timestamp_set(long jarg1, CEvent jarg1_, long jarg2);
    /**
     * CTripInfo exposes setters only. The turn counts are Java shorts, so a count above 32767
     * cannot be passed through these two setters.
     */
    public final static native void sdd8bb11_countryCode_set(long jarg1, CTripInfo jarg1_, String jarg2);
    public final static native void sdd8bb11_distance_set(long jarg1, CTripInfo jarg1_, double jarg2);
    public final static native void sdd8bb11_nonIdleTimeMillisecond_set(long jarg1, CTripInfo jarg1_, long jarg2);
    public final static native void sdd8bb11_numTotalLeftTurns_set(long jarg1, CTripInfo jarg1_, short jarg2);
    public final static native void sdd8bb11_numTotalRightTurns_set(long jarg1, CTripInfo jarg1_, short jarg2);
    public final static native void sdd8bb11_vehicleType_set(long jarg1, CTripInfo jarg1_, int jarg2);
    /**
     * CEventData holds a detector id string and an event list. events_get returns the list's
     * address, and events_set takes the list as address plus wrapper.
     */
    public final static native String sf79cf82_eventDetectorId_get(long jarg1, CEventData jarg1_);
    public final static native void sf79cf82_eventDetectorId_set(long jarg1, CEventData jarg1_, String jarg2);
    public final static native long sf79cf82_events_get(long jarg1, CEventData jarg1_);
    public final static native void sf79cf82_events_set(long jarg1, CEventData jarg1_, long jarg2, CEventList jarg2_);
    public final static native String sfcc14e8();
    /**
     * CCollisionEvent exposes mostly getters. Only callbackType and confidence can be written back
     * from Java.
     */
    public final static native boolean CCollisionEvent_airbagDeployedAtImpact_get(long jarg1, CCollisionEvent jarg1_);
    public final static native double CCollisionEvent_brakeDistanceAtImpact_get(long jarg1, CCollisionEvent jarg1_);
    public final static native int CCollisionEvent_callbackType_get(long jarg1, CCollisionEvent jarg1_);
    public final static native void CCollisionEvent_callbackType_set(long jarg1, CCollisionEvent jarg1_, int jarg2);
    public final static native short CCollisionEvent_confidence_get(long jarg1, CCollisionEvent jarg1_);
    public final static native void CCollisionEvent_confidence_set(long jarg1, CCollisionEvent jarg1_, short jarg2);
    public final static native double CCollisionEvent_decelerationRateAtImpact_get(long jarg1, CCollisionEvent jarg1_);
    public final static native int CCollisionEvent_headingNearImpact_get(long jarg1, CCollisionEvent jarg1_);
    /**
     * Validity is decided entirely on the native side; Java receives only the boolean.
     */
    public final static native boolean CCollisionEvent_isValidCollisionEvent(long jarg1, CCollisionEvent jarg1_);
    public final static native double CCollisionEvent_maxGForceNearImpact_get(long jarg1, CCollisionEvent jarg1_);
    public final static native double CCollisionEvent_speedAtImpact_get(long jarg1, CCollisionEvent jarg1_);
    /**
     * Returns the address of an event, which the caller must wrap as a CEvent to use.
     */
    public final static native long CCollisionEvent_toEvent(long jarg1, CCollisionEvent jarg1_);
    /**
     * Static helpers with no object handle: one maps a String to the int turn type, the other
     * returns the key string.
     */
    public final static native int CHardTurnEvent_turnTypeFromString(String jarg1);
    public final static native String CHardTurnEvent_turnTypeKey();
    /**
     * The CGpsList, CMotionList, CEventList and CEventDataList groups share one shape.
     * doAdd__SWIG_0 takes only an element, while doAdd__SWIG_1 also takes an int index. doGet,
     * doRemove and doSet return element addresses that must be wrapped. doRemoveRange takes two
     * int indices.
     */
    public final static native void CGpsList_clear(long jarg1, CGpsList jarg1_);
    public final static native void CGpsList_doAdd__SWIG_0(long jarg1, CGpsList jarg1_, long jarg2, CGps jarg2_);
    public final static native void CGpsList_doAdd__SWIG_1(long jarg1, CGpsList jarg1_, int jarg2, long jarg3, CGps jarg3_);
    public final static native long CGpsList_doGet(long jarg1, CGpsList jarg1_, int jarg2);
    public final static native long CGpsList_doRemove(long jarg1, CGpsList jarg1_, int jarg2);
    public final static native void CGpsList_doRemoveRange(long jarg1, CGpsList jarg1_, int jarg2, int jarg3);
    public final static native long CGpsList_doSet(long jarg1, CGpsList jarg1_, int jarg2, long jarg3, CGps jarg3_);
    public final static native int CGpsList_doSize(long jarg1, CGpsList jarg1_);
    public final static native boolean CGpsList_isEmpty(long jarg1, CGpsList jarg1_);
    /**
     * The reserve argument is a long, so capacity crosses JNI as a 64-bit value even though
     * indices elsewhere are ints.
     */
    public final static native void CGpsList_reserve(long jarg1, CGpsList jarg1_, long jarg2);
    public final static native void CMotionList_clear(long jarg1, CMotionList jarg1_);
    public final static native void CMotionList_doAdd__SWIG_0(long jarg1, CMotionList jarg1_, long jarg2, CMotion jarg2_);
    public final static native void CMotionList_doAdd__SWIG_1(long jarg1, CMotionList jarg1_, int jarg2, long jarg3, CMotion jarg3_);
    public final static native long CMotionList_doGet(long jarg1, CMotionList jarg1_, int jarg2);
    public final static native long CMotionList_doRemove(long jarg1, CMotionList jarg1_, int jarg2);
    public final static native void CMotionList_doRemoveRange(long jarg1, CMotionList jarg1_, int jarg2, int jarg3);
    public final static native long CMotionList_doSet(long jarg1, CMotionList jarg1_, int jarg2, long jarg3, CMotion jarg3_);
    public final static native int CMotionList_doSize(long jarg1, CMotionList jarg1_);
    public final static native boolean CMotionList_isEmpty(long jarg1, CMotionList jarg1_);
    public final static native void CMotionList_reserve(long jarg1, CMotionList jarg1_, long jarg2);
    public final static native void CEventList_clear(long jarg1, CEventList jarg1_);
    public final static native void CEventList_doAdd__SWIG_0(long jarg1, CEventList jarg1_, long jarg2, CEvent jarg2_);
    public final static native void CEventList_doAdd__SWIG_1(long jarg1, CEventList jarg1_, int jarg2, long jarg3, CEvent jarg3_);
    public final static native long CEventList_doGet(long jarg1, CEventList jarg1_, int jarg2);
    public final static native long CEventList_doRemove(long jarg1, CEventList jarg1_, int jarg2);
    public final static native void CEventList_doRemoveRange(long jarg1, CEventList jarg1_, int jarg2, int jarg3);
    public final static native long CEventList_doSet(long jarg1, CEventList jarg1_, int jarg2, long jarg3, CEvent jarg3_);
    public final static native int CEventList_doSize(long jarg1, CEventList jarg1_);
    public final static native boolean CEventList_isEmpty(long jarg1, CEventList jarg1_);
    public final static native void CEventDataList_clear(long jarg1, CEventDataList jarg1_);
    public final static native void CEventDataList_doAdd__SWIG_0(long jarg1, CEventDataList jarg1_, long jarg2, CEventData jarg2_);
    public final static native void CEventDataList_doAdd__SWIG_1(long jarg1, CEventDataList jarg1_, int jarg2, long jarg3, CEventData jarg3_);
    public final static native long CEventDataList_doGet(long jarg1, CEventDataList jarg1_, int jarg2);
    public final static native long CEventDataList_doRemove(long jarg1, CEventDataList jarg1_, int jarg2);
    public final static native void CEventDataList_doRemoveRange(long jarg1, CEventDataList jarg1_, int jarg2, int jarg3);
    public final static native long CEventDataList_doSet(long jarg1, CEventDataList jarg1_, int jarg2, long jarg3, CEventData jarg3_);
    public final static native int CEventDataList_doSize(long jarg1, CEventDataList jarg1_);
    public final static native boolean CEventDataList_isEmpty(long jarg1, CEventDataList jarg1_);
    /**
     * The three overloads take repeated groups of five arguments: a boolean, a long and three
     * doubles. Fifteen arguments make three groups, thirty make six, and fifty make ten, so
     * callers pick the overload matching how many groups they have.
     */
    public final static native void CSensorsBufferedForwarder_process100HzData__SWIG_0(long jarg1, CSensorsBufferedForwarder jarg1_, boolean jarg2, long jarg3, double jarg4, double jarg5, double jarg6, boolean jarg7, long jarg8, double jarg9, double jarg10, double jarg11, boolean jarg12, long jarg13, double jarg14, double jarg15, double jarg16);
    public final static native void CSensorsBufferedForwarder_process100HzData__SWIG_1(long jarg1, CSensorsBufferedForwarder jarg1_, boolean jarg2, long jarg3, double jarg4, double jarg5, double jarg6, boolean jarg7, long jarg8, double jarg9, double jarg10, double jarg11, boolean jarg12, long jarg13, double jarg14, double jarg15, double jarg16, boolean jarg17, long jarg18, double jarg19, double jarg20, double jarg21, boolean jarg22, long jarg23, double jarg24, double jarg25, double jarg26, boolean jarg27, long jarg28, double jarg29, double jarg30, double jarg31);
    public final static native void CSensorsBufferedForwarder_process100HzData__SWIG_2(long jarg1, CSensorsBufferedForwarder jarg1_, boolean jarg2, long jarg3, double jarg4, double jarg5, double jarg6, boolean jarg7, long jarg8, double jarg9, double jarg10, double jarg11, boolean jarg12, long jarg13, double jarg14, double jarg15, double jarg16, boolean jarg17, long jarg18, double jarg19, double jarg20, double jarg21, boolean jarg22, long jarg23, double jarg24, double jarg25, double jarg26, boolean jarg27, long jarg28, double jarg29, double jarg30, double jarg31, boolean jarg32, long jarg33, double jarg34, double jarg35, double jarg36, boolean jarg37, long jarg38, double jarg39, double jarg40, double jarg41, boolean jarg42, long jarg43, double jarg44, double jarg45, double jarg46, boolean jarg47, long jarg48, double jarg49, double jarg50, double jarg51);
    /**
     * CStringList returns and accepts Java Strings directly instead of element addresses, so no
     * wrapper is created for its elements.
     */
    public final static native void CStringList_clear(long jarg1, CStringList jarg1_);
    public final static native void CStringList_doAdd__SWIG_0(long jarg1, CStringList jarg1_, String jarg2);
    public final static native void CStringList_doAdd__SWIG_1(long jarg1, CStringList jarg1_, int jarg2, String jarg3);
    public final static native String CStringList_doGet(long jarg1, CStringList jarg1_, int jarg2);
    public final static native String CStringList_doRemove(long jarg1, CStringList jarg1_, int jarg2);
    public final static native void CStringList_doRemoveRange(long jarg1, CStringList jarg1_, int jarg2, int jarg3);
    public final static native String CStringList_doSet(long jarg1, CStringList jarg1_, int jarg2, String jarg3);
    public final static native int CStringList_doSize(long jarg1, CStringList jarg1_);
    public final static native boolean CStringList_isEmpty(long jarg1, CStringList jarg1_);
    /**
     * Each new_ function returns the address of a freshly created native object. Each delete_
     * function takes only that address, because it is called while the wrapper is being torn down.
     */
    public final static native long new_CCollisionEvent(long jarg1, CEvent jarg1_);
    public final static native void delete_CCollisionEvent(long jarg1);
    /**
     * Creates the native side of a CDataSourceIf. The Java subclass is then attached to it through
     * director_connect.
     */
    public final static native long new_CDataSourceIf();
    /**
     * Switches whether the Java wrapper owns the native object, using the boolean flag, so the
     * right side frees it.
     */
    public final static native void CDataSourceIf_change_ownership(CDataSourceIf jarg1, long jarg1_, boolean jarg2);
    /**
     * Binds a Java object to its native director. mem_own records ownership, and weak_global
     * chooses whether native code holds a weak or a strong global reference to the Java object.
     */
    public final static native void CDataSourceIf_director_connect(CDataSourceIf obj, long cptr, boolean mem_own, boolean weak_global);
    /**
     * Native entry points for the data-source queries. When a Java subclass is attached, the
     * native side can reach back into Java through the matching SwigDirector_ methods further
     * down.
     */
    public final static native long CDataSourceIf_getGps(long jarg1, CDataSourceIf jarg1_, long jarg2, long jarg3, boolean jarg4, int jarg5);
    public final static native long CDataSourceIf_getMotion(long jarg1, CDataSourceIf jarg1_, long jarg2, long jarg3, boolean jarg4, int jarg5);
    public final static native void delete_CDataSourceIf(long jarg1);
    public final static native long new_CEventDataList__SWIG_0();
    public final static native void delete_CEventDataList(long jarg1);
    public final static native void delete_CEventList(long jarg1);
    public final static native long new_CEventList__SWIG_0();
    public final static native void delete_CGpsList(long jarg1);
    public final static native long new_CGpsList__SWIG_0();
    /**
     * CLoggerSinkIf follows the same director pattern. Its four log calls each take two strings.
     */
    public final static native long new_CLoggerSinkIf();
    public final static native void CLoggerSinkIf_change_ownership(CLoggerSinkIf jarg1, long jarg1_, boolean jarg2);
    public final static native void CLoggerSinkIf_director_connect(CLoggerSinkIf obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void CLoggerSinkIf_logDebug(long jarg1, CLoggerSinkIf jarg1_, String jarg2, String jarg3);
    public final static native void CLoggerSinkIf_logError(long jarg1, CLoggerSinkIf jarg1_, String jarg2, String jarg3);
    public final static native void CLoggerSinkIf_logInfo(long jarg1, CLoggerSinkIf jarg1_, String jarg2, String jarg3);
    public final static native void CLoggerSinkIf_logWarn(long jarg1, CLoggerSinkIf jarg1_, String jarg2, String jarg3);
    public final static native void delete_CLoggerSinkIf(long jarg1);
    public final static native void delete_CMotionList(long jarg1);
    public final static native long new_CMotionList__SWIG_0();
    /**
     * A buffered forwarder is created from a CTripProcessor handle, and its process100HzData
     * overloads are the only other calls declared for it.
     */
    public final static native long new_CSensorsBufferedForwarder(long jarg1, CTripProcessor jarg1_);
    public final static native void delete_CSensorsBufferedForwarder(long jarg1);
    public final static native long new_CStringList__SWIG_0();
    public final static native void delete_CStringList(long jarg1);
    /**
     * CTripProcessorCallbackIf is the director interface through which native code reports turns,
     * events, trail points and walking state to Java.
     */
    public final static native long new_CTripProcessorCallbackIf();
    public final static native void CTripProcessorCallbackIf_change_ownership(CTripProcessorCallbackIf jarg1, long jarg1_, boolean jarg2);
    public final static native void CTripProcessorCallbackIf_director_connect(CTripProcessorCallbackIf obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void CTripProcessorCallbackIf_leftTurnDetected(long jarg1, CTripProcessorCallbackIf jarg1_, String jarg2);
    /**
     * The SwigExplicit variants call the native base implementation directly. A Java override that
     * calls its superclass method therefore does not loop back into itself. Only the two turn
     * callbacks have such a variant.
     */
    public final static native void CTripProcessorCallbackIf_leftTurnDetectedSwigExplicitCTripProcessorCallbackIf(long jarg1, CTripProcessorCallbackIf jarg1_, String jarg2);
    public final static native void CTripProcessorCallbackIf_rightTurnDetected(long jarg1, CTripProcessorCallbackIf jarg1_, String jarg2);
    public final static native void CTripProcessorCallbackIf_rightTurnDetectedSwigExplicitCTripProcessorCallbackIf(long jarg1, CTripProcessorCallbackIf jarg1_, String jarg2);
    public final static native void CTripProcessorCallbackIf_saveEvent(long jarg1, CTripProcessorCallbackIf jarg1_, long jarg2, CEvent jarg2_);
    public final static native void CTripProcessorCallbackIf_saveTripTrailPoint(long jarg1, CTripProcessorCallbackIf jarg1_, long jarg2, CTripTrailPoint jarg2_);
    public final static native void CTripProcessorCallbackIf_walkingDetected(long jarg1, CTripProcessorCallbackIf jarg1_, long jarg2);
    public final static native void CTripProcessorCallbackIf_walkingStopped(long jarg1, CTripProcessorCallbackIf jarg1_, long jarg2);
    public final static native void delete_CTripProcessorCallbackIf(long jarg1);
    public final static native void delete_s25154b9(long jarg1);
    public final static native long new_s25154b9();
    /**
     * Constructing an s300530c requires a CTripScorer.Config handle, so its Config must exist
     * first.
     */
    public final static native long new_s300530c(long jarg1, CTripScorer.Config jarg1_);
    public final static native void delete_s300530c(long jarg1);
    public final static native void delete_s300530c_Config(long jarg1);
    public final static native long new_s300530c_Config();
    public final static native void delete_s353170c(long jarg1);
    /**
     * The __SWIG_0 constructor takes no arguments, while __SWIG_2 takes ten values: doubles, ints
     * and a long.
     */
    public final static native long new_s353170c__SWIG_0();
    public final static native long new_s353170c__SWIG_2(double jarg1, double jarg2, int jarg3, double jarg4, int jarg5, int jarg6, int jarg7, int jarg8, long jarg9, double jarg10);
    public final static native void delete_s54ab9e5(long jarg1);
    public final static native long new_s54ab9e5();
    public final static native void delete_s9a4b761(long jarg1);
    public final static native long new_s9a4b761();
    public final static native void delete_sa592488(long jarg1);
    /**
     * This constructor takes an int plus a CLoggerSinkIf handle, and keeps that sink's wrapper
     * reachable during the call.
     */
    public final static native long new_sa592488__SWIG_1(int jarg1, long jarg2, CLoggerSinkIf jarg2_);
    public final static native long new_sa592488__SWIG_0();
    public final static native void delete_sa5d1081(long jarg1);
    public final static native long new_sa5d1081__SWIG_0();
    public final static native long new_sa5d1081__SWIG_1(double jarg1, double jarg2, double jarg3, double jarg4, double jarg5, double jarg6, double jarg7, double jarg8, double jarg9, boolean jarg10, long jarg11);
    public final static native void delete_s9cad45b(long jarg1);
    /**
     * Creating an s9cad45b needs both a CTripProcessor.Config handle and a
     * CTripProcessorCallbackIf handle, so both objects must be built before it.
     */
    public final static native long new_s9cad45b(long jarg1, CTripProcessor.Config jarg1_, long jarg2, CTripProcessorCallbackIf jarg2_);
    public final static native void delete_s9cad45b_Config(long jarg1);
    public final static native long new_s9cad45b_Config();
    public final static native void delete_s9cad45b_s463a0dd(long jarg1);
    public final static native long new_s9cad45b_s463a0dd();
    public final static native void delete_sbed6706(long jarg1);
    public final static native long new_sbed6706();
    public final static native void delete_sd54a3d9(long jarg1);
    public final static native long new_sd54a3d9__SWIG_0();
    /**
     * Builds an event from ten values in one call: an int, a String, two longs, four doubles,
     * another int and a String.
     */
    public final static native long new_sd54a3d9__SWIG_1(int jarg1, String jarg2, long jarg3, long jarg4, double jarg5, double jarg6, double jarg7, double jarg8, int jarg9, String jarg10);
    public final static native void delete_sdd8bb11(long jarg1);
    public final static native long new_sdd8bb11();
    public final static native void delete_sf79cf82(long jarg1);
    public final static native long new_sf79cf82();

    /**
     * Called by native code to run the Java override. The returned CGpsList is turned into its raw
     * address, so native code receives only the address and not the Java wrapper.
     */
    public static long SwigDirector_CDataSourceIf_getGps(CDataSourceIf jself, long jarg1, long jarg2, boolean jarg3, int jarg4) {
        return CGpsList.getCPtr((jself).getGps(jarg1, jarg2, jarg3, jarg4));
    }

    /**
     * Same conversion as the GPS query, but applied to the CMotionList returned by the Java
     * override.
     */
    public static long SwigDirector_CDataSourceIf_getMotion(CDataSourceIf jself, long jarg1, long jarg2, boolean jarg3, int jarg4) {
        return CMotionList.getCPtr((jself).getMotion(jarg1, jarg2, jarg3, jarg4));
    }

    /**
     * The four logger callbacks pass both strings to the Java sink unchanged and return nothing.
     */
    public static void SwigDirector_CLoggerSinkIf_logDebug(CLoggerSinkIf jself, String jarg1, String jarg2) {
        (jself).logDebug(jarg1, jarg2);
    }

    public static void SwigDirector_CLoggerSinkIf_logError(CLoggerSinkIf jself, String jarg1, String jarg2) {
        (jself).logError(jarg1, jarg2);
    }

    public static void SwigDirector_CLoggerSinkIf_logInfo(CLoggerSinkIf jself, String jarg1, String jarg2) {
        (jself).logInfo(jarg1, jarg2);
    }

    public static void SwigDirector_CLoggerSinkIf_logWarn(CLoggerSinkIf jself, String jarg1, String jarg2) {
        (jself).logWarn(jarg1, jarg2);
    }

    /**
     * The turn callbacks forward the single String argument to the Java implementation as is.
     */
    public static void SwigDirector_CTripProcessorCallbackIf_leftTurnDetected(CTripProcessorCallbackIf jself, String jarg1) {
        (jself).leftTurnDetected(jarg1);
    }

    public static void SwigDirector_CTripProcessorCallbackIf_rightTurnDetected(CTripProcessorCallbackIf jself, String jarg1) {
        (jself).rightTurnDetected(jarg1);
    }

    /**
     * Wraps the incoming event address with false as the ownership flag. The Java wrapper
     * therefore never deletes the native event, which stays under native control.
     */
    public static void SwigDirector_CTripProcessorCallbackIf_saveEvent(CTripProcessorCallbackIf jself, long jarg1) {
        (jself).saveEvent(new CEvent(jarg1, false));
    }

    /**
     * Uses the same non-owning wrapping as saveEvent, this time for the trail point handed to
     * Java.
     */
    public static void SwigDirector_CTripProcessorCallbackIf_saveTripTrailPoint(CTripProcessorCallbackIf jself, long jarg1) {
        (jself).saveTripTrailPoint(new CTripTrailPoint(jarg1, false));
    }

    /**
     * The walking callbacks pass their long argument through unchanged.
     */
    public static void SwigDirector_CTripProcessorCallbackIf_walkingDetected(CTripProcessorCallbackIf jself, long jarg1) {
        (jself).walkingDetected(jarg1);
    }

    public static void SwigDirector_CTripProcessorCallbackIf_walkingStopped(CTripProcessorCallbackIf jself, long jarg1) {
        (jself).walkingStopped(jarg1);
    }

    /**
     * Registered from the static initializer only, and private so that no other class can repeat
     * the registration.
     */
    private final static native void swig_module_init();
    static {
        // The native library has to be loaded before the module can register itself.
        NativeLibraryLoader.INSTANCE.initialize(null);
        // Runs only after the library load returns. If either step throws, class initialization
        // fails, and every later use of this class throws NoClassDefFoundError instead of reaching
        // native code.
        swig_module_init();
    }
}
