/*
 * A RecyclerView that always carries a vertical divider between its items. The one- and
 * two-argument constructors delegate to the three-argument one with the recyclerViewStyle
 * attribute, so the divider is added however the view is created.
 */
package com.obnerex.community.activity.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices

/**
 * Adds the [RecyclerView]'s built-in [DividerItemDecoration] as a default item decoration
 */
class DividerRecyclerView : RecyclerView {
    constructor(context: Context) :
            this(context, null, R.attr.recyclerViewStyle)

    constructor(context: Context, attributeSet: AttributeSet?) :
            this(context, attributeSet, R.attr.recyclerViewStyle)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int)
            : super(context, attributeSet, defStyle) {
        // The decoration is built from the application context, not the view's own context, so the
        // divider drawable comes from the application theme.
        addItemDecoration(DividerItemDecoration(GlobalServices.application, DividerItemDecoration.VERTICAL))
    }
}
