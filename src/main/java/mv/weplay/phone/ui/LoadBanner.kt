/*
 * Fetches the announcement banner text from the API and returns it unchanged, null included.
 */
package mv.weplay.phone.ui

import mv.weplay.tv.net.Api

/**
 * Failures and cancellation both propagate, since unlike loadCatalog nothing is caught here.
 */
suspend fun loadBanner(api: Api): String? = api.announcement()
