package com.belronor.android.framework.utils

/** The app's screens. */
enum class DestinationEndPoint {
    TRAFFIC
}
