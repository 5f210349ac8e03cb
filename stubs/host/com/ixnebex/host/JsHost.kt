// Stand-in for React Native's JS side, which can't run on the JVM. It starts the app under
// Robolectric as a device would, takes the packages from the app's own ReactNativeHost, calls native
// modules' @ReactMethods and view managers' props as JS would, and records each event sent to JS.
// It supplies only what the JS runtime supplies: the React context, its queues and the event channel.
package com.ixnebex.host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.ixnebex.MainActivity
import com.ixnebex.MainApplication
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class JsHost(val activity: MainActivity) {
  /** Each event sent to JS, as "method(arguments)". */
  val events: MutableList<String> = mutableListOf()

  val context: BridgeReactContext = object : BridgeReactContext(activity.application) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        events += "${method.name}(${args.orEmpty().joinToString(", ")})".also(::println)
        null
      } as T
  }.apply {
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
    onHostResume(activity)
  }

  val packages: List<ReactPackage> = ReactNativeHost::class.java.getDeclaredMethod("getPackages").let {
    it.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    it.invoke((activity.application as MainApplication).reactNativeHost) as List<ReactPackage>
  }

  /** The modules of packages that create all theirs at once, each package asked once, as React Native does. */
  private val modules: MutableMap<String, NativeModule> by lazy {
    packages.filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(context) }.associateByTo(mutableMapOf()) { it.name }
  }

  /** The module JS knows as [name], created once; a lazy package creates it when first asked. */
  fun module(name: String): NativeModule = modules.getOrPut(name) {
    packages.filterIsInstance<BaseReactPackage>().firstNotNullOf { it.getModule(name, context) }
  }

  /** Calls [method] of the module JS knows as [name]; returns what its promise settles with. */
  fun call(name: String, method: String, args: JSONArray, seconds: Long = 30): String {
    val target = module(name)
    val function = target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val promise = HostPromise()
    // Only Promise, boolean and double parameters get their own conversion, and every other
    // parameter is read as a string, whereas React Native's bridge also converts ints, floats,
    // maps, arrays and callbacks.
    val values = function.parameterTypes.mapIndexed { index, type ->
      when (type) {
        Promise::class.java -> promise
        Boolean::class.javaPrimitiveType -> args.getBoolean(index)
        Double::class.javaPrimitiveType -> args.getDouble(index)
        else -> args.getString(index)
      }
    }
    function.invoke(target, *values.toTypedArray())
    if (promise !in values) return "done"
    return await(promise.result, seconds)
  }

  fun <T> await(future: CompletableFuture<T>, seconds: Long = 30): T {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!future.isDone && System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return future.get(0, TimeUnit.SECONDS)
  }

  /** Creates the view JS knows as [name] in the activity and sets [props] on it. */
  @Suppress("UNCHECKED_CAST")
  fun view(name: String, props: JSONObject): View {
    // MainReactPackage's view managers need Fresco's image pipeline, which this host leaves out.
    val manager = packages.firstNotNullOf { p ->
      runCatching {
        if (p is ViewManagerOnDemandReactPackage) p.createViewManager(context, name) else p.createViewManagers(context).firstOrNull { it.name == name }
      }.getOrNull()
    } as ViewManager<View, *>
    // The tag is always 1, whereas React Native gives each view its own tag.
    val view = manager.createView(1, ThemedReactContext(context, activity), null, null, null)
    // Inside the React root view, placed where the JS layout would put it.
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).addView(view)
    // The size is fixed at 1000 by 50 pixels whatever the props say, whereas in React Native the
    // JS layout's styles decide it.
    view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1000, 50)
    setProps(manager, view, props)
    shadowOf(Looper.getMainLooper()).idle()
    return view
  }

  fun setProps(manager: ViewManager<View, *>, view: View, props: JSONObject) {
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props.keys().asSequence().flatMap { sequenceOf(it, props.get(it)) }.toList().toTypedArray())))
  }

  /** The promise handed to a @ReactMethod, as JS holds it. */
  class HostPromise : Promise {
    val result = CompletableFuture<String>()

    override fun resolve(value: Any?) {
      result.complete("resolve: $value")
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
      result.complete("reject $code: ${message ?: throwable?.message}")
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("JS passes a code") override fun reject(message: String) = reject(null, message, null, null)
  }

  companion object {
    /** Starts MainActivity with the MainApplication from the manifest, and resumes it. */
    fun start(): JsHost = JsHost(Robolectric.buildActivity(MainActivity::class.java).setup().get())
  }
}
