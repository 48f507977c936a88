/* Stand-in for Expo's UseCSSProps decorator: marks a view definition as taking React's style props. */
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName")
fun ViewDefinitionBuilder<*>.UseCSSProps() { usesCSSProps = true }
