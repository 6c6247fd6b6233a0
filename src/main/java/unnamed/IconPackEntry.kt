package unnamed

/** An installed icon pack as the pickers list it: its package and its label. */
data class IconPackEntry(val packageName: String, val label: String)
