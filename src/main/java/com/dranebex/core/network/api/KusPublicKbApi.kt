/*
 * Reads the public knowledge base: the root category, one category with its children, one article,
 * and a paged article search. Every call is filtered by language and, optionally, by knowledge
 * base.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface KusPublicKbApi {

    /**
     * When knowledgeBaseId is null, Retrofit drops that query parameter, so the request carries
     * lang alone.
     */
    @GET("/p/v3/kb/categories/root")
    suspend fun getRootCategory(
        @Query("lang") lang: String,
        @Query("knowledgeBaseId") knowledgeBaseId: String?,
    ): KusKbCategory

    /**
     * includeChildren defaults to true and comes last, so it can be left out positionally;
     * childrenLimit has no default and must always be given.
     */
    @GET("/p/v3/kb/categories/{categoryId}")
    suspend fun getCategory(
        @Path("categoryId") categoryId:String,
        @Query("childrenLimit") childrenLimit: Int,
        @Query("lang") lang: String,
        @Query("knowledgeBaseId") knowledgeBaseId: String?,
        @Query("includeChildren") includeChildren: Boolean = true
    ): KusKbCategory

    @GET("/p/v3/kb/articles/{articleId}")
    suspend fun getArticle(
        @Path("articleId") articleId: String,
        @Query("lang") lang:String,
        @Query("knowledgeBaseId") knowledgeBaseId: String?,
    ): KusKbArticle

    /**
     * page and pageSize are nullable and, like knowledgeBaseId, are left out of the query when
     * null.
     */
    @GET("/p/v3/kb/articles/search")
    suspend fun searchArticles(
        @Query("term") term:String,
        @Query("lang") lang: String,
        @Query("knowledgeBaseId") knowledgeBaseId: String?,
        @Query("page") page:Int?,
        @Query("pageSize") pageSize:Int?
    ): List<KusKbArticle>
}
