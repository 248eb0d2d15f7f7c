package mv.weplay.phone

import kotlin.jvm.internal.Ref
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Release

/** Fetches the latest phone release from the backend into [release]. */
internal suspend fun releaseCheck(release: Ref.ObjectRef<Release?>, api: Api) {
    // Writes through the shared Ref so the caller sees the result after this suspends, replacing
    // any earlier value.
    release.element = api.latestRelease("phone")
}
