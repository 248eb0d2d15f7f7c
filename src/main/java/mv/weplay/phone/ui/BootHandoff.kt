package mv.weplay.phone.ui

/** Process-wide flag recording whether the boot hand-off has already happened. */
object BootHandoff {
    /**
     * Starts false in each new process; nothing shown here sets it back once it turns true.
     */
    var done = false
}
