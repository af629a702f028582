/*
 * Connects the sandbox switcher screen to a SandboxSwitcherViewModel once both viewModel and
 * lifecycleOwner are set. LiveData observers push the selection, URL visibility, test URL, test
 * result and testing state into the views. The spinner, URL field and switch listeners write the
 * user's changes back. The slash-s switch is a bindable property, not LiveData, so a
 * property-changed callback keyed by BR.slashSSwitchChecked keeps it in step. While a test runs,
 * the select button is disabled.
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import androidx.core.view.ViewCompat
import androidx.databinding.InverseBindingListener
import androidx.databinding.Observable
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.BR
import com.obnerex.community.R
import com.obnerex.community.activity.UrlTextInputLayout
import com.obnerex.community.activity.model.SandboxSwitcherViewModel
import com.obnerex.community.activity.ui.getTestUrl
import com.obnerex.community.activity.ui.setEnableSpinner
import com.obnerex.community.activity.ui.setTestUrl
import com.obnerex.community.activity.ui.setTestUrlAttr
import com.obnerex.community.activity.ui.setTestUrlResult
import com.obnerex.community.activity.ui.setVisibility

/**
 * The binding of res/layout/sandbox_switcher_screen.xml, written as the data binding compiler would
 * generate it. Once both [viewModel] and [lifecycleOwner] are set, the views follow the view model
 * and write the user's input back to it.
 */
internal class SandboxSwitcherScreenBinding private constructor(
    val root: LinearLayout,
    val spinner: Spinner,
    val customUrl: UrlTextInputLayout,
    val slashSSwitch: Switch,
    val selectButton: Button,
) {
    var viewModel: SandboxSwitcherViewModel? = null
        set(value) {
            field = value
            bindViewModel()
        }

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bindViewModel()
        }

    private fun bindViewModel() {
        val viewModel = viewModel ?: return
        val owner = lifecycleOwner ?: return
        // The view model's selection drives the spinner, but the user's picks go to a different
        // LiveData, selectedItemPosition. A selection set here that changes the position also
        // reaches onItemSelected and is written there too.
        viewModel.selection.observe(owner) { spinner.setSelection(it) }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                viewModel.selectedItemPosition.value = position
            }

            // Nothing is written when the spinner loses its selection, so selectedItemPosition
            // keeps its last value.
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        viewModel.customUrlVisibility.observe(owner) { customUrl.setVisibility(it) }
        viewModel.testUrl.observe(owner) { customUrl.setTestUrl(it) }
        // The field calls this listener when its URL changes. The listener reads the URL back
        // through getTestUrl and stores it in testUrl.
        customUrl.setTestUrlAttr(InverseBindingListener { viewModel.testUrl.value = customUrl.getTestUrl() })
        viewModel.testUrlResult.observe(owner) { customUrl.setTestUrlResult(it) }
        viewModel.isTesting.observe(owner) {
            // Setting the spinner clears the error, so the result is shown again once the test ends.
            customUrl.setEnableSpinner(it)
            if (!it) customUrl.setTestUrlResult(viewModel.testUrlResult.value)
            selectButton.isEnabled = !it
        }
        // Set before the listener is attached, so the starting value is not written back to the
        // view model.
        slashSSwitch.isChecked = viewModel.slashSSwitchChecked
        // The inequality check stops an echo: when the callback below sets isChecked from the view
        // model, this listener sees an equal value and writes nothing.
        slashSSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked != viewModel.slashSSwitchChecked) viewModel.slashSSwitchChecked = checked
        }
        viewModel.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                // Other property ids are ignored. The callback is never removed here, so it stays
                // registered as long as the view model holds it.
                if (propertyId == BR.slashSSwitchChecked) slashSSwitch.isChecked = viewModel.slashSSwitchChecked
            }
        })
        selectButton.setOnClickListener { viewModel.select() }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SandboxSwitcherScreenBinding =
            bind(inflater.inflate(R.layout.sandbox_switcher_screen, null, false))

        /**
         * requireViewById throws when any id is missing from the view.
         */
        @JvmStatic
        fun bind(view: View): SandboxSwitcherScreenBinding = SandboxSwitcherScreenBinding(
            view as LinearLayout,
            ViewCompat.requireViewById(view, R.id.spinner),
            ViewCompat.requireViewById(view, R.id.customUrl),
            ViewCompat.requireViewById(view, R.id.slashSSwitch),
            ViewCompat.requireViewById(view, R.id.selectButton),
        )
    }
}
