package morpho.etis.android.sdk.deviceauthenticator.client.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

/**
 * Util static functions
 *
 */
public final class Utils {

    private Utils() {
    }

    /**
     * write bytes to output stream
     *
     * @param from bytes
     * @param to output stream
     */
    public static void write(byte[] from, ByteArrayOutputStream to) {
        // Writes the whole array; a null array throws NullPointerException.
        to.write(from, 0, from.length);
    }

    /**
     * Parsing failures are wrapped so callers handle only DeviceAuthenticatorException.
     */
    public static X509Certificate extractCertificate(byte[] certBytes) throws DeviceAuthenticatorException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (CertificateException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

    /**
     * rethrow exception with a message
     *
     * @param message message preceding exception
     * @param ex exception
     * @throws DeviceAuthenticatorException
     */
    public static void handleException(String message, Exception ex) throws DeviceAuthenticatorException {
        // Always throws. Only the exception's string form is kept in the message, not the
        // exception itself as cause.
        throw new DeviceAuthenticatorException(message + ": " + ex);
    }

}
