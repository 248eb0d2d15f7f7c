package mv.weplay.phone.ui

import java.util.concurrent.CancellationException
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.KidsScope
import mv.weplay.tv.net.User

/** Kid mode limits Next Up to the "77371" parent; any failure but cancellation yields an empty list. */
suspend fun loadNextUp(kid: Boolean, api: Api, user: User) = runCatching {
    // Unlike Recent and Resume, kid Next Up omits the movie parent 7025.
    if (kid) {
        api.nextUp(user.embyUserId, KidsScope.SERIES)
    } else {
        api.nextUp(user.embyUserId)
    }
}.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
