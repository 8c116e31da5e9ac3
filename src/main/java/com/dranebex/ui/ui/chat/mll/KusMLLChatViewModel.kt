/*
 * Tracks how far the user has stepped down a KusMLLChild tree, using a stack of opened nodes.
 * addChild pushes a node that has children and publishes it as current; a node without children is
 * sent out as a submit event instead. The title and the child list are both derived from the
 * current node. Values are set with postValue, so observers receive them asynchronously on the
 * main thread.
 */
package com.dranebex.ui.ui.chat.mll

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.ui.model.KusEvent
import java.util.Stack

internal class KusMLLChatViewModel(mllChild: KusMLLChild) : ViewModel() {

    /**
     * The bottom holds the starting node and the top holds the node on screen.
     */
    private val stack = Stack<KusMLLChild>()
    private val _currentChild = MutableLiveData<KusMLLChild>()
    val title: LiveData<String> = _currentChild.map { it.displayName }
    val children: LiveData<List<KusMLLChild>> = _currentChild.map { it.children.orEmpty() }

    private val _showBackButton = MutableLiveData<Boolean>()
    val showBackButton: LiveData<Boolean> = _showBackButton
    private val _mllSubmitEvent = MutableLiveData<KusEvent<KusMLLChild>>()
    val mllSubmitEvent: LiveData<KusEvent<KusMLLChild>> = _mllSubmitEvent

    init {
        // If the starting node has no children, it is submitted at once and the stack stays empty.
        addChild(mllChild)
    }

    fun addChild(data: KusMLLChild) {
        if (data.children.isNullOrEmpty()) {
            // if no children, notify via submit event
            _mllSubmitEvent.postValue(KusEvent(data))
        } else {
            stack.push(data)
            _currentChild.postValue(data)
            // For example, after the root and one child are pushed the size is 2, so the back
            // button shows.
            _showBackButton.postValue(stack.size > 1)
        }
    }

    fun removeChild() {
        // Keeping at least one node means peek after pop never runs on an empty stack, which would
        // throw EmptyStackException.
        if (stack.size > 1) {
            stack.pop()
            _currentChild.postValue(stack.peek())
            _showBackButton.postValue(stack.size > 1)
        }
    }
}
