package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Profile

// Grid content of the profile picker: one card per profile; a PIN-protected
// profile opens the PIN prompt, any other is picked right away.
class ProfilePickerGridContent(
    private val items: List<Profile>,
    private val api: Api,
    private val scope: CoroutineScope,
    private val onPicked: (Profile) -> Unit,
    private val pinFor: MutableState<Profile?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        grid.items(items) { profile ->
            ProfileCard(profile, api.baseUrl) {
                // A PIN profile is not chosen here. Setting pinFor opens the PIN prompt, which
                // handles the choice.
                if (profile.hasPin) {
                    pinFor.value = profile
                } else {
                    // Profiles without a PIN are picked straight away through chooseProfile on the
                    // shared scope.
                    chooseProfile(scope, onPicked, api, profile)
                }
            }
        }
    }
}
