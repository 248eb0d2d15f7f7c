package mv.weplay.tv.net

/** Contents of the Discover tab. */
data class Discover(
    val trendingTitles: List<String>,
    val popularPeople: List<DiscoverPerson>,
    val trending: List<Item>
)
