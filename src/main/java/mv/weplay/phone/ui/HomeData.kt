package mv.weplay.phone.ui

import mv.weplay.tv.net.HeroSlide
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.Row

/**
 * The assembled home payload the feed renders: hero slides, the item shelves, catalog rows
 * and an optional announcement.
 */
data class HomeData(
    val hero: List<HeroSlide> = emptyList(),
    val resume: List<Item> = emptyList(),
    val nextUp: List<Item> = emptyList(),
    val recent: List<Item> = emptyList(),
    val catalog: List<Row> = emptyList(),
    val announcement: String? = null,
) {
    /**
     * The announcement is not counted, so a payload carrying only an announcement still reports
     * empty.
     */
    val isEmpty: Boolean
        get() = hero.isEmpty() && resume.isEmpty() && nextUp.isEmpty() &&
            recent.isEmpty() && catalog.isEmpty()
}
