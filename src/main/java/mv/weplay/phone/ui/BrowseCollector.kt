/*
 * Pages a browse grid as a flow of visible indexes arrives: near the end of the list, emit fetches
 * the next server page with the current scope, sort and filters, appends it to the shared items
 * state and stores the result in the screen cache.
 */
package mv.weplay.phone.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

/** Loads the next page once the visible index comes within 18 items of the end. */
internal class BrowseCollector(
    private val api: Api,
    private val user: User,
    private val genre: String?,
    private val parentId: String?,
    private val cache: ScreenCache,
    private val gridKey: String,
    private val items: MutableState<List<Item>?>,
    private val loadingMore: MutableState<Boolean>,
    private val fetched: MutableState<Int>,
    private val total: MutableState<Int>,
    private val scope: MutableState<BrowseScope>,
    private val sort: MutableState<SortMode>,
    private val year: MutableState<Int?>,
    private val minRating: MutableState<Double?>,
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        val current = items.value ?: return
        if (loadingMore.value || fetched.value >= total.value) return
        // With 50 items, index 32 triggers a load and index 31 does not.
        if (index < current.size - 18) return
        loadingMore.value = true
        try {
            val page = api.browse(
                user.embyUserId, scope.value.types, sort.value.sortBy, sort.value.order, genre,
                year.value?.toString(), minRating.value,
                startIndex = fetched.value, parentId = parentId,
            )
            // Counts the raw page size, not the deduplicated size, so startIndex keeps matching
            // the server offset.
            fetched.value += page.items.size
            // An empty page pins total to fetched, which stops further loads.
            total.value = if (page.items.isEmpty()) fetched.value else page.total
            // Merge-on-append drops repeated titles.
            val grown = (current + page.items).distinctTitles()
            items.value = grown
            cache.put(gridKey, PagedItems(grown, total = total.value, fetched = fetched.value))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // On failure, waiting before finally clears the flag spaces out the retries.
            delay(2_000)
        } finally {
            loadingMore.value = false
        }
    }
}
