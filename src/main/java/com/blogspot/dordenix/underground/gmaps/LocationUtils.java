package com.blogspot.dordenix.underground.gmaps;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public final class LocationUtils {

    private LocationUtils() {}

    /**
     * Check if the location services are enabled on API19+ devices.
     *
     * @param context the current context.
     * @return true if all location providers are enabled.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static boolean isLocationEnabledKitKatPlus(Context context) {
        boolean enabled = false;

        // If the LOCATION_MODE setting is missing, the exception is swallowed and the method
        // reports location as disabled.
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);

            // Only high-accuracy mode counts as enabled, so battery-saving or device-only mode
            // returns false, matching the pre-KitKat rule that needs both GPS and network.
            enabled = mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }
        catch (Settings.SettingNotFoundException snfe) {
        }

        return enabled;
    }

    /**
     * Check if the location services are enabled on pre API19 devices.
     *
     * @param context the current context.
     * @return true if gps and network providers are enabled.
     */
    @SuppressWarnings("deprecation")
    static boolean isLocationEnabledPreKitKat(Context context) {
        LocationManager locationManager = (LocationManager)context.
                getSystemService(Context.LOCATION_SERVICE);

        boolean enabled = false;

        // Without a location service, location is treated as disabled.
        if (locationManager != null) {
            boolean gpsProviderEnabled =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean networkProviderEnabled =
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Both providers must be on; GPS alone or network alone gives false.
            enabled = gpsProviderEnabled && networkProviderEnabled;
        }

        return enabled;
    }

    /**
     * Check if the location services are enabled.
     *
     * @param context the current context.
     * @return true if all location providers are enabled.
     */
    public static boolean isLocationServicesEnabled(Context context) {
        // LOCATION_MODE only exists from KitKat on, so older devices fall back to checking the
        // providers one by one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                isLocationEnabledKitKatPlus(context) : isLocationEnabledPreKitKat(context);
    }
}
