package mv.weplay.tv.net

/** Hero slides and rows for the catalog home screen. */
data class CatalogHome(val hero: List<HeroSlide>, val rows: List<Row>)
