/*
 * Checks the SDK API key and runs the work that follows initialisation. verifyApiKeyAndGetOrgInfo
 * is called synchronously from DranebexCore.init and reads the org claims from the key's middle,
 * base64-encoded JSON segment. setup runs later on DranebexCore's background scope and needs the
 * instance that init created.
 */
package com.dranebex.core

import com.dranebex.core.utils.extensions.jsonFromBase64EncodedJsonString

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal object DranebexCoreManager {

    @Throws(AssertionError::class)
    fun verifyApiKeyAndGetOrgInfo(apiKey: String): DranebexAPIInfo {
        if (apiKey.trim().isBlank()) {
            throw AssertionError("Dranebex requires a valid API key")
        }
        // Splitting "a.b.c" gives three parts; a key with more than three parts still passes the
        // size check below.
        val tokenComponents = apiKey.split(".")

        // JWTs have 3 components: header, payload, signature.
        // We're interested in the payload.
        if (3 > tokenComponents.size) {
            throw AssertionError("Dranebex API key has unexpected format")
        }
        val payload = tokenComponents[1].jsonFromBase64EncodedJsonString()
        // org.json's getString throws JSONException when the field is absent, so a missing claim
        // fails here rather than as an AssertionError.
        val orgId = payload.getString("org")
        val orgName = payload.getString("orgName")
        if (orgName.isNullOrBlank()) {
            throw AssertionError("Dranebex API key missing expected field: orgName")
        }
        val roles = payload.getJSONArray("roles")
        // Only a list of exactly one entry equal to "org.tracking" passes; an empty list or one
        // with an extra role is rejected.
        if (1 != roles.length() || roles.get(0) != "org.tracking") {
            throw AssertionError("Dranebex API key contains invalid roles. Use API key with only `org.tracking` role")
        }
        return DranebexAPIInfo(orgId, orgName)
    }

    suspend fun setup() {
        val context = DranebexCore.getInstance().context

        val chatProvider = KusServiceLocator.getChatProvider(context)
        chatProvider.init()

        // coroutineScope suspends until the launched child finishes, so setup returns only after
        // new agent messages are marked delivered, and that always happens after the chat
        // provider's init.
        coroutineScope {
            launch {
                val chatMessageRepository = KusServiceLocator.provideChatMessageRepository(context)
                chatMessageRepository.markNewAgentMessagesDelivered()
            }
        }
    }
}
