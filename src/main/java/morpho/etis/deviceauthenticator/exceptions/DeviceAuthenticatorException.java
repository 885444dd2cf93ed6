/*
 * Checked exception that the device authenticator interfaces declare for failing steps; each
 * constructor passes its message, its cause or both straight to Exception.
 */
package morpho.etis.deviceauthenticator.exceptions;

/**
 * Thrown when a device authenticator step fails
 */
public class DeviceAuthenticatorException extends Exception {

    public DeviceAuthenticatorException(String message) {
        super(message);
    }

    public DeviceAuthenticatorException(Throwable cause) {
        super(cause);
    }

    public DeviceAuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
