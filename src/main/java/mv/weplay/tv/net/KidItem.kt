package mv.weplay.tv.net

// Item lookup including its official rating, for kid-profile checks.
internal suspend fun Api.kidItem(userId: String, id: String): Item {
	// OfficialRating is the only extra field requested, for the rating check.
	val q = "?Fields=OfficialRating"
	val j = getObject("/api/emby/Users/${Api.enc(userId)}/Items/${Api.enc(id)}$q")
	return Item.from(j)
}
