/*
 * Holds the drawer menu's list. inflate calls bind, which casts the layout's top view to
 * RecyclerView, so that element must be one. Setting viewModel puts its itemsAdapter on the list.
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obnerex.community.R
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerViewModel

/**
 * The binding of res/layout/bottom_drawer_menu.xml, written as the data binding compiler would
 * generate it: setting [viewModel] fills the list with its items.
 */
class BottomDrawerMenuBinding private constructor(val root: RecyclerView) {
    /**
     * The same object as root, under the layout's id name.
     */
    val menuItems: RecyclerView = root

    var viewModel: BottomDrawerViewModel? = null
        set(value) {
            field = value
            // Setting null leaves the current adapter in place, so the list keeps showing the old
            // view model's items.
            value?.let { menuItems.adapter = it.itemsAdapter }
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomDrawerMenuBinding =
            bind(inflater.inflate(R.layout.bottom_drawer_menu, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): BottomDrawerMenuBinding = BottomDrawerMenuBinding(view as RecyclerView)
    }
}
