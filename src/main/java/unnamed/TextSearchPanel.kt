/*
 * A list screen over the search history with its own query. setQuery stores the text and
 * refreshes, and the rebuild keeps the past queries that contain the normalized query and lists
 * them under the clock and a title. Tapping a match switches home to state 5 and hands the match
 * to the search screen; clearing resets the query.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel

/**
 * A search among the recent queries (state 12), with its own query: it lists the past queries
 * that contain it, and a tap searches one of them again.
 */
class TextSearchPanel(mainViewModel: MainViewModel) : ListScreen(mainViewModel, 12, emptyArray()) {
    override val isSearchEnabled = true

    private var query = ""

    private val searchHelper = SearchHelper(mainViewModel)

    override fun getQuery(): CharSequence = query

    fun isQueryEmpty() = query.isEmpty()

    fun setQuery(newQuery: String) {
        query = newQuery
        refreshQuery()
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // Both sides go through the same normalize call with false, so the match compares
        // normalized forms, not raw text.
        val normalizedQuery = searchHelper.normalize(query, false)
        val matches = mainViewModel.searchHistory.queries.filter {
            searchHelper.normalize(it, false).contains(normalizedQuery)
        }
        // The capacity is the matches plus the clock row and the title row.
        val list = ArrayList<HeaderItem>(matches.size + 2)
        list.add(BaseClockItem(mainViewModel, mainViewModel.clockHelper.clockType))
        list.add(TitleItem(mainViewModel, TITLE_ID, context.getString(R.string.screens_title_search_history)))
        // Match rows take ids 0, 1, 2 and on by position, which cannot collide with the title's id
        // of -3.
        matches.forEachIndexed { index, past ->
            list.add(TitleItem(mainViewModel, index.toLong(), past) { searchAgain(past) })
        }
        setItems(list)
    }

    private fun searchAgain(past: String) {
        val homeController = mainViewModel.homeController
        // The state changes first so that getScreen returns the new screen; if that screen is not
        // a SearchScreen, the query is dropped.
        homeController.state = 5
        (homeController.getScreen() as? SearchScreen)?.setQuery(past)
    }

    override fun onClear() {
        super.onClear()
        query = ""
    }

    companion object {
        private const val TITLE_ID = -3L
    }
}
