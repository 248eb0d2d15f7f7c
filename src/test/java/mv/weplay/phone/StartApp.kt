package mv.weplay.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import mv.weplay.phone.push.Push
import mv.weplay.stub.StubPush
import mv.weplay.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command: starts the stub server, launches MainActivity against it under
 * Robolectric (the app's host here), and prints what the first screen shows, with a PNG of it in
 * target/first-screen.png. Its name keeps it out of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val stub = StubServer(Integer.getInteger("weplay.port", 0)).start()
        val app: PhoneApp = ApplicationProvider.getApplicationContext()
        app.prefs.baseUrl = stub.baseUrl
        Push.source = StubPush
        println("Stub server at ${stub.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Past the 2.2 s boot, with the real requests to the stub in between: Booting shows no
            // text and the first screen after it does (a cold JVM can take many seconds).
            val deadline = System.currentTimeMillis() + 120_000
            var shown = emptyList<String>()
            while (shown.isEmpty() && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(5)
                shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }
            }
            println("First screen shows:")
            shown.forEach { println("  $it") }
            runCatching {
                val png = File("target/first-screen.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Picture: ${png.absolutePath}")
            }.onFailure { println("No picture in this graphics mode: $it") }
        }
        stub.stop()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
            node.children.flatMap(::texts)
}
