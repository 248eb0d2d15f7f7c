package mv.weplay.phone.ui

private val MediaRowItemsDefaultKey = { _: Any? -> null }
