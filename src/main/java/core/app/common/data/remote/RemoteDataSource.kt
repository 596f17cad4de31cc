/*
 * Fetches JSON arrays over HTTP from a base URL and maps each object into a notification or page
 * item.
 */
package core.app.common.data.remote

import core.app.common.notifications.list.NotificationItem
import core.app.common.pages.data.model.api.PageItem
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

class RemoteDataSource(private val baseUrl: String) {

    /**
     * The path is appended with no separator, so baseUrl needs its own trailing slash; readText
     * blocks the thread, and a body that is not an array throws.
     */
    private fun get(path: String): List<JSONObject> =
        JSONArray(URL(baseUrl + path).readText()).let { array -> List(array.length()) { array.getJSONObject(it) } }

    fun notifications() = get("notifications").map { NotificationItem(it.getString("title"), it.getString("message")) }

    fun pages() = get("pages").map { PageItem(it.getString("title"), it.getString("content")) }
}
