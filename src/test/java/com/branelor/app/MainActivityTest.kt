/*
 * Runs the activity under Robolectric against a local Python HTTP server that serves files from a
 * temp directory, so RemoteDataSource reads real JSON. Each test rewrites the served files and
 * triggers reloads through pull-to-refresh or shared ScreenEvents. It then polls the main looper
 * until the UI settles.
 */
package com.branelor.app

import android.app.DownloadManager
import android.os.Looper.getMainLooper
import android.util.Base64
import android.view.View.*
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branelor.app.notifications.ui.NotificationsFragment
import com.branelor.app.pages.PagesFragment
import com.branelor.theprojschool.R
import core.app.common.data.remote.model.push.event.*
import core.app.common.data.remote.model.push.event.ScreenType.*
import core.app.common.notifications.list.NotificationsViewModel
import core.app.common.pages.PagesViewModel
import core.app.common.ui.base.BaseViewModel
import core.app.common.ui.state.UiState.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dir = kotlin.io.path.createTempDirectory().toFile()
    /**
     * The port and loopback address are fixed, so the tests rely on the app's api_url pointing
     * there and on python3 being on the path.
     */
    private val server = ProcessBuilder("python3", "-m", "http.server", "8080", "-b", "127.0.0.1", "-d", "$dir").start()

    @After
    fun stop() {
        server.destroy()
        dir.deleteRecursively()
    }

    private fun serve(notifications: String, pages: String) {
        // The files are named after the request paths, so their contents become the response
        // bodies.
        File(dir, "notifications").writeText(notifications)
        File(dir, "pages").writeText(pages)
    }

    private fun until(done: () -> Boolean) {
        // Polls up to 300 times with a 20 ms sleep between tries, about six seconds, and drains
        // queued main-thread work before each check.
        repeat(300) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail()
    }

    private fun launch(notifications: String, pages: String): MainActivity {
        serve(notifications, pages)
        // Waits until the server process accepts connections, so the activity's first fetches can
        // reach it.
        until { runCatching { Socket("127.0.0.1", 8080).close() }.isSuccess }
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    private fun event(type: ScreenType) {
        BaseViewModel.events.value = ScreenEvent(type)
    }

    @Test
    fun notificationsShowAndReload() {
        val json = """[{"title":"T","message":"M"}]"""
        val f = launch(json, "[]").supportFragmentManager.findFragmentById(R.id.notifications) as NotificationsFragment
        val viewModel = f.getViewModel() as NotificationsViewModel
        val b = f.binding
        // Checks the list visibility, the empty-text visibility and the spinner together, and
        // expects the spinner to be off.
        fun shows(list: Int, empty: Int) = assertEquals(listOf(list, empty, false),
            listOf(b.rvNotifications.visibility, b.tvEmptyResults.visibility, b.swipeRefreshLayout.isRefreshing))
        until { b.rvNotifications.childCount == 1 }
        val row = b.rvNotifications.getChildAt(0)
        assertEquals("T", row.findViewById<TextView>(android.R.id.text1)!!.text)
        assertEquals("M", row.findViewById<TextView>(android.R.id.text2)!!.text)
        shows(VISIBLE, GONE)

        serve("[]", "[]")
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection calls it as
        // if the user had pulled.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(b.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until { viewModel.uiState.value == UiStateReady }
        shows(GONE, VISIBLE)

        serve(json, "[]")
        event(PAGES)
        // A PAGES event must not reload notifications, so the state stays Ready.
        assertEquals(UiStateReady, viewModel.uiState.value)
        event(NOTIFICATIONS)
        // The spinner must be showing right after the NOTIFICATIONS event, before the looper is
        // drained.
        assertTrue(b.swipeRefreshLayout.isRefreshing)
        until { viewModel.uiState.value == UiStateReady }
        shows(VISIBLE, GONE)

        // Malformed JSON makes the fetch throw; Error must leave the earlier list and its
        // visibility unchanged.
        serve("{", "{")
        event(PAGES)
        event(NOTIFICATIONS)
        until { viewModel.uiState.value == UiStateError }
        shows(VISIBLE, GONE)
    }

    @Test
    fun pagesShowTabsAndContentAndTheirWebViewWorks() {
        val html = "<p>#1 100%</p>"
        val url = "http://localhost/u"
        val a = launch("[]", """[{"title":"H","content":"$html"},{"title":"U","content":"$url"}]""")
        val f = a.supportFragmentManager.findFragmentById(R.id.pages) as PagesFragment
        val tabs = f.binding.tabLayout
        val view = f.binding.webView
        val web = shadowOf(view)
        until { tabs.tabCount == 2 }
        // HTML content is expected as base64 load data, while URL content is expected to load as a
        // URL.
        assertEquals(html, String(Base64.decode(web.lastLoadData.data, 0)))
        tabs.getTabAt(1)!!.select()
        assertEquals("U", tabs.getTabAt(1)!!.text)
        assertEquals(url, web.lastLoadedUrl)

        // The chrome client must refuse file choosers and show the file_chooser_error toast.
        assertFalse(web.webChromeClient.onShowFileChooser(view, {}, null))
        assertEquals(a.getString(R.string.file_chooser_error), ShadowToast.getTextOfLatestToast())

        android.webkit.CookieManager.getInstance().setCookie(url, "s=1")
        // The download URL differs from the page URL, yet the cookie set for the page URL must be
        // sent.
        web.downloadListener.onDownloadStart("$url/f", "", "", "", 0)
        val request = shadowOf(shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(android.util.Pair("Cookie", "s=1"), request.requestHeaders.single())

        serve("[]", """[{"title":"N","content":"n"}]""")
        event(PAGES)
        // A PAGES event reloads the pages, and the tab strip follows the new list.
        until { tabs.tabCount == 1 }
        serve("[]", "[]")
        event(PAGES)
        // An empty pages list must leave the old tabs in place, so tab N stays.
        until { (f.getViewModel() as PagesViewModel).pages.value!!.isEmpty() }
        assertEquals("N", tabs.getTabAt(0)!!.text)

        // Two history entries let the WebView go back, so the first back press is consumed by the
        // fragment.
        web.pushEntryToHistory("a")
        web.pushEntryToHistory("b")
        a.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        // The second press is expected to pass through to the activity and finish it.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
