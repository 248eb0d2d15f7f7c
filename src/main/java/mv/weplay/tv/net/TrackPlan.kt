/*
 * Groups streams with the audio index and SubChoice picked for them, plus optional scopeId.
 */
package mv.weplay.tv.net

data class TrackPlan(
    val mediaSourceId: String?,
    val streams: List<StreamInfo>,
    val audioIndex: Int?,
    val audioChosen: Boolean,
    val subtitle: SubChoice?,
    val scopeId: String? = null,
)
