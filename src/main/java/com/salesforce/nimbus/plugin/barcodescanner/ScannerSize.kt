package com.salesforce.nimbus.plugin.barcodescanner

/** How much of the screen width the camera preview takes. */
enum class ScannerSize { SMALL, MEDIUM, LARGE, FULLSCREEN }
