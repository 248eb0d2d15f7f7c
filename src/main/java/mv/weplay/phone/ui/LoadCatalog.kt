package mv.weplay.phone.ui

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.CatalogHome

/** Kid mode skips the catalog entirely and returns an explicit empty value
 *  instead of hitting the network. A failed fetch also yields the empty value. */
suspend fun loadCatalog(kid: Boolean, api: Api): CatalogHome =
    if (kid) CatalogHome(emptyList(), emptyList())
    else runCatching { api.catalogHome() }.getOrNull() ?: CatalogHome(emptyList(), emptyList())
