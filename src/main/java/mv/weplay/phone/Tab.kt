/*
 * Names four bottom navigation tabs, each carrying its own label text.
 */
package mv.weplay.phone

/** Bottom navigation tabs. */
enum class Tab(val label: String) {
    Home("Home"), Browse("Browse"), Search("Search"), Downloads("Downloads")
}
