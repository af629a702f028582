/*
 * Connects the Salesforce login activity to AndroidX Lifecycle by owning a LifecycleRegistry and
 * updating its state from each activity callback. On the way up, the state changes after the base
 * callback runs. On the way down, it changes before the base callback runs.
 */
package com.obnerex.community.activity

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.salesforce.androidsdk.ui.LoginActivity

abstract class LifecycleLoginActivity : LoginActivity(), LifecycleOwner {

    /**
     * Created in onCreate, so calling getLifecycle before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lifecycleRegistry: LifecycleRegistry

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    @Deprecated("Deprecated in Java")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The registry is created before super.onCreate() so that it already
        // exists while the base activity initializes.
        lifecycleRegistry = LifecycleRegistry(this)

        super.onCreate(savedInstanceState)

        // Moves the registry from INITIALIZED to CREATED once base creation finishes, and onStart
        // later raises it to STARTED.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * Drops RESUMED back to STARTED before the base pause runs.
     */
    override fun onPause() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onStop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

}
