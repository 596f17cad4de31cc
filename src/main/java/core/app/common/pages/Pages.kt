/*
 * Exposes the fetched pages as LiveData and hands WebView downloads to the system download
 * manager. The view model feeds a single fetch from PageFetcher into pages through a mediator.
 * pageTabs is the same object as pages, and pageContent is the same object as selectedPage.
 */
package core.app.common.pages

import android.app.DownloadManager
import android.net.Uri
import android.webkit.*
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import core.app.common.data.remote.RemoteDataSource
import core.app.common.pages.data.PageFetcher
import core.app.common.pages.data.model.api.PageItem
import core.app.common.ui.base.BaseViewModel

class PagesViewModel(val pageDataSource: RemoteDataSource) : BaseViewModel() {
    val pages = MediatorLiveData<List<PageItem>>()
    val pageTabs: LiveData<List<PageItem>> = pages
    val selectedPage: LiveData<PageItem> = MutableLiveData()
    val pageContent = selectedPage

    init {
        val data = PageFetcher(pageDataSource).flow.asLiveData()
        // The flow is collected only while pages has an active observer. A failed fetch emits
        // nothing, so pages stays unset.
        pages.addSource(data, PagesSourceObserver(this, data))
    }
}

class PagesSourceObserver(private val viewModel: PagesViewModel, source: LiveData<List<PageItem>>) : Observer<List<PageItem>> {
    override fun onChanged(value: List<PageItem>) {
        viewModel.pages.value = value
    }
}

class PageDownloadListener(private val fragment: Fragment, private val pageUrl: String) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        // Cookies for the page URL are attached to the request, so the download carries the
        // WebView's session.
        fragment.requireContext().getSystemService(DownloadManager::class.java)!!.enqueue(
            DownloadManager.Request(Uri.parse(url)).addRequestHeader("Cookie", CookieManager.getInstance().getCookie(pageUrl))
        )
    }
}
