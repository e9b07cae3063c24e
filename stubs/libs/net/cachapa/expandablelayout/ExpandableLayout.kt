// Stand-in for net.cachapa ExpandableLayout (not served by the registries here): only the members
// this app calls. It starts collapsed; collapsed, the layout and so its content are hidden (GONE).
package net.cachapa.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var isExpanded = false
        private set

    init {
        visibility = GONE
    }

    fun expand() {
        isExpanded = true
        visibility = VISIBLE
    }

    fun collapse() {
        isExpanded = false
        visibility = GONE
    }

    fun toggle() = if (isExpanded) collapse() else expand()
}
