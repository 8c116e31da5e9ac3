/*
 * Timer task that stops typing for one conversation.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.viewModelScope
import java.util.TimerTask
import kotlinx.coroutines.launch

internal class StopTypingTask(private val viewModel: KusChatViewModel, private val conversationId: String) :
    TimerTask() {

    override fun run() {
        // Moves work from the timer thread into viewModelScope, which is cancelled once the view
        // model is cleared.
        viewModel.viewModelScope.launch {
            viewModel.runStopTyping(conversationId)
        }
    }
}
