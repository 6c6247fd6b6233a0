/*
 * Maps between the profile handles the platform hands out and the serial numbers that rows keep,
 * all through the system UserManager. Serials are read through checkSerial. Reading a serial back
 * never yields null, because an unknown serial falls back to the process's own user.
 */
package unnamed

import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.KotlinUtil.checkSerial

/**
 * The users whose apps the launcher shows. Rows store a user as its serial number, which stays the
 * same across restarts (user ids may not).
 */
class LauncherUsers(private val mainViewModel: MainViewModel) {
    /**
     * Fetched from the view model's context on every access rather than kept in a field.
     */
    private val userManager: UserManager
        get() = mainViewModel.context.getSystemService(UserManager::class.java)

    /**
     * Fixed at construction as the user this process runs as.
     */
    val currentUser: UserHandle = Process.myUserHandle()

    /** The device's profiles: the current user and the profiles that belong to it. */
    val profiles: List<UserHandle>
        get() = userManager.userProfiles

    /** The current user's serial number; throws EntityException when the system has none. */
    fun getSerialNumber(): Long = getSerialNumber(currentUser)

    fun getSerialNumber(user: UserHandle): Long = userManager.getSerialNumberForUser(user).checkSerial()

    /** The user of a stored serial number; a user that is gone falls back to the current one. */
    fun getUser(serialNumber: Long): UserHandle = userManager.getUserForSerialNumber(serialNumber) ?: currentUser
}
