package trace.behavior

/**
 * A page, dialog, popup or view that gives its trace records a label (their extraInfo).
 */
interface LabelProvider {
    val label: String?
}
