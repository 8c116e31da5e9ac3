/*
 * Builds one help-center category from a resource envelope and fills in its child categories and
 * articles from the envelope's included items. Included categories are kept only when explicitly
 * not disabled, not deleted and published. Included articles are kept only when published. They
 * are then placed in the order given by the parent's position lists. A body without a data wrapper
 * is parsed as a flat category with no children resolved.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusKbCategoryJsonAdapter {

    @Throws(IOException::class)
    @FromJson fun fromJson(
        jsonReader: JsonReader,
        kusKbCategoryAdapter: JsonAdapter<KusKbCategory>,
        kusKbArticleJsonAdapter: JsonAdapter<KusKbArticle>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusKbCategory? {
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val objectModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        // The included list lives on the envelope, not on data, which is why objectModel is kept
        // alongside data.
        val data = objectModel?.data ?: return kusKbCategoryAdapter.fromJson(rawJson)
        return if (data.type == KusModelType.KB_CATEGORY) {
            kusKbCategoryAdapter.fromJsonValue(data.attributes)?.apply {
                id = data.id
                this.rawJson = rawJson
                val subcategoriesList: MutableList<KusKbCategory> = mutableListOf()
                val articleList: MutableList<KusKbArticle> = mutableListOf()
                val categoryMap: MutableMap<String, KusKbCategory> = mutableMapOf()
                val articleMap: MutableMap<String, KusKbArticle> = mutableMapOf()
                // The maps collect candidates in any order; the position lists below decide which
                // ones appear and where.
                objectModel.included?.forEach { model ->
                    when (model.type) {
                        KusModelType.KB_CATEGORY -> {
                            val helpCenterCategory =
                                kusKbCategoryAdapter.fromJsonValue(model.attributes)
                            // The checks compare with false, so a category whose disabled or
                            // deleted flag is null is left out as well.
                            if ((helpCenterCategory?.disabled == false)
                                && (helpCenterCategory.deleted == false)
                                && (helpCenterCategory.published)
                            ) {
                                // Categories are keyed by their envelope id, which is what
                                // categoryPositions refers to.
                                helpCenterCategory.id = model.id
                                categoryMap[helpCenterCategory.id] =
                                    helpCenterCategory
                            }
                        }
                        KusModelType.KB_ARTICLE -> {
                            val helpCenterArticle =
                                kusKbArticleJsonAdapter.fromJsonValue(model.attributes)
                            if (helpCenterArticle?.published == true) {
                                helpCenterArticle.id = model.id
                                // Articles are keyed by articleId, not by the envelope id, so
                                // positions must hold articleId values; an article without one can
                                // never be placed.
                                helpCenterArticle.articleId?.let {
                                    articleMap[it] = helpCenterArticle
                                }
                            }
                        }
                        else -> { }
                    }
                }

                // Order follows categoryPositions. For example, positions [b, x, a] with kept
                // categories a and b gives [b, a], because x has no match. A repeated id adds the
                // same object twice.
                categoryPositions.forEach {
                    categoryMap[it]?.let { item -> subcategoriesList.add(item) }
                }

                // Articles are resolved the same way against positions; unpublished or unmatched
                // ids leave no gap.
                positions.forEach {
                    articleMap[it]?.let { item -> articleList.add(item) }
                }

                // Both lists are replaced outright, even when empty, so earlier values parsed from
                // attributes do not survive.
                subcategories = subcategoriesList
                articles = articleList
            }
        } else {
            KusLog.kusLogError(
                "Error in conversion of KusKbCategory object." +
                        " Expected Document type is: category." +
                        " Returned Document type is: ${data.type}"
            )
            null
        }
    }
}
