package com.pelranor.app.merchant

/**
 * Log tag string matching the activity's class name.
 */
private const val TAG = "PickOnMapActivity"
