package com.pelranor.app.user

/**
 * Log tag named after the activity; visible only within this file.
 */
private const val TAG = "EditUserInfoActivity"
