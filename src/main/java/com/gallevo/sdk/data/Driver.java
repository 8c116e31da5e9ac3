/*
 * Holds a driver's identity and device details as a data point, with value equality and an upload
 * size estimate. equals and hashCode read the same ten fields, so equal drivers hash alike. The
 * size estimate adds a fixed allowance to the measured UTF-8 size of deviceInfo.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.engine.DataRegion;

import java.nio.charset.StandardCharsets;

/**
 * Represents a driver and the driver's device details.
 */
public class Driver extends DataPoint {
    public String applicationId;
    public String userId;
    public String installationId;
    /**
     * groupId, attributes and deviceInfo start as empty strings rather than null, and
     * uploadSizeBytes reads deviceInfo directly, so it expects that field to hold a string.
     */
    public String groupId = "";
    public String attributes = "";
    public String deviceInfo = "";
    public DataRegion region;
    public String brand;
    public String manufacturer;
    public String model;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means a subclass instance never equals a Driver, which keeps
        // equality symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        Driver driver = (Driver)o;

        if (applicationId != null ? !applicationId.equals(driver.applicationId)
            : driver.applicationId != null) {
            return false;
        }
        if (userId != null ? !userId.equals(driver.userId) : driver.userId != null) {
            return false;
        }
        if (installationId != null ? !installationId.equals(driver.installationId)
            : driver.installationId != null) {
            return false;
        }
        if (groupId != null ? !groupId.equals(driver.groupId) : driver.groupId != null) {
            return false;
        }
        if (attributes != null ? !attributes.equals(driver.attributes) : driver.attributes != null) {
            return false;
        }
        if (deviceInfo != null ? !deviceInfo.equals(driver.deviceInfo) : driver.deviceInfo != null) {
            return false;
        }
        // region is compared by reference, not with equals.
        if (region != driver.region) {
            return false;
        }
        if (brand != null ? !brand.equals(driver.brand) : driver.brand != null) {
            return false;
        }
        if (manufacturer != null ? !manufacturer.equals(driver.manufacturer) : driver.manufacturer != null) {
            return false;
        }
        return model != null ? model.equals(driver.model) : driver.model == null;
    }

    @Override
    public int hashCode() {
        // Folds each field into the parent's hash with a multiply-by-31 step; a null field adds 0,
        // which matches equals treating two nulls as equal.
        int result = super.hashCode();
        result = 31 * result + (applicationId != null ? applicationId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (installationId != null ? installationId.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        result = 31 * result + (deviceInfo != null ? deviceInfo.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (brand != null ? brand.hashCode() : 0);
        result = 31 * result + (manufacturer != null ? manufacturer.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        return result;
    }

    /**
     * Counts bytes, not characters: deviceInfo "abc" gives 3 + 5308 = 5311, and a character such
     * as "é" contributes 2 bytes.
     */
    @Override
    public int uploadSizeBytes() {
        // Fixed estimate for the other fields plus the actual device info size
        return deviceInfo.getBytes(StandardCharsets.UTF_8).length + 5308;
    }
}
