/* Stand-in for expo-location's LocationHelpers: whether GPS or network location is on. */
package expo.modules.location

import android.content.Context
import android.location.LocationManager

object LocationHelpers {
  fun isAnyProviderAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
      manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
  }
}
