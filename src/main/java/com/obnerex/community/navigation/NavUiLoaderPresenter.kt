/*
 * Builds the activity's content area either as one full-screen webview or as a bottom navigation
 * bar with one webview per tab. In the native case, every freeze candidate's webview root is
 * attached to the activity's webview collection. Candidates flagged for preload are loaded in
 * separate coroutines, and bottom tabs are added up to the bar's item limit. Any remaining
 * candidates go into a "more" list whose row positions are mapped back to candidate indices.
 * Branding colors restyle the bar, then the view model's content experience is switched and
 * TabNavigator2 shows the first tab.
 */
package com.obnerex.community.navigation

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.ContentExperience
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.AppScope

import org.json.JSONObject

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NavUiLoaderPresenter(
    private val activity: CommunitiesWebviewActivity,
    private val tabNavigator2: TabNavigator2,
    markerScope: MarkerScope<GlobalMarker>,
): UiLoaderPresenter, MarkerScope<GlobalMarker> by markerScope {
    /**
     * The single webview is attached before the experience flag flips, so it is already in the
     * collection when tab 0 is shown.
     */
    override suspend fun onBuildSingleWebViewExperience(first: NavContext): Unit = withContext(AppScope.coroutineContext) {
        addToActivity(first)
        activity.viewModel.contentExperience.value = ContentExperience.SingleWebView
        tabNavigator2.showTab(0)
    }

    override suspend fun onBuildNativeNavigationExperience(
        candidates: FreezeCandidates,
        firstUrl: URI,
        branding: NavBranding,
    ): Unit = withContext(AppScope.coroutineContext) {
        // Every candidate's webview is attached whether or not it gets a bottom tab, so candidates
        // reached through the "more" list are also present in the collection.
        candidates.onEachIndexed { idx, candidate ->
            if (candidate.shouldPreload) {
                mark(GlobalMarker.NativeNavigationBeginPreloadTab) {
                    attributes(JSONObject().put("tabIndex", idx))
                }
                // The preload is launched and not awaited, so building the tabs goes on while
                // pages load.
                activity.launch {
                    preloadCandidate(candidate)
                }
            }

            // Example with a limit of 5: with 5 candidates, indices 0 to 4 all get tabs; with 7
            // candidates, only indices 0 to 3 do, leaving the fifth slot for "more".
            if (
                candidates.candidates.size <= maxTabCount ||
                idx < (maxTabCount - 1) // if over max count, account for the "more" tab which will be added later
            ) {
                addTab(candidate, idx)
            }

            addToActivity(candidate.navContext)
        }

        // The "more" tab is added after the candidate tabs, so it sits last in the menu.
        if (candidates.candidates.size > maxTabCount) {
            addMoreTab(candidates, branding)
        }

        // add the overflow webview to the activity, but don't do anything more
        addToActivity(candidates.overflow)

        // A null branding color leaves the bar's existing styling as it is.
        branding.barTintColor?.let { barTintColor ->
            activity.binding.bottomNavigation.background = ColorDrawable(barTintColor)
        }
        if (branding.iconTintColor != null || branding.iconTintColorUnselected != null) {
            activity.binding.bottomNavigation.itemIconTintList = activity.buildColorSelector(
                branding.iconTintColor, branding.iconTintColorUnselected
            )
        }
        if (branding.textColor != null || branding.textColorUnselected != null) {
            activity.binding.bottomNavigation.itemTextColor = activity.buildColorSelector(
                branding.textColor, branding.textColorUnselected
            )
        }
        activity.viewModel.contentExperience.value = ContentExperience.NativeNavigation
        tabNavigator2.showTab(firstUrl)
    }

    /**
     * This is read from the bar on each access, not cached.
     */
    private val maxTabCount: Int
        get() = activity.binding.bottomNavigation.maxItemCount

    /**
     * The menu id -2 keeps this entry apart from candidate tabs, whose ids are their indices
     * starting at 0.
     */
    private suspend fun addMoreTab(candidates: FreezeCandidates, branding: NavBranding) = withContext(AppScope.coroutineContext) {
        activity.binding.bottomNavigation.menu.add(
            0, -2, 0, activity.getString(R.string.native_nav_more_tab_label)
        ).setIcon(activity.getDrawable(
            R.drawable.ic_baseline_more_horiz_24
        ))

        // With 7 candidates and a limit of 5, takeLast(3) lists indices 4, 5 and 6, which are
        // exactly those left without a tab; position 0 maps back to 5 - 1 + 0 = 4.
        activity.binding.navigationMoreMenu.let { navMoreMenu ->
            navMoreMenu.adapter = NavMoreItemAdapter(
                activity = activity,
                branding = branding,
                items = candidates.candidates.takeLast((candidates.candidates.size - maxTabCount + 1))
            ).also { adapter ->
                adapter.itemClickListener = { item: FreezeCandidate, position: Int ->
                    activity.launch {
                        // the more item has position 0, 1, etc. So get the true index of the selection
                        val trueIdx = maxTabCount - 1 + position
                        tabNavigator2.showLoadingView(trueIdx)
                        tabNavigator2.showTab(trueIdx)
                        tabNavigator2.homeTab()

                        // The toolbar shows the item's name, since these items have no bottom tab
                        // to label them.
                        activity.binding.toolbar.visibility = View.VISIBLE
                        activity.binding.toolbar.title = item.menuItem.name

                        // if selecting this item then the more menu should be hidden
                        tabNavigator2.hideMoreTabMenu()
                    }
                }
            }
        }
    }

    /**
     * The candidate index is used as the menu item id, so a selected tab maps straight back to its
     * candidate; the icon is null when there is no icon payload.
     */
    private suspend fun addTab(candidate: FreezeCandidate, idx: Int) {
        activity.binding.bottomNavigation.menu.add(
            0, idx, 0, candidate.menuItem.name
        ).setIcon(
            candidate.menuItem.iconDetails?.payload?.toDrawable(activity)
        )
    }

    /**
     * Switches to the main dispatcher because it changes views. Each webview starts hidden, full
     * size and with a fresh id.
     */
    private suspend fun addToActivity(context: NavContext) = withContext(Dispatchers.Main) {
        val frontdoorWebview = context.engine.webView
        frontdoorWebview.visibility = View.GONE
        frontdoorWebview.id = View.generateViewId()
        frontdoorWebview.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // The root is added only if it is not already a child, so repeated calls do not add it
        // twice; index 0 puts it beneath the existing children.
        if (context.activity.binding.webViewCollection.indexOfChild(context.rootView.value) == -1) {
            context.activity.binding.webViewCollection.addView(context.rootView.value, 0)
        }
    }

    /**
     * Lists the overflow candidates in the "more" menu, and reports a tap with the item and its
     * position in this list.
     */
    class NavMoreItemAdapter(
        private val activity: CommunitiesWebviewActivity,
        private val branding: NavBranding,
        private val items: List<FreezeCandidate>
    ) : RecyclerView.Adapter<NavMoreItemAdapter.NavMoreItemViewHolder>() {
        private val inflater = LayoutInflater.from(activity)

        var itemClickListener: ((FreezeCandidate, Int) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavMoreItemViewHolder {
            val view = inflater.inflate(R.layout.native_nav_more_item, parent, false)
            return NavMoreItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: NavMoreItemViewHolder, position: Int) {
            val item = items[position]
            // The icon loads in a coroutine; with no payload the image is set to transparent, so a
            // reused holder does not keep an earlier row's icon.
            item.menuItem.iconDetails?.payload?.let {
                activity.launch {
                    holder.loadMoreItemIcon(it, this@NavMoreItemAdapter)
                }
            } ?: holder.iconImageView
                .setImageResource(android.R.color.transparent)

            // The same color is passed for both states, so the icon tint stays fixed.
            branding.iconTintColorUnselected?.let { color ->
                ImageViewCompat.setImageTintList(
                    holder.iconImageView, activity.buildColorSelector(color, color)
                )
            }

            holder.nameTextView.text = item.menuItem.name

            holder.itemLayout.background = buildBackgroundColorSelector(activity.getColor(android.R.color.transparent))
            // The list position is passed as is; the listener adds the offset that turns it into a
            // candidate index.
            holder.itemLayout.setOnClickListener {
                itemClickListener?.invoke(item, position)
            }
        }

        override fun getItemCount(): Int = items.size

        class NavMoreItemViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            /**
             * The !! makes inflation fail if the layout lacks any of these ids.
             */
            var iconImageView: ImageView = itemView.findViewById(R.id.native_nav_more_item_icon)!!
            var nameTextView: TextView = itemView.findViewById(R.id.native_nav_more_item_text)!!
            var itemLayout: LinearLayout = itemView.findViewById(R.id.native_nav_more_item_root)!!
        }
    }
}
