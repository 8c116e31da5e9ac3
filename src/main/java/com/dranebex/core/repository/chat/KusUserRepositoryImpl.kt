/*
 * Implements KusUserRepository over the chat API service and the assistant repository, running
 * every call on ioDispatcher and turning thrown exceptions into logged KusResult.Error values.
 * getUser and getAssistantUser share one in-memory map, keyed by user id or by an
 * "Assistant_"-prefixed assistant id, and store only successful results, so a failure is retried
 * on the next call. login and describeCustomer always go to the service. clear empties both the
 * runner map and the cache.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusIdentityPostBody
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.helpers.ControlledRunner
import com.dranebex.core.utils.log.KusLog

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The cache and runner maps are constructor parameters with empty defaults; every access locks on
 * the map object itself.
 */
internal class KusUserRepositoryImpl(
    private val service: KusClientChatApi,
    private val assistantRepository: KusAssistantRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private var userCache: MutableMap<String, KusResult<KusUser>> = mutableMapOf(),
    private var controlledRunner: MutableMap<String, ControlledRunner<KusResult<KusUser>>> =
        mutableMapOf(),
) : KusUserRepository {
    override suspend fun getUser(userId: String): KusResult<KusUser> =
        withContext(ioDispatcher) {
            // The lock covers only this lookup, not the network call, so two callers can both miss
            // here before either stores a result.
            val cachedUser = synchronized(userCache) { userCache[userId] }

            if (cachedUser != null) {
                return@withContext cachedUser
            }

            try {
                // Concurrent requests for the same user share a single fetch
                val runner =
                    synchronized(controlledRunner) {
                        // One runner per userId is created on the first miss and kept until
                        // clear(); it is not removed once its fetch ends.
                        controlledRunner.getOrPut(userId) { ControlledRunner() }
                    }

                return@withContext runner.joinPreviousOrRun {
                    KusLog.kusLogDebug("Fetching user $userId from runner")
                    val newUser = service.getUser(userId)
                    val result = KusResult.Success(newUser)
                    // Only a successful fetch is cached; if service.getUser throws, nothing is
                    // stored and the exception reaches the catch below.
                    synchronized(userCache) { userCache[userId] = result }
                    return@joinPreviousOrRun result
                }
            } catch (e: Exception) {
                // The error is returned rather than rethrown, and since it is not cached, the next
                // call for this user fetches again.
                KusLog.kusLogError(info = "Error while fetching users", e = e)
                KusResult.Error(e)
            }
        }

    override suspend fun getAssistantUser(assistantId: String): KusResult<KusUser> =
        withContext(ioDispatcher) {
            // For example, assistantId "42" reads key "Assistant_42", which keeps assistant
            // entries apart from plain user ids in the shared map.
            val cachedUser = synchronized(userCache) { userCache["Assistant_$assistantId"] }

            if (cachedUser != null) {
                return@withContext cachedUser
            }

            try {
                val assistant = assistantRepository.getAssistant(assistantId)
                // The user is built from publicName and avatarUrl only; any non-Success result is
                // replaced by a new KusApplicationException instead of passing on the original
                // error.
                if (assistant is KusResult.Success) {
                    val result =
                        KusResult.Success(
                            KusUser(
                                displayName = assistant.data.publicName,
                                avatarUrl = assistant.data.avatarUrl,
                            ),
                        )

                    synchronized(userCache) { userCache["Assistant_$assistantId"] = result }
                    return@withContext result
                } else {
                    return@withContext KusResult.Error(
                        KusApplicationException("Error while calling getAssistantUser. Couldn't get assistant with id $assistantId"),
                    )
                }
            } catch (e: Exception) {
                KusLog.kusLogError(info = "Error while calling getAssistantUser", e = e)
                KusResult.Error(e)
            }
        }

    override suspend fun login(jwtToken: String): KusResult<KusIdentifiedCustomer> =
        withContext(ioDispatcher) {
            try {
                // The token is sent on every call; neither the request nor the identified customer
                // is cached here.
                val response = service.identity(KusIdentityPostBody(jwtToken))
                KusResult.Success(response)
            } catch (e: Exception) {
                KusLog.kusLogError(info = "Error while calling identify", e = e)
                KusResult.Error(e)
            }
        }

    override suspend fun describeCustomer(
        describeAttributes: KusCustomerDescribeAttributes
    ): KusResult<Boolean> =
        withContext(ioDispatcher) {
            try {
                // The service's return value is not used, so success means only that no exception
                // was thrown.
                service.describeCustomer(describeAttributes)
                KusResult.Success(true)
            } catch (e: Exception) {
                KusLog.kusLogError(
                    e = e,
                    info = "Error while calling describeCustomer"
                )
                KusResult.Error(e)
            }
        }

    override fun clear() {
        // Runners are cleared before the cache, each under its own lock rather than both at once.
        synchronized(controlledRunner) { controlledRunner.clear() }
        synchronized(userCache) { userCache.clear() }
    }
}
