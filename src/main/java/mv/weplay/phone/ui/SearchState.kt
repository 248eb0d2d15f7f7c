/*
 * Keeps the search query, results and scope index as observable Compose state that can be reset
 * together.
 */
package mv.weplay.phone.ui

import androidx.compose.runtime.mutableStateOf
import mv.weplay.tv.net.Item

class SearchState {
    val queryState = mutableStateOf("")
    val resultsState = mutableStateOf<List<Item>?>(null)
    val scopeState = mutableStateOf(0)

    fun clear() {
        queryState.value = ""
        // Results reset to null, not an empty list, matching their starting value.
        resultsState.value = null
        scopeState.value = 0
    }
}
