/*
 * Holds the binding id of the slash-s switch's checked property.
 */
package com.obnerex.community

/**
 * The ids of the bindable properties, as the data binding compiler would generate them.
 */
object BR {
    const val slashSSwitchChecked = 1
}
