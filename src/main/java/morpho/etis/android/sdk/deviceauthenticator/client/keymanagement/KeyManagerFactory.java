/*
 * Returns the key manager for a user. It always builds the PKCS12 file-backed one, and a
 * KeyStoreException from creating that keystore type is wrapped in DeviceAuthenticatorException.
 */
package morpho.etis.android.sdk.deviceauthenticator.client.keymanagement;

import android.content.Context;

import java.security.KeyStoreException;

import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

public final class KeyManagerFactory {

    private KeyManagerFactory() {}

    public static BaseKeyManager getInstance(Context ctx, String userId)
            throws DeviceAuthenticatorException {
        try {
            return new CompatKeyManager(ctx, userId);
        } catch (KeyStoreException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

}
