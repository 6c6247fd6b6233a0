package dralalio.launcher.util

/** A purchase token that was made for another device (its "did" claim differs). */
class DeviceIdException : Exception("The token's device id does not match this device.")
