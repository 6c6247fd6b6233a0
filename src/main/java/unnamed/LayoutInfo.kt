package unnamed

/**
 * How a screen lays out its rows: in [columns] columns, each row taking its columnSpan of them.
 */
class LayoutInfo(val columns: Int) {
    /** The columns a row takes, at most all of them. */
    fun spanOf(item: HeaderItem) = minOf(item.columnSpan, columns)
}
