/*
 * Registers a native view named RakudaPhonePdf that accepts CSS props, emits onReady and onError,
 * and opens a document whenever its uri prop is set.
 */
package taxi.rakuda.phonepdf

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class PhonePdfModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("RakudaPhonePdf")
        View(PhonePdfView::class) {
            UseCSSProps()
            Events("onReady", "onError")
            Prop("uri") { view: PhonePdfView, uri: String -> view.open(uri) }
        }
    }
}
