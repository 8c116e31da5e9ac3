/*
 * Builds the navigation actions that leave the chat screen. Each companion factory wraps its
 * arguments in a private data class implementing NavDirections, which pairs a fixed R.id action
 * with a Bundle built from those fields. Callers only ever see the NavDirections interface and
 * hand it to navigation. The bundle keys must match the argument names the target destination
 * reads. Because the holders are data classes, two directions with equal arguments compare equal.
 */
package com.dranebex.ui.ui.chat

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.ui.R
import java.io.Serializable

/**
 * The private constructor blocks instances, so the companion factories are the only way in.
 */
class KusChatFragmentDirections private constructor() {
  private data class ShowEndChatBottomSheet(
    public val conversationId: String
  ) : NavDirections {
    public override val actionId: Int = R.id.showEndChatBottomSheet

    /**
     * A fresh Bundle is built on every read of arguments, so changing one returned bundle does not
     * affect the next read.
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("conversationId", this.conversationId)
        return result
      }
  }

  private data class ActionShowLargeImageviewer(
    public val conversationId: String,
    public val currentImageUrl: String
  ) : NavDirections {
    public override val actionId: Int = R.id.action_show_large_imageviewer

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("conversationId", this.conversationId)
        // This key is snake_case while the others are camelCase, and the destination must read
        // exactly this spelling.
        result.putString("current_image_url", this.currentImageUrl)
        return result
      }
  }

  /**
   * Both fields are nullable, and a null is stored in the bundle as a null string rather than left
   * out. For example, actionOpenNewConversation() with no arguments yields conversationId "1" and
   * a null defaultMessage.
   */
  private data class ActionOpenNewConversation(
    public val conversationId: String? = "1",
    public val defaultMessage: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.action_open_new_conversation

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("conversationId", this.conversationId)
        result.putString("defaultMessage", this.defaultMessage)
        return result
      }
  }

  private data class ShowSatisfactionResponseBottomSheet(
    public val satisfactionId: String,
    public val questionId: String,
    public val questionPrompt: String,
    public val conversationId: String,
    public val answer: String
  ) : NavDirections {
    public override val actionId: Int = R.id.showSatisfactionResponseBottomSheet

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("satisfactionId", this.satisfactionId)
        result.putString("questionId", this.questionId)
        result.putString("questionPrompt", this.questionPrompt)
        result.putString("conversationId", this.conversationId)
        result.putString("answer", this.answer)
        return result
      }
  }

  /**
   * articleId can never be null and defaults to "1"; only knowledgeBaseId may be null.
   */
  private data class ShowKbDeflectArticle(
    public val articleId: String = "1",
    public val knowledgeBaseId: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.showKbDeflectArticle

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("articleId", this.articleId)
        result.putString("knowledgeBaseId", this.knowledgeBaseId)
        return result
      }
  }

  private data class ShowMLLBottomSheet(
    public val mllChild: KusMLLChild
  ) : NavDirections {
    public override val actionId: Int = R.id.showMLLBottomSheet

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // The storage form is picked by checking KusMLLChild's class at runtime. Parcelable is
        // tested first, so a type implementing both is stored as a Parcelable. If it implements
        // neither, the exception is thrown when arguments is read, not when the directions object
        // is built.
        if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
          result.putParcelable("mll_child", this.mllChild as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
          result.putSerializable("mll_child", this.mllChild as Serializable)
        } else {
          throw UnsupportedOperationException(KusMLLChild::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }

        return result
      }
  }

  public companion object {
    public fun showEndChatBottomSheet(conversationId: String): NavDirections =
        ShowEndChatBottomSheet(conversationId)

    public fun actionShowLargeImageviewer(conversationId: String, currentImageUrl: String):
        NavDirections = ActionShowLargeImageviewer(conversationId, currentImageUrl)

    public fun actionOpenNewConversation(conversationId: String? = "1", defaultMessage: String? =
        null): NavDirections = ActionOpenNewConversation(conversationId, defaultMessage)

    public fun showSatisfactionResponseBottomSheet(
      satisfactionId: String,
      questionId: String,
      questionPrompt: String,
      conversationId: String,
      answer: String
    ): NavDirections = ShowSatisfactionResponseBottomSheet(satisfactionId, questionId,
        questionPrompt, conversationId, answer)

    public fun showKbDeflectArticle(articleId: String = "1", knowledgeBaseId: String? = null):
        NavDirections = ShowKbDeflectArticle(articleId, knowledgeBaseId)

    public fun showMLLBottomSheet(mllChild: KusMLLChild): NavDirections =
        ShowMLLBottomSheet(mllChild)

    /**
     * This action carries only its id, so the destination receives no arguments from here.
     */
    public fun Showsatisfactionconfirmation(): NavDirections =
        ActionOnlyNavDirections(R.id.Showsatisfactionconfirmation)
  }
}
