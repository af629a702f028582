/*
 * Connects the feedback screen's views to a FeedbackViewModel and its FeedbackActivity. Setting
 * viewModel or lifecycleOwner calls bindViewModel, which does nothing until both are set, so
 * either may come first. It then builds one check box per issue item, pushes the text and opt-in
 * input into the view model, observes the opt-in, sending and can-send LiveData, and routes the
 * toolbar's navigation and the send button to the activity. activity is read only on those taps,
 * so it can be set at any time.
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.appbar.MaterialToolbar
import com.obnerex.community.R
import com.obnerex.community.activity.FeedbackActivity
import com.obnerex.community.feedbackui.model.FeedbackViewModel
import com.obnerex.community.feedbackui.ui.setFeedbackSendingText
import com.obnerex.community.feedbackui.ui.setOnNavigationClick

/**
 * The binding of res/layout/feedback_screen.xml, written as the data binding compiler would
 * generate it. Once [activity], [viewModel] and [lifecycleOwner] are set, the views follow the view
 * model and write the user's input back to it.
 */
class FeedbackScreenBinding private constructor(
    val root: LinearLayout,
    val toolbar: MaterialToolbar,
    val issues: LinearLayout,
    val freeFormFeedback: EditText,
    val optIn: CheckBox,
    val sendButton: Button,
) {
    var activity: FeedbackActivity? = null

    var viewModel: FeedbackViewModel? = null
        set(value) {
            field = value
            bindViewModel()
        }

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bindViewModel()
        }

    /**
     * The whole setup runs on every call where both values are set: issue check boxes are appended
     * to issues each time, and the listeners and observers are attached again.
     */
    private fun bindViewModel() {
        val viewModel = viewModel ?: return
        val owner = lifecycleOwner ?: return
        toolbar.setOnNavigationClick { activity?.finish() }
        // Issues are read once from the current value; a null list adds no boxes, and later
        // changes to issueItems are not shown.
        viewModel.issueItems.value?.forEach { item ->
            issues.addView(CheckBox(root.context).apply {
                text = item.issue.name
                isChecked = item.isSelected
                // Writes the choice straight into the item object, not through LiveData.
                setOnCheckedChangeListener { _, checked -> item.isSelected = checked }
            })
        }
        freeFormFeedback.doAfterTextChanged { viewModel.freeFormFeedback.value = it.toString() }
        viewModel.hasOptedInToContact.observe(owner) { optIn.isChecked = it }
        // Setting optIn from the observer above fires this listener, which writes the same value
        // back once. The loop ends there, because setChecked with an unchanged state calls no
        // listener.
        optIn.setOnCheckedChangeListener { _, checked -> viewModel.hasOptedInToContact.value = checked }
        viewModel.isFeedbackSending.observe(owner) {
            sendButton.setFeedbackSendingText(it, root.context.getString(R.string.feedback_sending), root.context.getString(R.string.feedback_send))
        }
        viewModel.canSendFeedback.observe(owner) { sendButton.isEnabled = it }
        sendButton.setOnClickListener { activity?.sendFeedback() }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FeedbackScreenBinding =
            bind(inflater.inflate(R.layout.feedback_screen, null, false))

        /**
         * requireViewById throws when the view lacks any of these ids, so a mismatched layout
         * fails here rather than on first use.
         */
        @JvmStatic
        fun bind(view: View): FeedbackScreenBinding = FeedbackScreenBinding(
            view as LinearLayout,
            ViewCompat.requireViewById(view, R.id.toolbar),
            ViewCompat.requireViewById(view, R.id.issues),
            ViewCompat.requireViewById(view, R.id.freeFormFeedback),
            ViewCompat.requireViewById(view, R.id.optIn),
            ViewCompat.requireViewById(view, R.id.sendButton),
        )
    }
}
