/*
 * Stand-ins for Expo's Module and its ModuleDefinition DSL. A module is a React Native native module
 * named after its definition's Name. The builder keeps what the definition declares: async
 * functions, one view, OnActivityEntersBackground and OnDestroy (run when the host stops). The host
 * side calls a function by name, and creates the view, sets its props and calls its functions.
 */
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import expo.modules.location.TrackingLeaseLifecycle
import kotlin.reflect.KClass

abstract class Module : NativeModule {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  val definitionData by lazy { definition() }

  override fun getName() = definitionData.name

  override fun invalidate() { definitionData.onDestroy?.invoke() }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class AsyncFunctionComponent(private val body: (Array<out Any?>) -> Any?) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  // Runs the body at once on the calling thread and returns its result, where Expo runs an
  // AsyncFunction on its queue and settles a JavaScript promise.
  fun call(vararg args: Any?): Any? =
    if (queue == Queues.MAIN) TrackingLeaseLifecycle.run { body(args) } else body(args)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  val functions = mutableMapOf<String, AsyncFunctionComponent>()
  var view: ViewDefinitionBuilder<*>? = null
    private set
  var onActivityEntersBackground: (() -> Unit)? = null
    private set
  var onDestroy: (() -> Unit)? = null
    private set

  fun Name(name: String) { this.name = name }

  fun <R> AsyncFunction(name: String, body: () -> R) =
    AsyncFunctionComponent { body() }.also { functions[name] = it }

  fun <P0, P1, P2, P3, P4, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) =
    AsyncFunctionComponent { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
      .also { functions[name] = it }

  fun <T : View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(type).apply(block)
  }

  fun OnActivityEntersBackground(body: () -> Unit) { onActivityEntersBackground = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun call(function: String, vararg args: Any?) = requireNotNull(functions[function]).call(*args)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val type: KClass<T>) {
  var usesCSSProps = false
  val events = mutableListOf<String>()
  private val props = mutableMapOf<String, (T, Any?) -> Unit>()
  private val functions = mutableMapOf<String, (T, Array<out Any?>) -> Any?>()

  fun Events(vararg names: String) { events += names }

  fun <P> Prop(name: String, body: (T, P) -> Unit) { props[name] = { view, value -> body(view, value as P) } }

  fun <R> AsyncFunction(name: String, body: (T) -> R) { functions[name] = { view, _ -> body(view) } }

  fun <P0, R> AsyncFunction(name: String, body: (T, P0) -> R) {
    functions[name] = { view, args -> body(view, args[0] as P0) }
  }

  fun createView(context: Context, appContext: AppContext): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) = requireNotNull(props[name])(type.java.cast(view), value)

  fun call(view: View, function: String, vararg args: Any?) =
    requireNotNull(functions[function])(type.java.cast(view), args)
}
