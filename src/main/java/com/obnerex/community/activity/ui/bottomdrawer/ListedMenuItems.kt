/*
 * Makes ListedMenuItems a Parcelable, so it can sit in a Bundle of fragment arguments.
 */
package com.obnerex.community.activity.ui.bottomdrawer

import android.os.Parcel
import android.os.Parcelable

/**
 * The menu items handed to [BottomDrawerMenuFragment] in its arguments. Their click handlers only
 * live in this process, so a parcel carries none of them and restores an empty menu.
 */
class ListedMenuItems(val items: List<BottomDrawerMenuItem> = emptyList()) : Parcelable {
    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ListedMenuItems> {
            // Every restored instance is a new empty list, whatever the parcel holds.
            override fun createFromParcel(source: Parcel) = ListedMenuItems()

            override fun newArray(size: Int) = arrayOfNulls<ListedMenuItems>(size)
        }
    }
}
