package morpho.etis.android.sdk.deviceenvironment;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The app's device environment: the server certificate and the device environment data signature
 * of the registered device, kept in the app's private storage
 */
public class DeviceEnvironment {

    private static final String PREFERENCES_NAME = "deviceEnvironment";

    private final Context ctx;

    public DeviceEnvironment(Context ctx) {
        this.ctx = ctx;
    }

    public static void reset(Context ctx) {
        preferences(ctx).edit().clear().commit();
    }

    public void init(byte[] serverCertificate, byte[] deviceEnvironmentDataSignature) {
        preferences(ctx).edit()
                .putString("serverCertificate", Base64.encodeToString(serverCertificate, Base64.NO_WRAP))
                .putString("deviceEnvironmentDataSignature",
                        Base64.encodeToString(deviceEnvironmentDataSignature, Base64.NO_WRAP))
                .commit();
    }

    private static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
