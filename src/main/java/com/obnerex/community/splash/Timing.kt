/*
 * Carries the splash delays across a Parcel as one long array, read back in the same order.
 */
package com.obnerex.community.splash

import android.os.Parcel
import android.os.Parcelable

/**
 * The delays between the splash's loading stages: phases 1 to 4, the last try, then the time out.
 */
class Timing(vararg val stageDelaysMs: Long) : Parcelable {
    /** The time from the start of loading to its time out. */
    val cumulativeTimeoutMs: Long
        get() = stageDelaysMs.sum()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLongArray(stageDelaysMs)

    companion object CREATOR : Parcelable.Creator<Timing> {
        // Reads back the array that writeToParcel wrote. The !! can fail only on a null array, and
        // stageDelaysMs, being a vararg array, is never null.
        override fun createFromParcel(source: Parcel) = Timing(*source.createLongArray()!!)
        override fun newArray(size: Int) = arrayOfNulls<Timing>(size)
    }
}
