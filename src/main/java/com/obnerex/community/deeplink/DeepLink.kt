/*
 * Models a deep link as either a managed Location2 or a page reference, each tagged with the
 * Source it came from. Source is Parcelable so it can travel in intent extras; it is written by
 * its name and restored with valueOf.
 */
package com.obnerex.community.deeplink

import android.os.Parcel
import android.os.Parcelable
import com.obnerex.community.uri.Location2

/** A place in the community an intent asks to open. */
sealed class DeepLink {
    abstract val source: Source

    data class Location(val location: Location2.Managed, override val source: Source) : DeepLink()

    data class PageRef(val pageRef: String, override val source: Source) : DeepLink()
}

/** Where a deep link came from; travels in intents as the "deepLinkSource" extra. */
enum class Source : Parcelable {
    Unknown,
    Notification;

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Source> {
            // A missing string or a name that is not a constant throws.
            override fun createFromParcel(source: Parcel) = valueOf(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Source>(size)
        }
    }
}
