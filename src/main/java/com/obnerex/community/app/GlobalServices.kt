package com.obnerex.community.app

import com.obnerex.community.activity.CommunitiesWebviewActivity

val MAIN_ACTIVITY_CLASS = CommunitiesWebviewActivity::class.java

/**
 * Wraps block in lazy, so it runs on first access only.
 */
fun <T> testable(block: () -> T): Testable<T> = Testable(lazy(block))
