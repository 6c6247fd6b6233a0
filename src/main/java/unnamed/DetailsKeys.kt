package unnamed

/**
 * Maps a details popup action type to its key, or null if it has none.
 */
object DetailsKeys {
    /**
     * Several types share a key; for example 5, 6 and 9 all map to favorites add. Unlisted types
     * give null.
     */
    fun getDetailsKey(popupItemActionType: Int): String? {
        return when (popupItemActionType) {
            1 -> "details_mu_bl_add"
            2 -> "details_mu_bl_remove"
            3 -> "details_default_clock"
            4 -> "details_blacklist_remove"
            5, 6, 9 -> "details_favorites_add"
            7 -> "details_favorites_remove"
            10 -> "details_media_expanded"
            11 -> "details_rename"
            12 -> "details_edit_icon"
            14, 15 -> "details_blacklist_add"
            17 -> "details_uninstall"
            else -> null
        }
    }
}
