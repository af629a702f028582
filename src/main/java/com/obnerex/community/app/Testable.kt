/*
 * Each read goes through lazy.value, so replacing lazy changes what later reads return.
 */
package com.obnerex.community.app

import kotlin.reflect.KProperty

/**
 * A lazy service holder used as a property delegate; a test may swap lazy for its own value.
 */
class Testable<T>(var lazy: Lazy<T>) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = lazy.value
}
