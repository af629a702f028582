package com.salesforce.nimbus.plugin.barcodescanner

/** Which camera scans. */
enum class CameraFacing { FRONT, BACK }
