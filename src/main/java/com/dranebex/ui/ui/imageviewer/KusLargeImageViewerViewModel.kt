/*
 * Supplies an image viewer screen with the images of one conversation and the position of the
 * image being shown. Chat messages observed from the repository flow into messageList and are
 * converted off the main thread into image entries each time they change. Each new image list
 * resets currentPosition to the index of the image the viewer was opened with. Page swipes
 * overwrite that position through onPageSelected, and headerText turns position and list size into
 * a counter.
 */
package com.dranebex.ui.ui.imageviewer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.dranebex.core.models.KusResult
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.repository.KusUiChatMessageRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KusLargeImageViewerViewModel(
    _conversationId: String,
    private val currentImageUrl: String,
    chatMessageRepository: KusUiChatMessageRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ViewModel() {

    private val messageList: LiveData<KusResult<List<Any>>> = liveData {
        emitSource(chatMessageRepository.observeChatMessages(_conversationId))
    }

    val imageList: LiveData<List<KusLargeImage>> = messageList.switchMap {
        liveData {
            emit(convertToImages(it))
        }
    }

    // Starts at the position of the image the viewer was opened with
    val currentPosition = MediatorLiveData<Int>().apply {
        addSource(imageList) {
            // The fallback of 0 applies only when no list has been set; if no URL matches,
            // indexOfFirst gives -1.
            val i = imageList.value?.indexOfFirst { image -> image.url == currentImageUrl } ?: 0
            value = i
        }
    }

    /**
     * Runs on defaultDispatcher; a result that is not Success gives an empty list.
     */
    private suspend fun convertToImages(result: KusResult<List<Any>>): List<KusLargeImage> {
        return withContext(defaultDispatcher) {
            when (result) {
                is KusResult.Success -> {
                    result.data
                        .filterIsInstance<KusSplitChatMessage>()
                        .filtered()
                        .map { it.mapToImage() }
                }
                else -> emptyList()
            }
        }
    }

    /**
     * Keeps attachments whose content type starts with "image", plus all image-link messages;
     * order is preserved.
     */
    private fun List<KusSplitChatMessage>.filtered(): List<KusSplitChatMessage> {
        return this.filter { message ->
            (message.type == KusUiChatMessageType.ATTACHMENT && message.attachment?.contentType?.startsWith(
                "image"
            ) == true)
                    || message.type == KusUiChatMessageType.IMAGE_LINK
        }
    }

    /**
     * Attachments use their link and other messages their body; a null becomes an empty URL.
     */
    private fun KusSplitChatMessage.mapToImage(): KusLargeImage {
        return if (type == KusUiChatMessageType.ATTACHMENT) {
            KusLargeImage(url = attachment?.link ?: "")
        } else {
            KusLargeImage(url = body ?: "")
        }
    }

    /**
     * Position 2 in a list of 5 images shows "3 / 5".
     */
    val headerText: LiveData<String> = currentPosition.map {
        "${currentPosition.value?.plus(1)} / ${imageList.value?.size}"
    }

    fun onPageSelected(position: Int) {
        currentPosition.value = position
    }
}
