// A stand-in for Jetpack Compose, which can't be had here: the host view runs content that builds
// plain Android views.
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.callemex.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object ContentLayout {
    /**
     * Fills the parent in both directions.
     */
    @JvmField
    val DEFAULT_PARAMS = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}

/**
 * Only content is kept; key and tracked are accepted and dropped.
 */
class ComposableBlock<T>(key: Int, tracked: Boolean, @JvmField val content: T)

/**
 * Builds its content when attached to a window, in a coroutine scope that ends when the lifecycle
 * owner of its view tree is destroyed.
 */
class ComposeHostView(context: Context) : FrameLayout(context) {
    private var parentContext: CoroutineContext? = null
    private var content: ComposableBlock<out suspend (ComposeHostView) -> Unit>? = null
    private var scope: CoroutineScope? = null

    /** The coroutine context the content runs in; null runs it on the main thread. */
    fun setParentCompositionContext(parent: CoroutineContext?) {
        parentContext = parent
    }

    fun setContent(block: ComposableBlock<out suspend (ComposeHostView) -> Unit>) {
        content = block
        // Content set before attachment waits for onAttachedToWindow; content set while attached
        // starts at once.
        if (isAttachedToWindow) start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    private fun start() {
        val block = content ?: return
        // Every start cancels the previous scope and removes its views, so a reattach or a new
        // setContent rebuilds the content from nothing.
        scope?.cancel()
        removeAllViews()
        // Without a parent context the content runs on Dispatchers.Main, which it needs because it
        // builds views.
        val newScope = CoroutineScope(parentContext ?: Dispatchers.Main)
        scope = newScope
        (LifecycleOwnerLookup.find(this) as BaseActivity).lifecycleRegistry.addObserver {
            if (it == LifecycleStage.DESTROYED) newScope.cancel()
        }
        newScope.launch { block.content(this@ComposeHostView) }
    }
}

/**
 * Walks from the view up through its View ancestors and returns the first non-null tag. The walk
 * stops at the first parent that is not a View and gives null if no view carries the tag.
 */
private fun findOwner(view: View, tag: Int): Any? =
    generateSequence(view) { it.parent as? View }.firstNotNullOfOrNull { it.getTag(tag) }

object LifecycleOwnerLookup {
    @JvmStatic
    fun find(view: View) = findOwner(view, R.id.view_tree_lifecycle_owner)
}

object ViewModelStoreOwnerLookup {
    @JvmStatic
    fun find(view: View) = findOwner(view, R.id.view_tree_view_model_store_owner)
}

object SavedStateOwnerLookup {
    @JvmStatic
    fun find(view: View) = findOwner(view, R.id.view_tree_saved_state_registry_owner)
}
