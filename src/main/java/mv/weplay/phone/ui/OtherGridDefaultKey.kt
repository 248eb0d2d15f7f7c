package mv.weplay.phone.ui

// Default per-item lambda that always yields null.
private object OtherGridDefaultKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
