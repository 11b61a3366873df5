// Stand-in for the WebView's settings boundary, which the WebView (a host) implements.
package org.chromium.support_lib_boundary

interface WebSettingsBoundaryInterface {
    fun setPaymentRequestEnabled(enabled: Boolean)
}
