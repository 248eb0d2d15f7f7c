/*
 * Groups an Item with season, episode, cast and related lists, a selected season id and a nullable
 * inList flag into one immutable value.
 */
package mv.weplay.phone.ui

import mv.weplay.tv.net.CastMember
import mv.weplay.tv.net.Item

internal data class DetailSnapshot(
    val item: Item, val seasons: List<Item>, val selectedSeasonId: String?,
    val episodes: List<Item>?, val episodesFor: String?,
    val cast: List<CastMember>, val related: List<Item>,
    val inList: Boolean?,
)
