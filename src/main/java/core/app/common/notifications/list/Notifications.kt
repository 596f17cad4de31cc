/*
 * Loads notifications through the remote source into LiveData and renders them as two-line rows.
 * refresh sets Loading, fetches on the IO dispatcher, and publishes the list before switching to
 * Ready, or switches to Error if anything throws. The adapter keeps whatever list submitList hands
 * it and redraws every row.
 */
package core.app.common.notifications.list

import android.view.*
import android.widget.TextView
import androidx.lifecycle.*
import androidx.recyclerview.widget.RecyclerView
import core.app.common.data.remote.RemoteDataSource
import core.app.common.ui.base.BaseViewModel
import core.app.common.ui.state.UiState
import kotlinx.coroutines.*

data class NotificationItem(val title: String, val message: String)

class NotificationsViewModel(private val dataSource: RemoteDataSource) : BaseViewModel() {
    val notifications = MutableLiveData<List<NotificationItem>>()
    val uiState = MutableLiveData<UiState>()

    init {
        // The first fetch starts at construction, so observers see Loading or a later state as
        // soon as they attach.
        refresh()
    }

    fun refresh() {
        uiState.value = UiState.UiStateLoading
        viewModelScope.launch {
            uiState.value = try {
                // notifications is written only on success, so a failed refresh keeps the previous
                // list.
                notifications.value = withContext(Dispatchers.IO) { dataSource.notifications() }
                UiState.UiStateReady
            } catch (e: Exception) {
                UiState.UiStateError
            }
        }
    }
}

class NotificationsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var currentList: List<NotificationItem>? = null

    fun submitList(list: List<NotificationItem>?) {
        currentList = list
        // Every submit redraws all rows; the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun getItemCount() = currentList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = currentList!![position]
        holder.itemView.findViewById<TextView>(android.R.id.text1)!!.text = item.title
        holder.itemView.findViewById<TextView>(android.R.id.text2)!!.text = item.message
    }
}
