package com.pelranor.app

object Config {
    // Bundle keys for the coordinates handed to HomeFragment.
    const val kLatitude = "latitude"
    const val kLongitude = "longitude"
    // The IM account that sends comment notices.
    const val kImNoticeAccount = "notice"
}
