/*
 * Exposes the suspending TopicsManager.getTopics call as a Guava ListenableFuture. create asks
 * TopicsManager.obtain for a manager and returns null when none is available, otherwise wrapping
 * it in Api33TopicsManager. Each getTopicsAsync call starts the request in a new coroutine on the
 * main dispatcher and converts the resulting Deferred into a future.
 */
package app.topics

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

abstract class TopicsManagerFutures {
  abstract fun getTopicsAsync(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

  private class Api33TopicsManager(private val topicsManager: TopicsManager) :
      TopicsManagerFutures() {
    override fun getTopicsAsync(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> {
        // A new scope is created per call and not stored, so the returned future is the only
        // handle to the running request.
        val coroutineScope : CoroutineScope = CoroutineScope(Dispatchers.Main)
        return coroutineScope.async {
           topicsManager.getTopics(request)
      }.asListenableFuture()

    }
  }

  companion object {
    /**
     * Creates a new [TopicsManagerFutures] instance from a [Context] object.
     *
     * @return a new instance, or `null` if the Topics API is not available on the device.
     */
    @JvmStatic
    fun create(context: Context): TopicsManagerFutures? {
        val topicsCompat = TopicsManager.obtain(context)
      return topicsCompat?.let { Api33TopicsManager(it) }
    }
  }
}
