/*
 * Declares three boolean checks for a context: whether mobile services are available, missing, or
 * need an update.
 */
package com.gallevo.sdk.manager.dataprovider

import android.content.Context

interface MobileServicesUtility {

    fun areMobileServicesAvailable(context: Context): Boolean

    fun areMobilesServicesMissing(context: Context): Boolean

    fun isMobileServicesUpdateRequired(context: Context): Boolean

}
