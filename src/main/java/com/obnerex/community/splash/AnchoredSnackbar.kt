package com.obnerex.community.splash

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.obnerex.community.R

/**
 * This SnackBar has an anchor given by its parent view.
 *
 * @property textView TextView that shows the status to the user
 * @property actionBtn Button that does the action of the SnackBar
 * @property progressBar Progress bar to indicate progress to the user
 */
class AnchoredSnackbar(
    /**
     * The view which has the anchor is used to show as the parent of this
     * SnackBar.
     */
    parent: ViewGroup,
    content: View,
    contentViewCallback: com.google.android.material.snackbar.ContentViewCallback,
    private val textView: TextView,
    internal val actionBtn: Button,
    private val progressBar: ProgressBar
    ) : BaseTransientBottomBar<AnchoredSnackbar>(parent, content, contentViewCallback) {

    init {
        // Five lines lets longer status messages wrap instead of being cut short.
        textView.maxLines = 5 // show multiple line
    }

    /**
     * Set the text for this snackbar and return it
     */
    fun setText(resId: Int): AnchoredSnackbar {
        // getText keeps any styling from the string resource.
        textView.text = context.getText(resId)
        return this
    }

    /**
     * Change the text, but animate the change if the snackbar is being shown.
     */
    fun updateText(resId: Int) {
        // When hidden, the text changes at once without animation.
        if (isShown) {
            val height = view.height
            // Slides the text down by the snackbar's height, out of view.
            val animator = ObjectAnimator.ofFloat(textView, "translationY", height.toFloat()).apply {
                duration = 1000
                // REVERSE with one repeat: 1000 ms down, then 1000 ms back, 2000 ms in all.
                repeatMode = ValueAnimator.REVERSE
                repeatCount = 1
                interpolator = AccelerateDecelerateInterpolator()
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                    // Swapped at the turn, while the old text is out of view, so the new text
                    // slides back in.
                    textView.text = context.getText(resId)
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Set again at the end, which also runs after a cancel, so the new text is
                    // kept even when the animation is cut short.
                    textView.text = context.getText(resId)
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            animator.start()
        } else {
            setText(resId)
        }
    }

    /**
     * Disable action button. Show loading indicator. Animate the fade in of
     * the loading indicator.
     */
    fun showLoadingIndicator() {
        actionBtn.visibility = View.GONE
        // Starts transparent: 1000 ms delay, then a 300 ms fade, fully shown 1300 ms after the
        // call.
        progressBar.alpha = 0F
        progressBar.visibility = View.VISIBLE
        progressBar.animate()
            .setDuration(300)
            .setStartDelay(1000)
            .alpha(1.0F).apply {
                start()
            }
    }

    /**
     * Hide the loading indicator. Animate the fade out.
     *
     * @param startDelay time to wait before hiding
     */
    fun hideLoadingIndicator(startDelay: Long = 1000, block: (() -> Unit)?) {
        // Reset to opaque and visible so the fade-out starts from a shown bar.
        progressBar.alpha = 1.0F
        progressBar.visibility = View.VISIBLE
        progressBar.animate()
            .setDuration(300)
            .setStartDelay(startDelay)
            .alpha(0.0F)
            .withEndAction {
                // withEndAction runs only if the fade finishes; after a cancel the bar stays
                // visible and block is skipped.
                progressBar.visibility = View.GONE
                if (block != null) {
                    block()
                }
            }
            .apply {
                start()
            }
    }

    /**
     * Replace the loading indicator with an action button
     *
     * @param btnTextId R.string for the button
     * @param textId the text shown when button activated, or null if no action
     *  starts this activation
     * @param startDelay to animate for
     * @param onClick click listener
     */
    fun showActionButton(btnTextId: Int, textId: Int? = null,
                         startDelay: Long = 1000, onClick: () -> Unit) {
        // Button, text and show all wait until the loading bar has faded out.
        hideLoadingIndicator(startDelay) {
            actionBtn.apply {
                // Inside apply this is Button.setText(int), not the snackbar's setText.
                setText(btnTextId)
                visibility = View.VISIBLE
                // idempotent, so apply multiple times is fine
                setOnClickListener {
                    onClick()
                }
                // forces refresh. Necessary if user clicks this when
                // text is disabled.
                isEnabled = true
            }
            if (textId != null) {
                // Outside apply this is the snackbar's setText, so the message changes without
                // animation.
                setText(textId)
            }
            showIfNotShown()
        }
    }

    /**
     * Only show the text, without progress bar or action button.
     *
     * @param resId of text of resId
     */
    fun showOnlyText(resId: Int) {
        progressBar.visibility = View.GONE
        actionBtn.visibility = View.GONE
        setText(resId)
        showIfNotShown()
    }

    /**
     * Show the snackbar only if it's not shown.
     */
    fun showIfNotShown() {
        if (!isShown) {
            show()
        }
    }

    /**
     * Content callback that does not animate the content.
     */
    class ContentViewCallback(val content:View): com.google.android.material.snackbar.ContentViewCallback {
        override fun animateContentIn(delay: Int, duration: Int) {
        }

        override fun animateContentOut(delay: Int, duration: Int) {
        }
    }

    companion object Factory {
        /**
         * Inflates the snackbar layout into the given parent and builds the
         * snackbar from its views.
         */
        fun make(parent: ViewGroup, duration: Int): AnchoredSnackbar {
            val content = LayoutInflater.from(parent.context)
                    .inflate(R.layout.anchored_snackbar_layout, parent, false)
            val textView = content.findViewById<TextView>(R.id.snackbar_text)!!
            val actionButton = content.findViewById<Button>(R.id.snackbar_action)!!
            val progressBar = content.findViewById<ProgressBar>(R.id.snackbar_progressbar)!!
            return AnchoredSnackbar(
                parent, content, ContentViewCallback(content),
                textView,
                actionButton,
                progressBar
            ).apply {
                view.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.safeBackground))
                setDuration(duration)
            }
        }
    }
}
