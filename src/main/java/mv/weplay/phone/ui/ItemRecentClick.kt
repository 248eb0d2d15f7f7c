package mv.weplay.phone.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import mv.weplay.tv.net.Item

/** Stores the current query as a recent search, then opens the item. */
internal class ItemRecentClick(

    private val onOpen: (Item) -> Unit,

    private val item: Item,

    private val queryState: MutableState<String>,

    private val context: Context,

    private val rKey: String,

    private val recentsState: MutableState<List<String>>) : () -> Unit {

    /**
     * The query is stored as a recent search before the item opens.
     */
    override fun invoke() { rememberSearch(context, rKey, recentsState, queryState.value); onOpen(item) }

}
