/*
 * Posts a page or action number to its observer; openPage passes it straight to setEventValue.
 */
package dralalio.launcher.util

/**
 * An event carrying a page or action number, delivered once to the observer (see
 * [SingleLiveEvent]).
 */
class LinkOpener : SingleLiveEvent<Int>() {

    fun openPage(page: Int) {
        setEventValue(page)
    }
}
