/*
 * Approves an automatic capture only when two consecutive sharp frames have nearly matching green
 * samples.
 */
package taxi.rakuda.licensecamera

import kotlin.math.abs

class LicenseCaptureGate {
  private var previous: IntArray? = null
  fun reset() { previous = null }
  fun shouldCapture(sharp: Boolean, sample: IntArray): Boolean {
    val before = previous
    previous = if (sharp) sample else null
    if (!sharp || before == null) return false
    // With 160 samples, the total difference must stay within 1280.
    val steady = sample.indices.sumOf { abs(sample[it] - before[it]) } <= sample.size * 8
    if (steady) reset()
    return steady
  }
}
