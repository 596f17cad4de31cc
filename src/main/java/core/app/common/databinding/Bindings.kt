/*
 * Wraps inflated layouts in typed holders of views found by id, so fragments can reach them
 * directly. NotificationsBinding also drives the refresh spinner, and chooses between the list and
 * the empty text, from its view model's UI state once one is assigned.
 */
package core.app.common.databinding

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.recyclerview.widget.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import core.app.common.R
import core.app.common.notifications.list.NotificationsViewModel
import core.app.common.pages.PagesViewModel
import core.app.common.ui.state.UiState

class NotificationsBinding(val root: View) {
    val rvNotifications: RecyclerView = root.findViewById<RecyclerView>(R.id.rv_notifications)!!
        .apply { layoutManager = LinearLayoutManager(root.context) }
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout)!!
    val tvEmptyResults: TextView = root.findViewById(R.id.tv_empty_results)!!
    var viewModel: NotificationsViewModel? = null
        set(value) {
            field = value
            // Observation starts in the setter, so the root's view tree must already carry a
            // lifecycle owner; each assignment adds another observer.
            value!!.uiState.observe(ViewTreeLifecycleOwner.get(root)!!) { state ->
                swipeRefreshLayout.isRefreshing = state is UiState.UiStateLoading
                if (state is UiState.UiStateReady) {
                    // Visibility changes only on Ready, so an Error state keeps the last choice. A
                    // null or empty list hides the list and shows the empty text.
                    rvNotifications.isVisible = value.notifications.value?.isNotEmpty() == true
                    tvEmptyResults.isVisible = !rvNotifications.isVisible
                }
            }
        }
}

class PagesBinding(val root: View) {
    val tabLayout: TabLayout = root.findViewById(R.id.tab_layout)!!
    val webView: WebView = root.findViewById(R.id.web_view)!!
    var viewModel: PagesViewModel? = null
}
