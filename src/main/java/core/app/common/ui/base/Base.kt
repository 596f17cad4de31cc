/*
 * Supplies shared plumbing for fragments and view models: a back-press hook, one app-wide
 * ScreenEvent stream, and a fragment base that builds its binding by reflection. On view creation,
 * the binding is built first, then the adapter, the views and the view model binding are set up in
 * that order.
 */
package core.app.common.ui.base

import android.os.Bundle
import android.view.*
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import core.app.common.R
import core.app.common.data.remote.RemoteDataSource
import core.app.common.data.remote.model.push.event.ScreenEvent
import java.lang.reflect.ParameterizedType

interface BackPressHandler {
    fun onBackPressed(): Boolean
}

open class BaseViewModel : ViewModel() {
    val screenEvents: LiveData<ScreenEvent> = events

    companion object {
        /**
         * This lives in the companion object, so every view model exposes the same stream and one
         * posted event reaches all screens.
         */
        val events = MutableLiveData<ScreenEvent>()
    }
}

abstract class BaseBindingFragment<B : Any> : Fragment() {
    lateinit var binding: B

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // B is read from the direct superclass's type argument. Subclasses must therefore extend
        // this class directly, and the binding class must have a constructor that takes a View.
        binding = ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<B>)
            .getConstructor(View::class.java).newInstance(view)
        initAdapter()
        setupViews()
        bindViewModel()
    }

    open fun initAdapter() = Unit
    abstract fun setupViews()
    abstract fun bindViewModel()
    abstract fun getViewModel(): BaseViewModel
    abstract fun getLayoutId(): Int

    fun getViewModelFactory() = object : ViewModelProvider.Factory {
        // Every view model created here needs a constructor that takes exactly one
        // RemoteDataSource, built from the api_url string.
        override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass
            .getConstructor(RemoteDataSource::class.java).newInstance(RemoteDataSource(getString(R.string.api_url)))
    }
}
