package mv.weplay.phone.ui

import mv.weplay.tv.net.CastMember

// Passes the cast member's person id to the click callback.
internal class CastMemberClick(
    private val onPerson: (Int) -> Unit,
    private val member: CastMember
) : () -> Unit {
    override fun invoke() {
        // The id comes from the member captured when this action was built.
        onPerson(member.personId)
    }
}
