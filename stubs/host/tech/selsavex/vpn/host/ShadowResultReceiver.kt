// Stand-in for Android's delivery of a ResultReceiver's result on the Robolectric host (registered
// in src/test/resources/robolectric.properties). Robolectric's own shadow answers at once on the
// sender's thread; this one takes its place and implements nothing, so Android's ResultReceiver.send
// runs and posts the result to the receiver's Handler, as on a device.
package tech.selsavex.vpn.host

import android.os.ResultReceiver
import org.robolectric.annotation.Implements

@Implements(ResultReceiver::class)
class ShadowResultReceiver
