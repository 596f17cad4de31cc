/*
 * Wraps one pages fetch as a flow that runs on the IO dispatcher and emits the list on success and
 * nothing on failure.
 */
package core.app.common.pages.data

import core.app.common.data.remote.RemoteDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class PageFetcher(source: RemoteDataSource) {
    val flow = flow { runCatching { source.pages() }.onSuccess { emit(it) } }.flowOn(Dispatchers.IO)
}
