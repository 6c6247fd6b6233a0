package unnamed

/**
 * The slot KotlinUtil keeps for preference helpers. No member is read from it; the app's
 * SharedPreferences are MainViewModel.prefs.
 */
class PrefsHolder
