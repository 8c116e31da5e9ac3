/*
 * Declares the suspend calls for loading users and assistant users, logging in with a JWT token
 * and describing a customer, each reporting its outcome as a KusResult.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusUser

internal interface KusUserRepository {
    suspend fun getUser(userId: String): KusResult<KusUser>

    suspend fun getAssistantUser(assistantId: String): KusResult<KusUser>

    suspend fun login(jwtToken: String): KusResult<KusIdentifiedCustomer>

    suspend fun describeCustomer(
        describeAttributes: KusCustomerDescribeAttributes
    ): KusResult<Boolean>

    /**
     * Not suspending, so callers can reset the repository without a coroutine.
     */
    fun clear()
}
