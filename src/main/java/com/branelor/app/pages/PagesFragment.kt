/*
 * Shows a set of pages in a WebView with one tab per page. Selecting a tab writes that page into
 * the ViewModel's selectedPage, and each pageContent emission is rendered either as a URL load or
 * as inline HTML. A PAGES screen event attaches a newly built PageFetcher flow as an extra source
 * of the ViewModel's pages. A web file chooser is held open in filePathCallback from
 * onShowFileChooser until onActivityResult answers request code 100. The lifecycle overrides pause
 * and resume the WebView, and back presses walk WebView history first.
 */
package com.branelor.app.pages

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.transition.TransitionManager
import com.branelor.theprojschool.R
import com.google.android.material.tabs.TabLayout
import core.app.common.data.remote.model.push.event.ScreenType
import core.app.common.databinding.PagesBinding
import core.app.common.pages.PageDownloadListener
import core.app.common.pages.PagesSourceObserver
import core.app.common.pages.PagesViewModel
import core.app.common.pages.data.PageFetcher
import core.app.common.pages.data.model.api.PageItem
import core.app.common.ui.AppWebViewClient
import core.app.common.ui.base.BackPressHandler
import core.app.common.ui.base.BaseBindingFragment
import core.app.common.ui.base.BaseViewModel

class PagesFragment : BaseBindingFragment<PagesBinding>(), BackPressHandler {

    private val viewModel: PagesViewModel by viewModels { getViewModelFactory() }

    /**
     * Holds at most one pending chooser callback; it is replaced on each new request and cleared
     * once a result has been delivered.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun setupViews() {
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.displayZoomControls = false
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.allowFileAccess = true
        binding.webView.webViewClient = AppWebViewClient(requireActivity())
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallbackNew: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // An earlier unanswered request is completed with null before the new callback
                // takes its place, so the WebView is not left waiting on it.
                if (filePathCallback != null) {
                    filePathCallback?.onReceiveValue(null)
                }
                filePathCallback = filePathCallbackNew
                // Without params no chooser intent can be built, so the callback is dropped and
                // false is returned to report that no chooser is shown.
                if (fileChooserParams != null) {
                    // Request code 100 must match the check in onActivityResult.
                    startActivityForResult(fileChooserParams.createIntent(), 100)
                } else {
                    filePathCallback = null
                    Toast.makeText(
                        activity?.applicationContext,
                        resources.getString(R.string.file_chooser_error),
                        Toast.LENGTH_LONG
                    ).show()
                    return false
                }
                return true
            }
        }

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val pagesViewModel = getPagesViewModel()
                val position = tab.position
                val pages = pagesViewModel.pages.value
                // Skips selections made before pages has a value or beyond its size; for example,
                // with 3 pages a tab at position 3 is ignored.
                if (pages != null && position < pages.size) {
                    (pagesViewModel.selectedPage as MutableLiveData<PageItem>).value = pages[position]
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })

        getPagesViewModel().screenEvents.observe(viewLifecycleOwner) { event ->
            if (event.screenType == ScreenType.PAGES) {
                val pagesViewModel = getPagesViewModel()
                // Every PAGES event builds a new PageFetcher and adds another source, rather than
                // replacing an earlier one.
                val data = PageFetcher(pagesViewModel.pageDataSource).flow.asLiveData()
                pagesViewModel.pages.addSource(data, PagesSourceObserver(pagesViewModel, data))
            }
        }

        getPagesViewModel().pageTabs.observe(viewLifecycleOwner) { pages ->
            TransitionManager.beginDelayedTransition(binding.root as ViewGroup, null)
            // An empty tab list leaves the existing tabs in place instead of clearing them.
            if (pages.isNotEmpty()) {
                binding.tabLayout.removeAllTabs()
                pages.forEach { page ->
                    with(binding.tabLayout) {
                        addTab(newTab().also { it.text = page.title })
                    }
                }
            }
        }

        getPagesViewModel().pageContent.observe(viewLifecycleOwner) { page ->
            val content = page.content
            // Content beginning with "http" that contains no absolute href or src attribute is
            // treated as a single address to load; anything else is rendered as HTML markup.
            if (content.startsWith("http") && !content.contains("href=\"http") && !content.contains(
                    "src=\"http"
                )
            ) {
                // Remote pages get third-party cookies, mixed-content compatibility, and
                // overview/wide-viewport layout so they fit the screen.
                CookieManager.getInstance()
                    .setAcceptThirdPartyCookies(binding.webView, true)
                with(binding.webView.settings) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    loadWithOverviewMode = true
                    useWideViewPort = true
                }
                binding.webView.refreshDrawableState()
                binding.webView.loadUrl(content)
                // The download listener receives the loaded address together with this fragment.
                binding.webView.setDownloadListener(PageDownloadListener(this, content))
            } else {
                // Resets the viewport flags that an earlier URL load may have switched on.
                with(binding.webView.settings) {
                    loadWithOverviewMode = false
                    useWideViewPort = false
                }
                // The UTF-8 bytes are base64-encoded so that characters such as # or % in the
                // markup are not read as URL syntax by loadData.
                val encodedHtml =
                    Base64.encodeToString(content.toByteArray(), Base64.NO_PADDING)
                binding.webView.loadData(encodedHtml, "text/html; charset=utf-8", "base64")
            }
            // Clearing history after each new content keeps onBackPressed from stepping back into
            // a previously shown page.
            binding.webView.clearHistory()
        }
    }

    override fun bindViewModel() {
        binding.viewModel = getPagesViewModel()
    }

    override fun getViewModel(): BaseViewModel = getPagesViewModel()

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 100) {
            // parseResult yields null when the user cancels, which the web page receives as no
            // files. Without a pending callback the method returns early, because there is nothing
            // to clear.
            filePathCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    intent
                )
            ) ?: return
            filePathCallback = null
        }
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
        // pauseTimers affects every WebView in the process, not only this one.
        binding.webView.pauseTimers()
    }

    override fun onStop() {
        super.onStop()
        // The same pausing is repeated on stop, and onResume reverses both calls.
        binding.webView.onPause()
        binding.webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        binding.webView.resumeTimers()
    }

    /**
     * Returns false after stepping back in WebView history, and true when there is no history left
     * to go back to.
     */
    override fun onBackPressed(): Boolean {
        return if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            false
        } else {
            true
        }
    }

    override fun getLayoutId(): Int = R.layout.pages_fragment

    private fun getPagesViewModel() = viewModel
}
