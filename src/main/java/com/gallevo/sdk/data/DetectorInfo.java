/*
 * Carries a detector id, model id, model environment and production flag on top of the inherited
 * data point state, with equality and hashing over all four.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.engine.ModelEnvironment;

public class DetectorInfo extends DataPoint {
    public String detectorId;
    public ModelEnvironment modelEnvironment;
    public String modelId;
    public boolean isProd;

    public DetectorInfo() {
    }

    /**
     * Sets only the id, the inherited timestamp and the flag. modelEnvironment and modelId stay
     * null until assigned directly.
     */
    public DetectorInfo(final String detectorId, final long timestamp, final boolean isProd) {
        this.detectorId = detectorId;
        this.timestamp = timestamp;
        this.isProd = isProd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets subclass instances compare equal on these fields and returns false for
        // null.
        if (!(o instanceof DetectorInfo)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        DetectorInfo that = (DetectorInfo) o;

        if (isProd != that.isProd) {
            return false;
        }
        if (detectorId != null ? !detectorId.equals(that.detectorId) : that.detectorId != null) {
            return false;
        }
        // Compared with !=, so two environments match only when they are the same reference.
        if (modelEnvironment != that.modelEnvironment) {
            return false;
        }
        return modelId != null ? modelId.equals(that.modelId) : that.modelId == null;

    }

    /**
     * Hashes the four fields equals compares. Null fields add 0, and isProd adds 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (detectorId != null ? detectorId.hashCode() : 0);
        result = 31 * result + (modelEnvironment != null ? modelEnvironment.hashCode() : 0);
        result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
        result = 31 * result + (isProd ? 1 : 0);
        return result;
    }

    @Override
    public int uploadSizeBytes() {
        // Reports an upload size of zero whatever the fields hold.
        return 0;
    }
}
