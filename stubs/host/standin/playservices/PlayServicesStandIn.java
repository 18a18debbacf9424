/*
 * Stand-in for the phone's Google Play services, for the tests and the start command; it is no
 * part of the app. A phone that runs the app has Google Play services installed; Robolectric's
 * simulated phone has none, so the served client libraries (play-services-base, -location) find
 * them missing. The shadows below answer as the phone's Play services do: Availability says they
 * are present and up to date; FusedLocation hands out the fused location provider, which takes its
 * fixes from the phone's GPS (Robolectric's LocationManager, where a test puts the phone's place
 * with simulateLocation). They are registered with
 *   shadows=standin.playservices.PlayServicesStandIn$Availability,standin.playservices.PlayServicesStandIn$FusedLocation
 * (robolectric.properties, or @Config(shadows = ...)).
 */
package standin.playservices;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServicesStandIn {

    private PlayServicesStandIn() {}

    /** The app's check for Google Play services: they are there. */
    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Play services' fused location provider. */
    @Implements(value = LocationServices.class, isInAndroidSdk = false)
    public static class FusedLocation {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return client(activity);
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return client(context);
        }
    }

    /**
     * A fused location client on the phone's GPS: the last known fix, and updates for a callback
     * until they are removed. It does only these; any other call is refused.
     */
    private static FusedLocationProviderClient client(Context context) {
        LocationManager gps = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (client, method, args) -> {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals("getLastLocation") && types.length == 0) {
                return Tasks.forResult(gps.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
            if (method.getName().equals("requestLocationUpdates") && types.length == 3 && types[1] == LocationCallback.class) {
                LocationCallback callback = (LocationCallback) args[1];
                LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                listeners.put(callback, listener);
                gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, ((LocationRequest) args[0]).getMinUpdateIntervalMillis(), 0f,
                        listener, (Looper) args[2]);
                return Tasks.forResult(null);
            }
            if (method.getName().equals("removeLocationUpdates") && types[0] == LocationCallback.class) {
                LocationListener listener = listeners.remove(args[0]);
                if (listener != null) gps.removeUpdates(listener);
                return Tasks.forResult(null);
            }
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? client == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(client) : "FusedLocationProviderClient(phone GPS)";
            }
            throw new UnsupportedOperationException(method.getName() + " is not offered by this stand-in");
        });
    }
}
