package com.obnerex.community.activity.ui.bottomdrawer

import android.os.Parcel
import android.os.Parcelable

/**
 * The menu items handed to [BottomDrawerMenuFragment] in its arguments. The items' click handlers
 * are written as raw values, so they only survive within the process.
 */
class ListedMenuItems(val items: List<BottomDrawerMenuItem> = emptyList()) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeList(items)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ListedMenuItems> {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            override fun createFromParcel(source: Parcel) =
                ListedMenuItems(source.readArrayList(ListedMenuItems::class.java.classLoader) as List<BottomDrawerMenuItem>)

            override fun newArray(size: Int) = arrayOfNulls<ListedMenuItems>(size)
        }
    }
}
