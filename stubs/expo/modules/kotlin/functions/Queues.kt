/* Stand-in for Expo's Queues: where an async function's body runs. */
package expo.modules.kotlin.functions

enum class Queues { MAIN }
