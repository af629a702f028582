/*
 * Builds one data-bound row for each menu item, in list order. Every row's binding shares the
 * drawer view model, so a click on any row reaches it.
 */
package com.obnerex.community.activity.ui.bottomdrawer

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obnerex.community.databinding.BottomDrawerMenuItemBinding

class BottomDrawerMenuItemAdapter(
    private val menuItems: List<BottomDrawerMenuItem>,
    private val bottomDrawerViewModel: BottomDrawerViewModel
) : RecyclerView.Adapter<MenuItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        val binding =
            BottomDrawerMenuItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Set once per holder because every row uses the same view model; only the item changes
        // when a holder is bound again.
        binding.viewModel = bottomDrawerViewModel
        return MenuItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        // The list is fixed when the adapter is built, so a changed menu needs a new adapter.
        val menuItem = menuItems[position]
        holder.bind(menuItem)
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }
}
