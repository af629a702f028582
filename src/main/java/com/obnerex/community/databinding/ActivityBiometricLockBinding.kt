/*
 * Finds the lock screen's views once and holds them as typed fields. inflate creates the layout
 * with no parent and passes it to bind. bind casts the root to LinearLayout and looks up each
 * child by id, in constructor order.
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obnerex.community.R

/**
 * The view binding of res/layout/activity_biometric_lock.xml, written as the generated one.
 */
class ActivityBiometricLockBinding private constructor(
    val root: LinearLayout,
    val biometricButtonBar: LinearLayout,
    val biometricRetryButton: Button,
    val biometricPasscodeButton: Button,
    val biometricSettingsButton: Button,
    val biometricLogoutButton: Button,
    val biometricBrowserButton: Button,
    val biometricStatus: TextView,
    val biometricDescription: TextView,
) {
    companion object {
        /**
         * With no parent, the root gets no layout params from a container until the caller adds it
         * to one, for example through setContentView.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_biometric_lock, null, false))

        @JvmStatic
        fun bind(rootView: View) = ActivityBiometricLockBinding(
            rootView as LinearLayout,
            rootView.required(R.id.biometricButtonBar),
            rootView.required(R.id.biometricRetryButton),
            rootView.required(R.id.biometricPasscodeButton),
            rootView.required(R.id.biometricSettingsButton),
            rootView.required(R.id.biometricLogoutButton),
            rootView.required(R.id.biometricBrowserButton),
            rootView.required(R.id.biometricStatus),
            rootView.required(R.id.biometricDescription),
        )

        /**
         * findViewById also matches the root itself. A missing id throws at once with its resource
         * name, rather than leaving a null to fail later.
         */
        private fun <T : View> View.required(id: Int): T = findViewById(id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
    }
}
