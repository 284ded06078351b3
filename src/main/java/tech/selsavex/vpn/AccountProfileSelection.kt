package tech.selsavex.vpn

internal object AccountProfileSelection {
    const val SERVER = "account_server"
    const val MANUAL_CHOICE = "account_manual_server"

    /**
     * Preserves an exact manual/automatic selection: a manual profile only
     * matches when the preferred id is also the manual choice. Otherwise
     * falls back to the first automatic profile.
     */
    fun <T> index(
        profiles: List<T>,
        preferred: String?,
        manualChoice: String?,
        id: (T) -> String,
        isManual: (T) -> Boolean,
    ): Int {
        // A null preferred never matches, because ids are non-null.
        profiles.indexOfFirst {
            id(it) == preferred && (!isManual(it) || preferred == manualChoice)
        }.takeIf { it >= 0 }?.let { return it }

        // Returns -1 when the list is empty or every profile is manual.
        return profiles.indexOfFirst { !isManual(it) }
    }
}
