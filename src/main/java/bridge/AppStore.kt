package bridge

/** Values that wait in the process until the Dart side asks for them. */
object AppStore {
    var pendingShareUrl: String? = null
    var pendingShareTime: Long = 0L
    var pendingOpenStudio: Boolean = false
}
