package mv.weplay.phone.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import mv.weplay.tv.net.DiscoverPerson

/** Stores the query (or the person's name when there is none) as a recent search, then opens the person. */
internal class PersonRecentClick(

    private val hasQuery: Boolean,

    private val person: DiscoverPerson,

    private val onPerson: (Int) -> Unit,

    private val queryState: MutableState<String>,

    private val context: Context,

    private val rKey: String,

    private val recentsState: MutableState<List<String>>) : () -> Unit {

    /**
     * The recent search is stored before navigating. With no query, the person's name is saved in
     * its place.
     */
    override fun invoke() { rememberSearch(context, rKey, recentsState, if(hasQuery) {
        queryState.value
    } else person.name); onPerson(person.id) }

}
