/*
 * Registers RakudaClockModule with React Native as a package that provides one native module and
 * no view managers.
 */
package taxi.rakuda.driver

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * React ネイティブモジュールとして登録するだけ。
 */
class RakudaClockPackage : ReactPackage {

    /**
     * Each call builds a new module instance bound to the given application context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RakudaClockModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
