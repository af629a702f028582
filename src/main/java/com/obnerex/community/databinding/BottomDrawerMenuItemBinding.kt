/*
 * Binds one drawer row, a single TextView, to a BottomDrawerMenuItem. Setting menuItem writes the
 * item's devAction title and icon into the row and installs a click listener. The listener reads
 * viewModel only when tapped, so viewModel may be set before or after menuItem; with none set, a
 * tap does nothing.
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obnerex.community.R
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuItem
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerViewModel
import com.obnerex.community.activity.ui.setStartIcon

/**
 * The binding of res/layout/bottom_drawer_menu_item.xml, written as the data binding compiler
 * would generate it: the row shows [menuItem]'s title and icon, and a tap goes to [viewModel].
 */
class BottomDrawerMenuItemBinding private constructor(val root: TextView) {
    val menuItemTitle: TextView = root

    var viewModel: BottomDrawerViewModel? = null

    var menuItem: BottomDrawerMenuItem? = null
        set(value) {
            field = value
            // A null item leaves the row's previous text, icon and listener in place.
            value ?: return
            menuItemTitle.text = value.devAction.title
            menuItemTitle.setStartIcon(value.devAction.icon)
            // Replaces any earlier listener, so a reused row reports only its newest item.
            menuItemTitle.setOnClickListener { viewModel?.onItemClick(value) }
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomDrawerMenuItemBinding =
            bind(inflater.inflate(R.layout.bottom_drawer_menu_item, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): BottomDrawerMenuItemBinding = BottomDrawerMenuItemBinding(view as TextView)
    }
}
