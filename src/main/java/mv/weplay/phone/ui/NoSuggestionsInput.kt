/*
 * Wraps each text-input session start so the attributes given to the IME are changed after the
 * original request has filled them in. The interceptor hands the next handler a proxy request that
 * calls the original request first and then adjusts the attributes.
 */
package mv.weplay.phone.ui

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession

/**
 * Input interceptor that turns off the IME's suggestions and personalized learning for the hosting
 * input session.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal object NoSuggestionsInput : PlatformTextInputInterceptor {
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        nextHandler: PlatformTextInputSession
    ): Nothing {
        // This call's return type is Nothing, so it suspends for the whole session and never
        // returns normally.
        nextHandler.startInputMethod(
            object : PlatformTextInputMethodRequest {
                override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
                    // The original request runs first, so the values set below override its
                    // choices.
                    val ic = request.createInputConnection(outAttributes)
                    // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                    // plus IME_FLAG_NO_PERSONALIZED_LEARNING.
                    outAttributes.inputType = 0x00080091
                    // The OR keeps the action and flags the original request set, while inputType
                    // above is replaced outright.
                    outAttributes.imeOptions =
                        outAttributes.imeOptions or
                        0x01000000
                    // The original connection is returned unchanged; only the attributes differ.
                    return ic
                }
            }
        )
    }
}
