/*
 * Shows a spinner of sandbox choices from SandboxSwitcherViewModel. When the model reports a
 * successful selection, it logs out the current user and restarts the app at the main activity.
 * Labels arrive as string resource IDs and are turned into text here. The switch runs as a
 * coroutine on this activity's MainScope, which onDestroy cancels.
 */
package com.obnerex.community.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import com.obnerex.community.activity.model.SandboxSwitcherViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.MAIN_ACTIVITY_CLASS
import com.obnerex.community.databinding.SandboxSwitcherScreenBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SandboxSwitcherActivity : ComponentActivity(), CoroutineScope by MainScope() {

    private val binding by lazy { SandboxSwitcherScreenBinding.inflate(layoutInflater) }
    private val viewModel: SandboxSwitcherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        // Each new list of label resources replaces the adapter, and every ID is resolved with
        // getString.
        viewModel.spinnerStringResLabels.observe(this) {
            binding.spinner.adapter =
                ArrayAdapter(this@SandboxSwitcherActivity, android.R.layout.simple_list_item_1, it.map { res -> getString(res) })
        }
        // A false value does nothing, and each true value launches another switch.
        viewModel.wasSelectSuccessful.observe(this) { success ->
            if (success)
                launch { switchSite() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    private suspend fun switchSite() {
        // Log out of the current app user
        GlobalServices.logger.i("Logging out the current user.")
        // Logout is awaited before the task is removed, so the restart only begins once the user
        // is logged out.
        GlobalServices.userManager.logout(this, false)
        GlobalServices.logger.i("Finishing the sandbox activity.")
        finishAndRemoveTask()
        GlobalServices.logger.i("Starting the main activity.")
        // Restart the app by starting the main activity.
        startActivity(
            Intent(this, MAIN_ACTIVITY_CLASS).apply {
                putExtra(ACTION_RESET_WEBVIEW_IF_NEEDED, true)
            }
        )
    }
}
