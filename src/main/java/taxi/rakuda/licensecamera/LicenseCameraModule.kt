/*
 * Exposes a native camera view to JavaScript as RakudaLicenseCamera, passing the torch prop and
 * the shutter and resumeCapture calls through to that view.
 */
package taxi.rakuda.licensecamera

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * 撮影カメラ画面の native ブリッジ。撮影（[shutter]）、撮影再開（[resumeCapture]）と torch 制御を公開する。
 */
class LicenseCameraModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("RakudaLicenseCamera")

    View(LicenseCameraView::class) {
      UseCSSProps()

      // The view may send these two events to JavaScript listeners.
      Events("onCapture", "onCameraError")

      Prop("torch") { view: LicenseCameraView, value: Boolean ->
        view.torch(value)
      }

      // Runs asynchronously against the view instance the JavaScript call targets.
      AsyncFunction("shutter") { view: LicenseCameraView ->
        view.shutter()
      }

      // 整数引数を添えてビューの撮影を再開する。
      AsyncFunction("resumeCapture") { view: LicenseCameraView, delayMs: Int ->
        view.resumeCapture(delayMs)
      }
    }
  }
}
