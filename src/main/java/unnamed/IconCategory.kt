package unnamed

/** A group of an icon pack's icons: its [title] and the names of its drawables, in pack order. */
data class IconCategory(val title: String, val drawables: List<String>)
