/*
 * Adds no behaviour to WebViewClient; it only takes an activity when it is constructed.
 */
package core.app.common.ui

import android.app.Activity
import android.webkit.WebViewClient

class AppWebViewClient(activity: Activity) : WebViewClient()
