/*
 * Holds the drawer's menu items in saved state and handles clicks on them. The hide action calls
 * the injected callback, and any other action calls the item's own onClick. The action's
 * shouldDismissMenu flag is then published for the fragment, which closes the drawer when it is
 * true.
 */
package com.obnerex.community.activity.ui.bottomdrawer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.obnerex.community.sdk.DevAction

class BottomDrawerViewModel(
    private val onHideButtonClicked: () -> Unit,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val _shouldDismissMenu = MutableLiveData<Boolean>()
    val shouldDismissMenu: LiveData<Boolean>
        get() = _shouldDismissMenu

    val itemsAdapter: BottomDrawerMenuItemAdapter
        get() {
            // Each read builds a new adapter; when no items are saved, a default ListedMenuItems
            // is used.
            val menuItemsSet =
                savedStateHandle.get<ListedMenuItems>("MenuItemsKey") ?: ListedMenuItems()
            return BottomDrawerMenuItemAdapter(menuItemsSet.items, this)
        }

    fun onItemClick(menuItem: BottomDrawerMenuItem) {
        when (menuItem.devAction) {
            DevAction.HideButtonForThisSession -> {
                onHideButtonClicked()
            }
            else -> {
                menuItem.onClick.onSelected()
            }
        }
        // Set after whichever action ran, so even the hide action closes the drawer only when its
        // flag is true.
        _shouldDismissMenu.value = menuItem.devAction.shouldDismissMenu
    }

    fun saveMenuItemsToSavedStateHandle(listedMenuItems: ListedMenuItems?) {
        savedStateHandle.set("MenuItemsKey", listedMenuItems)
    }
}
