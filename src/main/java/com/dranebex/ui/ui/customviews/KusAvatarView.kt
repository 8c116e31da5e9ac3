/*
 * Shows either a circle-cropped picture loaded by Glide or the initials, never both: setAvatarView
 * works out the initials on every call, then keeps one child in the layout and removes the other.
 */
package com.dranebex.ui.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dranebex.ui.databinding.KusViewAvatarBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * A round avatar: the person's picture, or the initials of their name when there is none.
 */
class KusAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding = KusViewAvatarBinding.inflate(LayoutInflater.from(context), this, true)

    fun setAvatarView(name: String?, imageUrl: String?) {
        // Splits on single spaces, drops blank parts and keeps the upper-cased first letter of up
        // to two words: "red  fox den" gives "RF"; a null name gives empty text.
        binding.tvAvatarInitials.text = name.orEmpty().split(" ").filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }
        // A URL containing d=blank counts as no URL, so the initials show.
        if (imageUrl.isNullOrBlank() || imageUrl.contains("d=blank")) {
            binding.imgAvatar.remove()
            binding.tvAvatarInitials.show()
        } else {
            binding.tvAvatarInitials.remove()
            binding.imgAvatar.show()
            Glide.with(this).load(imageUrl).apply(RequestOptions.circleCropTransform()).into(binding.imgAvatar)
        }
    }
}
