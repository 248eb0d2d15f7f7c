package mv.weplay.phone.ui

/** What the setup screen is showing. */
private enum class SetupStep { Welcome, Create, AddMore }
