/*
 * Connects the main screen's views to a MainViewModel once both viewModel and lifecycleOwner are
 * set; either setter may come first. bindViewModel observes LiveData to switch between the content
 * and the splash, to show the invalid WebKit notice with its version, and to lift the floating
 * button above the bottom navigation. It reads the button's visibility once and sends the button's
 * clicks to the view model. activity is stored but not read by this class.
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.activity.ui.setBottomMarginForFab
import com.obnerex.community.activity.ui.setFadeVisibility
import com.obnerex.community.activity.ui.setInvalidWebKitVersion
import com.obnerex.community.activity.ui.setVisibility

/**
 * The binding of res/layout/main_screen.xml, written as the data binding compiler would generate
 * it. Once both [viewModel] and [lifecycleOwner] are set, the views follow the view model.
 */
class MainScreenBinding private constructor(
    val root: CoordinatorLayout,
    val toolbar: Toolbar,
    val webViewCollection: FrameLayout,
    val navigationMoreLayout: FrameLayout,
    val navigationMoreMenu: RecyclerView,
    val bottomNavigation: BottomNavigationView,
    val fabMenu: FloatingActionButton,
    private val mainContent: View,
    private val mainSplash: View,
    private val mainInvalidWebkit: TextView,
) {
    /**
     * Another name for root.
     */
    val coordinator: CoordinatorLayout = root

    var activity: CommunitiesWebviewActivity? = null

    var viewModel: MainViewModel? = null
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
     * Runs in full on every call where both values are set, so every observer is registered again
     * each time.
     */
    private fun bindViewModel() {
        val viewModel = viewModel ?: return
        val owner = lifecycleOwner ?: return
        viewModel.shouldShowContent.observe(owner) {
            // The splash always takes the opposite visibility of the content.
            mainContent.setFadeVisibility(it)
            mainSplash.setVisibility(!it)
        }
        viewModel.shouldShowInvalidWebKit.observe(owner) { mainInvalidWebkit.setVisibility(it) }
        viewModel.invalidWebkitVersion.observe(owner) { mainInvalidWebkit.setInvalidWebKitVersion(it) }
        // The button sits above the bottom navigation when there is one.
        viewModel.isNativeNavExperience.observe(owner) {
            // The dp value times the screen density gives pixels: at density 2.0, native
            // navigation gives 144 px and otherwise 32 px.
            fabMenu.setBottomMarginForFab(root.resources.displayMetrics.density * if (it) 72 else 16)
        }
        // Read once at binding and not observed.
        fabMenu.setVisibility(viewModel.shouldShowFabButton)
        // Always reports true to the view model.
        fabMenu.setOnClickListener { viewModel.onFabClicked(true) }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): MainScreenBinding =
            bind(inflater.inflate(R.layout.main_screen, null, false))

        /**
         * requireViewById throws when any id is missing from the view, so a mismatched layout
         * fails at bind time.
         */
        @JvmStatic
        fun bind(view: View): MainScreenBinding = MainScreenBinding(
            view as CoordinatorLayout,
            ViewCompat.requireViewById(view, R.id.toolbar),
            ViewCompat.requireViewById(view, R.id.web_view_collection),
            ViewCompat.requireViewById(view, R.id.navigation_more_layout),
            ViewCompat.requireViewById(view, R.id.navigation_more_menu),
            ViewCompat.requireViewById(view, R.id.bottom_navigation),
            ViewCompat.requireViewById(view, R.id.fab_menu),
            ViewCompat.requireViewById(view, R.id.main_content),
            ViewCompat.requireViewById(view, R.id.main_splash),
            ViewCompat.requireViewById(view, R.id.main_invalid_webkit),
        )
    }
}
