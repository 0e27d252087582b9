/*
 * Enumerates analytics events, currently the one constant OVERLAY_OPEN_CALLOUT.
 */
package com.belronor.android.framework.app.analytics

enum class AnalyticEvent {
    OVERLAY_OPEN_CALLOUT
}
