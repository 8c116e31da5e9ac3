/*
 * Reports whether a conversation result is a success whose users list is present and non-empty; a
 * null users list or any non-success result gives false.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

class HasConversationUsersMapper : Function<KusResult<KusConversation>, Boolean> {
    override fun apply(result: KusResult<KusConversation>): Boolean {
        return if (result is KusResult.Success) {
            result.data.users?.isNotEmpty() == true
        } else {
            false
        }
    }
}
