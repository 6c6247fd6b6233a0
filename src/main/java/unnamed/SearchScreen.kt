/*
 * Builds the search list. With an empty query it shows a header and then each bridge shortcut.
 * Otherwise it ranks local app and favorite items by where the normalized query appears in their
 * labels, then appends bridge search results and matching web suggestions. setQuery stores the
 * text and calls refreshQuery; web suggestions arrive later through onComplete, which keeps only
 * newer results and refreshes again. Shortcut wrappers are cached by id, so repeated queries reuse
 * them.
 */
package unnamed

import android.text.TextUtils
import android.util.LruCache
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.KotlinUtil
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SearchScreen(mainViewModel: MainViewModel) : ListScreen(
        mainViewModel,
        5,
        arrayOf(9)), SuggestOnComplete {
    class SearchResultEntry constructor(
            val itemInfo: ItemInfo, private val rank: Int) : Comparable<SearchResultEntry> {
        /**
         * Sorts by ascending rank, so a match earlier in the label comes first; ranks are
         * non-negative indices, so the subtraction cannot overflow.
         */
        override fun compareTo(other: SearchResultEntry) = rank - other.rank
    }

    override val isSearchEnabled = true

    /**
     * Latest accepted web results; the update reads it once into a local so a later onComplete
     * cannot change it mid-build.
     */
    private var lastWebResults: SearchResults? = null

    private var queryString = ""

    override fun getQuery(): CharSequence {
        return queryString
    }

    val isQueryEmpty: Boolean
        get() = queryString.isEmpty()

    private val headerItem = BaseClockItem(mainViewModel,
            mainViewModel.clockHelper.clockType)
    private val repository: FeedManager = mainViewModel.feedManager
    /**
     * Holds at most 10 wrappers keyed by shortcut id, so a shortcut seen again keeps its wrapper
     * and id instead of getting new ones.
     */
    private val resultCache = LruCache<String, ShortcutInfo>(10)
    private val idCounter = AtomicInteger(0)
    private val searchHelper = SearchHelper(mainViewModel)
    /**
     * Ids start at 1, since incrementAndGet returns the increased value.
     */
    private fun nextId() = idCounter.incrementAndGet()

    override fun onComplete(newResults: SearchResults) {
        if (lastWebResults != null) {
            // Drops results unless they are strictly newer and for a different term: with stored
            // iter 5, incoming iter 4 is dropped, and so is iter 6 with the same term.
            if (lastWebResults!!.iter >= newResults.iter
                    || lastWebResults!!.queryTerm == newResults.queryTerm) {
                // Stale result, discard.
                return
            }
        }
        lastWebResults = newResults
        refreshResults()
    }
    override fun onClear() {
        super.onClear()
        mainViewModel.searchState.setSearchActive(false)
        // The query is saved to history before being reset, so the order of these steps matters.
        if (!TextUtils.isEmpty(this.queryString)) {
            mainViewModel.searchHistory.addQuery(this.queryString)
        }
        queryString = ""
    }

    private fun buildResultEntry(itemInfo: ItemInfo,
                                 normalizedQuery: String,
                                 isSingleChar: Boolean): SearchResultEntry? {
        // A one-character query matches only at the label start: "a" matches "apple" but not
        // "banana".
        if (isSingleChar && !itemInfo.normalizedLabel.startsWith(normalizedQuery)) {
            return null  // Single-char only matches start of label.
        }
        // The rank is the match position: "po" in "spotify" gives 1.
        val rank = itemInfo.normalizedLabel.indexOf(normalizedQuery)
        return if (rank == -1) {
            null
        } else SearchResultEntry(itemInfo, rank)
    }

    fun setQuery(newQueryString: String) {
        queryString = newQueryString
        refreshQuery()
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // An empty query needs no matching and no background work, so the list is built directly
        // from the bridge shortcuts.
        if (queryString.isEmpty()) {
            val shortcuts = mainViewModel.sesameBridge.shortcuts
            if (shortcuts.isEmpty()) {
                setItems(ArrayList(0))
                return
            }
            setItems(ArrayList(shortcuts.size))
            items.add(headerItem)
            val firstResultIndex = items.size
            for (shortcut in shortcuts) {
                var shortcutInfo = resultCache[shortcut.id]
                if (shortcutInfo == null) {
                    shortcutInfo = ShortcutInfo(
                            mainViewModel, shortcut, nextId())
                    resultCache.put(shortcut.id, shortcutInfo)
                }
                items.add(SearchItem(mainViewModel,
                        shortcutInfo, if (items.size == firstResultIndex) 1 else 0))
            }
            return
        }
        // Snapshot so the whole build sees one consistent value even if onComplete replaces the
        // field meanwhile.
        val immutableLastWebResults = lastWebResults
        val normalizedQuery = searchHelper.normalize(this.queryString, false)
        // Returns null when the coroutine is cancelled partway; the elvis then returns and the
        // previous list stays shown.
        val newHsiList = withContext(KotlinUtil.ioScope) {
            val deepLinkEnabled = mainViewModel.sesameHelper.isEnabled
            // True only when the snapshot is non-null and for this exact term, which is why the
            // later !! cannot fail.
            val suggestionsMatchQuery = immutableLastWebResults != null
                    && immutableLastWebResults.queryTerm == normalizedQuery
            val isSingleChar = normalizedQuery.length == 1
            val appItems = repository.currentFeed.appItems
            val localAppResults: MutableList<SearchResultEntry> = ArrayList(appItems.size)
            for (itemInfo in appItems) {
                buildResultEntry(itemInfo, normalizedQuery, isSingleChar)?.let { localAppResults.add(it) }
            }
            localAppResults.sort()
            val favoriteItems = repository.currentFeed.favoriteItems
            val localShortcutResults: MutableList<SearchResultEntry> = ArrayList(favoriteItems.size)
            for (itemInfo in favoriteItems) {
                buildResultEntry(itemInfo, normalizedQuery, isSingleChar)?.let { localShortcutResults.add(it) }
            }
            localShortcutResults.sort()
            // Checked before the bridge search and again after it, so a newer query can abandon
            // this build early.
            if (!isActive) return@withContext null
            // One-character queries skip the bridge. This screen is passed as the completion
            // callback only when deep links are enabled and no matching suggestions are held yet.
            val bridgeResults = if (isSingleChar) null
            else mainViewModel.sesameBridge.search(normalizedQuery,
                    if (deepLinkEnabled && !suggestionsMatchQuery) this@SearchScreen else null)
            if (!isActive) return@withContext null
            val hsiList = ArrayList<ScreenItem>()
            hsiList.add(headerItem)
            val firstResultIndex = hsiList.size

            // Add localAppResults.
            for (searchResultEntry in localAppResults) {
                hsiList.add(SearchItem(
                        mainViewModel,
                        searchResultEntry.itemInfo,
                        if (hsiList.size == firstResultIndex) 1 else 0))
            }

            // Add localShortcutResults.
            for (searchResultEntry in localShortcutResults) {
                hsiList.add(SearchItem(
                        mainViewModel,
                        searchResultEntry.itemInfo,
                        2))
            }

            // Add backend SearchResults (interactive shortcuts).
            if (bridgeResults != null) {
                for (shortcut in bridgeResults.shortcutResults) {
                    // Deep-link shortcuts are dropped while deep links are disabled.
                    if (!deepLinkEnabled && shortcut.type == "deepLink") continue
                    var shortcutInfo = resultCache.get(shortcut.id)
                    if (shortcutInfo == null) {
                        shortcutInfo = ShortcutInfo(
                                mainViewModel, shortcut, nextId())
                        resultCache.put(shortcut.id, shortcutInfo)
                    }
                    hsiList.add(SearchItem(mainViewModel,
                            shortcutInfo,
                            if (hsiList.size == firstResultIndex) 1 else 0))
                }
            }
            // Add backend suggestions (interactive suggestions).
            if (suggestionsMatchQuery) {
                // Not-null here, because suggestionsMatchQuery is true only when the snapshot is
                // non-null.
                for (shortcut in immutableLastWebResults!!.suggestions) {
                    var shortcutInfo = resultCache.get(shortcut.id)
                    if (shortcutInfo == null) {
                        shortcutInfo = ShortcutInfo(
                                mainViewModel,
                                shortcut,
                                nextId())
                        resultCache.put(shortcut.id, shortcutInfo)
                    }
                    hsiList.add(SearchItem(mainViewModel,
                            shortcutInfo,
                            if (hsiList.size == firstResultIndex) 1 else 0))
                }
            }
            hsiList
        } ?: return
        // Reached only when the build finished uncancelled.
        setItems(newHsiList)
    }

    /**
     * Stops this screen from receiving item listener events once detached.
     */
    override fun onDetach() = mainViewModel.itemListeners.remove(this)

    companion object {}

    /**
     * Declared after the property initializers, so it runs once they are all set; the list starts
     * empty.
     */
    init { setItems(ArrayList(0)) }
}
