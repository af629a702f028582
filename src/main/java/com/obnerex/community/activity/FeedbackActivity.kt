/*
 * Shows the feedback form bound to a FeedbackViewModel and sends what the user entered through the
 * feedback manager. Data binding gives the layout the activity and the view model, so the layout
 * can call sendFeedback. The binding's lifecycle owner lets the views follow the view model's
 * LiveData.
 */
package com.obnerex.community.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.databinding.FeedbackScreenBinding
import com.obnerex.community.feedbackui.model.FeedbackViewModel
import kotlinx.coroutines.launch

fun Activity.startFeedbackActivity() = startActivity(Intent(this, FeedbackActivity::class.java))

/**
 * The feedback screen: the user picks issues and describes them, then the logs are uploaded and
 * an e-mail is started. The screen closes once the e-mail app is open.
 */
class FeedbackActivity : ComponentActivity() {

    private val binding by lazy { FeedbackScreenBinding.inflate(layoutInflater) }
    private val viewModel: FeedbackViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.lifecycleOwner = this
        binding.activity = this
        binding.viewModel = viewModel
    }

    fun sendFeedback() {
        lifecycleScope.launch {
            // The flag stays set while the upload runs, so the layout can show that sending is in
            // progress.
            viewModel.isFeedbackSending.value = true
            val sent = GlobalServices.feedbackManager.sendFeedback(
                viewModel.selectedIssues.value,
                viewModel.freeFormFeedback.value,
                viewModel.hasOptedInToContact.value == true
            )
            viewModel.isFeedbackSending.value = false
            // When sending fails, the screen stays open with the user's input so the user can send
            // again.
            if (sent) finish()
        }
    }
}
