/*
 * Binds one developer menu item to a row; the layout reads its fields through the menuItem
 * variable.
 */
package com.obnerex.community.activity.ui.bottomdrawer

import androidx.recyclerview.widget.RecyclerView
import com.obnerex.community.databinding.BottomDrawerMenuItemBinding

class MenuItemViewHolder(private val binding: BottomDrawerMenuItemBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(menuItem: BottomDrawerMenuItem) {
        binding.menuItem = menuItem
    }
}
