package com.obnerex.community.bridge

/** The name the page uses for an [Action], when it is not the class name in lower camel case. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class JavaScriptName(val name: String)
