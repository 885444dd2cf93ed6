/*
 * Gathers device-identifying data for authentication: a hashed static device ID, and a plain-text
 * record of device and app details. Both methods read the IMEI through TelephonyManager. Each
 * throws DeviceAuthenticatorException when both the IMEI and the build serial are empty. The
 * environment record also needs the app's signing certificate.
 */
package morpho.etis.android.sdk.deviceauthenticator.client.external;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;

import morpho.etis.android.sdk.deviceauthenticator.client.utils.Utils;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

public final class DataCollector {

    /**
     * Context used to reach the telephony service and the package manager; the constructor rejects
     * null.
     */
    private final Context ctx;

    public DataCollector(Context ctx) {
        this.ctx = Preconditions.checkNotNull(ctx);
    }

    public byte[] retrieveDeviceStaticId() throws DeviceAuthenticatorException {
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        final String imei = tm.getDeviceId();

        // Serial and IMEI are trimmed and joined, and null values become empty, so the ID is
        // refused only when both are blank.
        final String serialImei = Strings.nullToEmpty(Build.SERIAL).trim()
                + Strings.nullToEmpty(imei).trim();
        if(serialImei.isEmpty()) {
            throw new DeviceAuthenticatorException("Could not get static identifiers");
        }

        // The fixed prefix, manufacturer, model and serial+IMEI are joined with no separators
        // before hashing.
        final String identifier = "etis-deviceStaticId"
                + Strings.nullToEmpty(Build.MANUFACTURER).trim()
                + Strings.nullToEmpty(Build.MODEL).trim()
                + serialImei;

        final HashCode hash = Hashing.sha256().hashString(identifier, Charsets.UTF_8);

        // Always the 32-byte SHA-256 digest, so the same device fields give the same ID on every
        // call.
        return hash.asBytes();
    }

    public byte[] retrieveDeviceEnvironmentData() throws DeviceAuthenticatorException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        final String imei = tm.getDeviceId();

        Signature[] sigs = null;
        try {
            final PackageManager pm = ctx.getPackageManager();
            sigs = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
        // Only the first signing certificate is used below, so an empty array must be rejected
        // here.
        if(sigs == null || sigs.length == 0) {
            throw new DeviceAuthenticatorException("Could not get app certificate");
        } else if((imei == null || imei.isEmpty())
                && (Build.SERIAL == null || Build.SERIAL.isEmpty())) {
            throw new DeviceAuthenticatorException("Could not get IMEI or serial");
        }

        // The output is one key=value line per field, in this fixed order, each encoded by write.
        write("DataVersion", "1.0", baos);
        write("Manufacturer", Build.MANUFACTURER, baos);
        write("Model", Build.MODEL, baos);
        write("Serial", Build.SERIAL, baos);
        write("IMEI", imei, baos);
        // The UID is written as lowercase hex, left-padded to 8 digits; for example, uid 10057
        // gives 00002749.
        write("Uid", Strings.padStart(Integer.toHexString(android.os.Process.myUid()), 8, '0'), baos);
        write("AppCertificate", sigs[0].toCharsString(), baos);

        return baos.toByteArray();
    }

    private static void write(String key, String val, ByteArrayOutputStream baos) {
        Utils.write(key.getBytes(), baos);
        Utils.write("=".getBytes(), baos);
        // CR, LF and tab become spaces and the result is trimmed, so a value cannot split its
        // line; a null value writes an empty value. Bytes use the platform default charset.
        Utils.write(CharMatcher.anyOf("\r\n\t").replaceFrom(Strings.nullToEmpty(val), ' ').trim().getBytes(), baos);
        Utils.write("\n".getBytes(), baos);
    }

}
