/*
 * Holds the process-wide SDK singleton and its org settings. init checks the API key through
 * DranebexCoreManager, stores the org id and name, and creates the instance. It then starts
 * DranebexCoreManager.setup on a background scope and returns without waiting for it. getInstance
 * and every provider accessor depend on init having succeeded first, and the providers come from
 * KusServiceLocator using the application context.
 */
package com.dranebex.core

import android.app.Application
import android.content.Context

import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.providers.KusPushRegistrationProvider
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DranebexCore private constructor(
    private val application: Application,
    private val apiKey: String
) {

    companion object {
        @Volatile
        private var instance: DranebexCore? = null

        @Volatile
        internal var dranebexOptions: DranebexCoreOptions? = null
        @Volatile
        internal var orgId: String? = null
        @Volatile
        internal var orgName: String? = null
            private set
        /**
         * The SupervisorJob keeps a failed setup from cancelling the shared scope, so a later init
         * call can still launch its own setup.
         */
        private val job = SupervisorJob()
        private val scope = CoroutineScope(Dispatchers.Default + job)

        /**
         * Options are stored before the key is checked, so a rejected key still replaces them,
         * while orgId, orgName and the instance keep their earlier values.
         */
        @Throws(AssertionError::class)
        fun init(
            application: Application,
            apiKey: String,
            dranebexCoreOptions: DranebexCoreOptions? = null
        ): KusResult<Boolean> {

            dranebexOptions = dranebexCoreOptions

            // Verify a Dranebex API key and setup instance of Dranebex SDK
            KusLog.kusLogInfo("Initialising Dranebex SDK")

            val dranebexApiInfo = DranebexCoreManager.verifyApiKeyAndGetOrgInfo(apiKey)
            orgId = dranebexApiInfo.orgId
            orgName = dranebexApiInfo.orgName

            instance = DranebexCore(application, apiKey)
            // setup reads getInstance, so the instance must be assigned on the line before; the
            // returned Success means setup was launched, not that it finished.
            scope.launch {
                DranebexCoreManager.setup()
            }

            return KusResult.Success(true)
        }

        fun getInstance(): DranebexCore {
            // Throws a plain Exception, not a result, until init has completed verification.
            return instance ?: throw Exception("Dranebex is not initialized")
        }

        fun logLevel(): Int {
            // Falls back to level 2 when init received no options or the options give no level.
            return dranebexOptions?.logLevel ?: 2
        }

        internal fun hostDomain(): String {
            return dranebexOptions?.hostDomain ?: "kustomerapp.com"
        }

        fun baseUrl(): String {
            return "https://$orgName.api.${hostDomain()}"
        }
    }

    val context: Context
        get() = application.applicationContext

    fun logOut() {
        kusChatProvider().logOut()
    }

    fun kusChatProvider(): KusChatProvider {
        return KusServiceLocator.getChatProvider(context)
    }

    fun kusKbProvider(): KusKbProvider {
        return KusServiceLocator.getKBProvider(context)
    }

    fun kusPushRegistrationProvider(): KusPushRegistrationProvider {
        return KusServiceLocator.getPushRegistrationProvider(context)
    }

    internal fun moshi(): Moshi {
        return KusServiceLocator.moshi
    }
}
