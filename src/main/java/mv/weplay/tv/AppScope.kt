package mv.weplay.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Process-wide coroutine scope for work that has to outlive a single screen.
// A SupervisorJob keeps one failing child from cancelling the others; work
// starts on Dispatchers.Main.immediate unless the caller picks another dispatcher.
val AppScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
