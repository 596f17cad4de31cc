/*
 * Shows notifications from NotificationsViewModel in a list whose adapter is built in initAdapter
 * and attached in setupViews. Observers then feed the ViewModel's notifications into the adapter.
 * A swipe gesture or a NOTIFICATIONS screen event triggers a refresh. Whenever uiState is anything
 * other than UiStateReady, the adapter's current contents decide whether the list or the
 * empty-results text is visible.
 */
package com.branelor.app.notifications.ui

import android.view.View
import androidx.fragment.app.viewModels
import com.branelor.theprojschool.R
import core.app.common.data.remote.model.push.event.ScreenType
import core.app.common.databinding.NotificationsBinding
import core.app.common.notifications.list.NotificationsAdapter
import core.app.common.notifications.list.NotificationsViewModel
import core.app.common.ui.base.BaseBindingFragment
import core.app.common.ui.base.BaseViewModel
import core.app.common.ui.state.UiState

class NotificationsFragment : BaseBindingFragment<NotificationsBinding>() {

    private val viewModel: NotificationsViewModel by viewModels { getViewModelFactory() }

    /**
     * Declared lateinit, so initAdapter must assign it before setupViews reads it, otherwise the
     * access throws.
     */
    lateinit var adapter: NotificationsAdapter

    override fun initAdapter() {
        adapter = NotificationsAdapter()
    }

    override fun setupViews() {
        binding.rvNotifications.adapter = adapter

        binding.swipeRefreshLayout.setOnRefreshListener {
            getNotificationsViewModel().refresh()
        }

        getNotificationsViewModel().notifications.observe(viewLifecycleOwner) { data ->
            adapter.submitList(data)
        }

        // Screen events for any other screen type are ignored here.
        getNotificationsViewModel().screenEvents.observe(viewLifecycleOwner) { event ->
            if (event.screenType == ScreenType.NOTIFICATIONS) {
                getNotificationsViewModel().refresh()
            }
        }


        // Outside the ready state, a non-empty adapter list shows the RecyclerView and hides the
        // empty text; an empty or null list does the reverse.
        getNotificationsViewModel().uiState.observe(viewLifecycleOwner) { uiState ->
            if (uiState !is UiState.UiStateReady) {
                binding.rvNotifications.visibility =
                    if (adapter.currentList?.isNotEmpty() == true) View.VISIBLE else View.GONE
                binding.tvEmptyResults.visibility =
                    if (adapter.currentList?.isNotEmpty() == true) View.GONE else View.VISIBLE
            }
        }
    }

    override fun bindViewModel() {
        binding.viewModel = getNotificationsViewModel()
    }

    override fun getViewModel(): BaseViewModel = getNotificationsViewModel()

    override fun getLayoutId(): Int = R.layout.notifications_fragment

    private fun getNotificationsViewModel() = viewModel
}
