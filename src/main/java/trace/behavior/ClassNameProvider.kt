package trace.behavior

/**
 * Implemented by pages, dialogs and popups that report a name of their own instead of their runtime
 * class name.
 */
interface ClassNameProvider {
    fun getClassName(): String
}
