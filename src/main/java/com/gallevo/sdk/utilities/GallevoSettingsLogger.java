/*
 * Writes one debug line for each settings error and then one for each warning, using only each
 * entry's type name, so all errors are logged before any warning.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.GallevoSettingError;
import com.gallevo.sdk.GallevoSettingWarning;
import com.gallevo.sdk.GallevoSettings;

public class GallevoSettingsLogger {
    public static void logSettings(GallevoSettings gallevoSettings) {
      for (GallevoSettingError error: gallevoSettings.errors) {
        SdkLogger.debug("GallevoSettingsUtil", "logGallevoSettings", "settings error: " + error.type.name());
      }

      for (GallevoSettingWarning warning: gallevoSettings.warnings) {
        SdkLogger.debug("GallevoSettingsUtil", "logGallevoSettings", "settings warning: " + warning.type.name());
      }

    }
}
