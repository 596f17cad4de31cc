/*
 * Holds one page's title and content, as parsed from the pages JSON.
 */
package core.app.common.pages.data.model.api

data class PageItem(val title: String, val content: String)
