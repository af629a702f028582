/*
 * Gives ViewModelLoginActivity a "by viewModels()" delegate. It yields a lazy ViewModel of type
 * VM, kept in the activity's store.
 */
@file:JvmName("ViewModelLoginActivityKt")

package com.obnerex.community.activity

import androidx.annotation.MainThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider

@MainThread
inline fun <reified VM : ViewModel> ViewModelLoginActivity.viewModels(
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> {
    // The default factory sits inside a lambda, so it is looked up only when the ViewModel is
    // first read, not when the delegate is declared.
    val factoryPromise = factoryProducer ?: {
        defaultViewModelProviderFactory
    }

    return ViewModelLazy(VM::class, { viewModelStore }, factoryPromise)
}
