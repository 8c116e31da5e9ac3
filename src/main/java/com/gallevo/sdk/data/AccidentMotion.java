/*
 * Defines a Motion subtype that is built through its own Builder, which reuses Motion.Builder's
 * fields and build logic. Each setter is overridden only so it returns AccidentMotion.Builder.
 * That way a chain of calls keeps the subtype and ends in a build that returns an AccidentMotion.
 */
package com.gallevo.sdk.data;

public class AccidentMotion extends Motion {

    /**
     * Gives callers the nested Builder type as a Class object through a static call.
     */
    public static Class<?> getBuilderClass() {
        return Builder.class;
    }
    /**
     * The constructor is private, so instances come only from Builder.build, which passes the
     * finished Motion to Motion's copying constructor.
     */
    private AccidentMotion(Motion motion){
        super(motion);
    }

    public static class Builder extends Motion.Builder {

        public Builder(){

        }

        /**
         * Hands an existing Motion to Motion.Builder's constructor as the starting point, before
         * any setters adjust fields.
         */
        public Builder(Motion motion){
            super(motion);
        }

        /**
         * Each override writes the inherited field and returns this typed as
         * AccidentMotion.Builder. Without the narrower return type, chaining after any setter
         * would fall back to Motion.Builder, and build would then return a plain Motion.
         */
        @Override
        public Builder setAccelerationX(double accelerationX) {
            this.accelerationX = accelerationX;
            return this;
        }

        @Override
        public Builder setAccelerationY(double accelerationY) {
            this.accelerationY = accelerationY;
            return this;
        }

        @Override
        public Builder setAccelerationZ(double accelerationZ) {
            this.accelerationZ = accelerationZ;
            return this;
        }

        @Override
        public Builder setGyroscopeX(double gyroscopeX) {
            this.gyroscopeX = gyroscopeX;
            return this;
        }

        @Override
        public Builder setGyroscopeY(double gyroscopeY) {
            this.gyroscopeY = gyroscopeY;
            return this;
        }

        @Override
        public Builder setGyroscopeZ(double gyroscopeZ) {
            this.gyroscopeZ = gyroscopeZ;
            return this;
        }

        @Override
        public Builder setPitch(double pitch) {
            this.pitch = pitch;
            return this;
        }

        @Override
        public Builder setProximity(boolean proximity) {
            this.proximity = proximity;
            return this;
        }

        @Override
        public Builder setQuaternionW(double quaternionW) {
            this.quaternionW = quaternionW;
            return this;
        }

        @Override
        public Builder setQuaternionX(double quaternionX) {
            this.quaternionX = quaternionX;
            return this;
        }

        @Override
        public Builder setQuaternionY(double quaternionY) {
            this.quaternionY = quaternionY;
            return this;
        }

        @Override
        public Builder setQuaternionZ(double quaternionZ) {
            this.quaternionZ = quaternionZ;
            return this;
        }

        @Override
        public Builder setReceivedAtTimestamp(long receivedAtTimestamp) {
            this.receivedAtTimestamp = receivedAtTimestamp;
            return this;
        }

        @Override
        public Builder setRoll(double roll) {
            this.roll = roll;
            return this;
        }

        @Override
        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public Builder setYaw(double yaw) {
            this.yaw = yaw;
            return this;
        }

        /**
         * Runs the parent build to get a plain Motion, then copies it into an AccidentMotion
         * through the private constructor.
         */
        @Override
        public AccidentMotion build() {
            return new AccidentMotion(super.build());
        }
    }

}
