/*
 * Mutable holder for a single ActiveDriveInfo reference, stored and returned as given.
 */
package com.gallevo.sdk.manager;

import com.gallevo.sdk.ActiveDriveInfo;

public class DriveInfoHolder {
    private ActiveDriveInfo driveInfo;

    public void setDriveInfo(ActiveDriveInfo driveInfo) {
        this.driveInfo = driveInfo;
    }

    public ActiveDriveInfo getDriveInfo() {
        return driveInfo;
    }
}
