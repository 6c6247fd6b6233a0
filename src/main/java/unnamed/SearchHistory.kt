/*
 * Stores the queries as one JSON array string under KEY and parses it again on every read.
 * addQuery reads the list, puts the new query in front, drops its older copy, cuts the tail and
 * writes back asynchronously with apply.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import org.json.JSONArray

/**
 * The recent search queries (mainViewModel.searchHistory), newest first, at most [MAX_QUERIES],
 * each once; stored in the preferences.
 */
class SearchHistory(private val mainViewModel: MainViewModel) {

    val queries: List<String>
        get() {
            val stored = mainViewModel.prefs.getString(KEY, null) ?: return emptyList()
            val array = JSONArray(stored)
            return List(array.length()) { array.getString(it) }
        }

    /** Puts the query first; an equal one stored before moves up. */
    fun addQuery(query: String) {
        val list = ArrayList<String>(MAX_QUERIES + 1)
        list.add(query)
        // Matching is exact, so "Maps" and "maps" are kept as two queries.
        queries.filterTo(list) { it != query }
        // Example: with 10 stored queries and a new one, the list holds 11 and the oldest is
        // removed.
        while (list.size > MAX_QUERIES) list.removeAt(list.size - 1)
        mainViewModel.prefs.edit().putString(KEY, JSONArray(list).toString()).apply()
    }

    companion object {
        private const val KEY = "dralalio.launcher.key.SEARCH_HISTORY"
        const val MAX_QUERIES = 10
    }
}
