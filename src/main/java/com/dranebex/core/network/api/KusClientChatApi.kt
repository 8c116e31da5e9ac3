/*
 * Declares the customer-side chat endpoints as suspend Retrofit calls: conversations (create,
 * fetch, page through, end), messages, assistant, delivery receipts, satisfaction forms, identity,
 * user lookup and attachments. Calls that return a model yield the parsed body and, under
 * Retrofit's suspend support, throw on a non-2xx status. The upload call returns the raw Response
 * instead, so its caller checks the status itself. Attachment work spans three calls,
 * postChatAttachment, uploadAttachmentOnS3 and getAttachmentDetails, and the caller decides their
 * order.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusIdentityPostBody
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusAssistantInitNetworkPostBody
import com.dranebex.core.models.chat.KusAssistantMessageNetworkPostBody
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatAttachmentNetworkPostBody
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageNetworkPostBody
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationCreateNetworkPostBody
import com.dranebex.core.models.chat.KusConversationDescribeNetworkPostBody
import com.dranebex.core.models.chat.KusConversationEndNetworkPostBody
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusDeliveredNetworkPostBody
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusUser
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface KusClientChatApi {

    /**
     * Sends only the fields in the describe body as a PATCH, and reads the reply as the generic
     * base model rather than as a KusConversation.
     */
    @PATCH("/c/v2/conversations/{conversationId}")
    suspend fun describeConversation(
        @Path("conversationId") conversationId: String,
        @Body postBody: KusConversationDescribeNetworkPostBody
    ): KusObjectBaseModel

    /**
     * Targets the current customer instead of an id, so no identifier is passed.
     */
    @PATCH("/c/v1/customers/current")
    suspend fun describeCustomer(
        @Body postBody: KusCustomerDescribeAttributes
    ): KusObjectBaseModel

    /**
     * messageIds is a single String placed in one path segment, so any joining of several ids is
     * the caller's job. The body defaults to a fresh KusDeliveredNetworkPostBody, so callers
     * usually pass only the two ids. There is no return type, so any response body is discarded.
     */
    @PATCH("/c/v1/chat/sessions/{conversationId}/messages/{messageIds}")
    suspend fun markAsDelivered(
        @Path("conversationId") conversationId: String,
        @Path("messageIds") messageIds: String,
        @Body postBody: KusDeliveredNetworkPostBody = KusDeliveredNetworkPostBody()
    )

    /**
     * Issued as a POST with no body, even though it returns the form.
     */
    @POST("/c/v1/chat/sessions/{conversationId}/satisfaction")
    suspend fun getSatisfactionForm(
        @Path("conversationId") conversationId: String
    ): KusSatisfaction

    /**
     * include=satisfaction is fixed in the relative URL, so every submit sends it. The path id is
     * the satisfaction response id, not the conversation id.
     */
    @PUT("/c/v2/chat/satisfaction-responses/{conversationSatisfactionId}?include=satisfaction")
    suspend fun submitSatisfactionForm(
        @Path("conversationSatisfactionId") conversationSatisfactionId: String,
        @Body postBody: KusSatisfactionNetworkPostBody
    ): KusSatisfaction

    @POST("/c/v1/chat/assistant/messages")
    suspend fun postAssistantMessage(
        @Body postBody: KusAssistantMessageNetworkPostBody
    ): KusChatMessage

    @POST("/c/v2/chat/attachments")
    suspend fun postChatAttachment(
        @Body postBody: KusChatAttachmentNetworkPostBody
    ): KusChatAttachment

    @POST("/c/v2/chat/messages")
    suspend fun postChatMessage(
        @Body postBody: KusChatMessageNetworkPostBody
    ): KusChatMessage

    /**
     * The parameter is named title, but the whole object is sent as the JSON body.
     */
    @POST("/c/v2/chat/sessions")
    suspend fun createConversation(
        @Body title: KusConversationCreateNetworkPostBody
    ): KusConversation

    /**
     * Uses the same sessions path as getActiveConversations but sends no active query, so the
     * result is not filtered by that flag.
     */
    @GET("/c/v2/chat/sessions")
    suspend fun getAllConversations(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): List<KusConversation>

    /**
     * active has a default but comes before page and pageSize, so Kotlin callers must name those
     * two arguments to rely on it. For example, getActiveConversations(page = 1, pageSize = 20)
     * sends active=true&page=1&pageSize=20.
     */
    @GET("/c/v2/chat/sessions")
    suspend fun getActiveConversations(
        @Query("active") active: Boolean = true,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): List<KusConversation>

    @GET("/c/v2/chat/sessions/{conversationId}")
    suspend fun getConversationById(
        @Path("conversationId") conversationId: String
    ): KusConversation

    @GET("/c/v1/users/{userId}")
    suspend fun getUser(
        @Path("userId") userId: String
    ): KusUser

    @POST("/c/v1/chat/assistant/init")
    suspend fun getAssistant(
        @Body postBody: KusAssistantInitNetworkPostBody
    ): KusAssistant

    @POST("/c/v1/identity")
    suspend fun identity(
        @Body postBody: KusIdentityPostBody,
    ): KusIdentifiedCustomer

    /**
     * redirect=false is part of the fixed relative URL, so every call sends it alongside the two
     * path ids.
     */
    @GET("/c/v2/chat/messages/{messageId}/attachments/{attachmentId}?redirect=false")
    suspend fun getAttachmentDetails(
        @Path("messageId") messageId: String,
        @Path("attachmentId") attachmentId: String,
    ): KusChatAttachment

    @Multipart
    @POST
    suspend fun uploadAttachmentOnS3(
        @Url url: String,
        @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part file: MultipartBody.Part
    ): Response<Unit>

    /**
     * Ends a conversation with a PUT of the end body on the session resource and returns the
     * updated conversation.
     */
    @PUT("/c/v2/chat/sessions/{conversationId}")
    suspend fun endConversation(
        @Path("conversationId") conversationId: String,
        @Body postBody: KusConversationEndNetworkPostBody,
    ): KusConversation
}
