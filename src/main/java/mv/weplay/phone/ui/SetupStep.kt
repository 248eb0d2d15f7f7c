package mv.weplay.phone.ui

/** What the setup screen is showing. */
internal enum class SetupStep { Welcome, Create, AddMore }
