package mv.weplay.phone.ui

import java.util.concurrent.CancellationException
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.CatalogHome

/** Kid mode skips the catalog entirely and returns an explicit empty value
 *  instead of hitting the network. A failed fetch, unless cancelled, also yields the empty value. */
suspend fun loadCatalog(kid: Boolean, api: Api): CatalogHome =
    if (kid) CatalogHome(emptyList(), emptyList())
    else runCatching { api.catalogHome() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        ?: CatalogHome(emptyList(), emptyList())
