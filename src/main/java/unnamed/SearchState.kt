/*
 * Holds the home screen's search flags as LiveData and queues action ids for HomeActivity, which
 * receives them once it calls observe. Single actions go through pendingEvents, together with the
 * stored payload. Ids from addPendingEvent collect in one list that the observer drains in order.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.LinkOpener

class SearchState {

    private val pendingEvents = LinkOpener()
    private var payload: Any? = null
    private val pendingActionIds : MutableLiveData<MutableList<Int>> = MutableLiveData()

    val searchResultsShown: MutableLiveData<Boolean> = MutableLiveData()
    val searchActive: MutableLiveData<Boolean> = MutableLiveData()
    val menuVisible: MutableLiveData<Boolean> = MutableLiveData()

    init {
        searchActive.value = false
        // An empty list is needed because addPendingEvent appends through a safe call and would
        // skip a null value.
        pendingActionIds.value = ArrayList(2)
    }

    val isSearchActive: Boolean
        get() = searchActive.value ?: false

    fun postEvent(action: Int) {
        pendingEvents.openPage(action)
    }

    fun postEventWithPayload(action: Int, payload: Any) {
        this.payload = payload
        pendingEvents.openPage(action)
    }

    fun setSearchActive(value: Boolean) {
        searchActive.value = value
    }

    fun setSearchResultsShown(value: Boolean) {
        searchResultsShown.value = value
    }

    fun recreateActivity() {
        addPendingEvent(27)
    }

    fun scrollToTop() {
        addPendingEvent(0)
    }

    fun addPendingEvent(actionId: Int) {
        pendingActionIds.value?.add(actionId)
        // Appending changes the list in place without notifying anyone; setting the same list
        // again triggers observers.
        pendingActionIds.value = pendingActionIds.value
    }

    fun observe(homeActivity: HomeActivity) {
        pendingEvents.observe(homeActivity, object : Observer<Int> {
            override fun onChanged(actionId: Int) {
                homeActivity.handleAction(actionId, payload)
                // Cleared after each action, so a payload is handed over only once.
                payload = null
            }
        })
        pendingActionIds.observe(homeActivity, object : Observer<MutableList<Int>> {
            override fun onChanged(list: MutableList<Int>) {
                list.forEach { actionId ->
                    homeActivity.handleAction(actionId, null)
                }
                // Clearing the shared list after handling runs each queued id only once.
                list.clear()
            }
        })
    }
}
