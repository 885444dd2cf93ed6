/*
 * Offers labelled encryption and decryption, MAC signing and verification over lists of byte
 * arrays, and a device token update, all usable only while the shared State is VALID. Each
 * operation first checks that state, then validates its arguments, then delegates to the
 * CryptoManager. The CryptoManager, StorageManager and State are the same objects the caller
 * passed in. As a result, a state change made here, such as the one in updateDeviceToken, is seen
 * by every other holder of that State.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import com.google.common.base.Preconditions;

import java.util.List;

import morpho.etis.android.sdk.deviceauthenticator.client.utils.Configuration;
import morpho.etis.android.sdk.deviceauthenticator.client.utils.Utils;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.interfaces.client.Session;

public class SessionImpl implements Session {

    private final CryptoManager cryptoManager;
    private final StorageManager storageManager;
    private final State state;
    /**
     * Counter for updateRequestContext; it starts at 0 and this class never resets it.
     */
    private int requestContext;

    public SessionImpl(final CryptoManager cryptoManager, final StorageManager storageManager, final State state) {
        this.cryptoManager = cryptoManager;
        this.storageManager = storageManager;
        this.state = state;
    }

    @Override
    public byte[] encrypt(final byte[] input, final String label) throws DeviceAuthenticatorException {
        state.checkValid();
        checkEnc(input, label);
        return this.cryptoManager.encryptAndMac(input, label);
    }

    @Override
    public byte[] decrypt(final byte[] input, final String label) throws DeviceAuthenticatorException {
        state.checkValid();
        checkDec(input, label);
        return this.cryptoManager.verifyMacAndDecrypt(input, label);
    }

    @Override
    public byte[] sign(final List<byte[]> input, final String label) throws DeviceAuthenticatorException {
        state.checkValid();
        checkSign(input, label);
        return this.cryptoManager.macSign(input, label);
    }

    @Override
    public void verify(final List<byte[]> input, final String label, final byte[] mac) throws DeviceAuthenticatorException {
        state.checkValid();
        // Besides null checks, the MAC must be exactly MAC_LENGTH bytes long.
        checkVerify(input, label, mac);
        this.cryptoManager.verifyMac(input, label, mac);
    }

    @Override
    public void updateDeviceToken(final byte[] encryptedDeviceToken) throws DeviceAuthenticatorException {
        // Decryption goes through decrypt under the CONTEXT_DEVICE_TOKEN label, so the VALID state
        // and the minimum packet length are checked before CryptoManager sees the data.
        byte[] deviceToken = decrypt(encryptedDeviceToken, Configuration.CONTEXT_DEVICE_TOKEN);
        check(deviceToken);
        this.storageManager.setDeviceToken(deviceToken);
        // After the new token is stored, the state becomes DESTROYED, so every later call on this
        // session fails the VALID check.
        state.setCurrent(State.Value.DESTROYED);
    }

    @Override
    public int updateRequestContext() {
        // Pre-increment: the first call returns 1 and the second returns 2. Past Integer.MAX_VALUE
        // the int wraps to a negative value.
        return ++this.requestContext;
    }

    /**
     * Each check method runs its Guava checks inside a try and passes any failure to
     * Utils.handleException with its own message. An empty label is refused as well as a null one.
     */
    private static void checkEnc(final byte[] input, final String label) throws DeviceAuthenticatorException {
        try {
            Preconditions.checkNotNull(input);
            Preconditions.checkNotNull(label);
            Preconditions.checkArgument(!label.isEmpty(), "label must not be empty");
        } catch (Exception ex) {
            Utils.handleException("Invalid data to encrypt", ex);
        }
    }

    private static void checkDec(final byte[] input, final String label) throws DeviceAuthenticatorException {
        try {
            Preconditions.checkNotNull(input);
            // Packets shorter than MIN_ENCRYPTED_LENGTH are rejected before decryption is
            // attempted.
            Preconditions.checkArgument(input.length >= Configuration.MIN_ENCRYPTED_LENGTH, "encrypted packet length too small");
            Preconditions.checkNotNull(label);
            Preconditions.checkArgument(!label.isEmpty(), "label must not be empty");
        } catch (Exception ex) {
            Utils.handleException("Invalid data to decrypt", ex);
        }
    }

    private static void check(byte[] deviceToken) throws DeviceAuthenticatorException {
        try {
            Preconditions.checkNotNull(deviceToken);
            Preconditions.checkArgument(deviceToken.length >= Configuration.MIN_DEVICE_TOKEN_LENGTH, "length too small");
        } catch (Exception ex) {
            Utils.handleException("Invalid deviceToken", ex);
        }
    }

    private static void checkSign(final List<byte[]> input, final String label) throws DeviceAuthenticatorException {
        try {
            Preconditions.checkNotNull(input);
            // Every element of the list must be non-null, while an empty list passes.
            for (byte[] array : input) {
                Preconditions.checkNotNull(array);
            }
            Preconditions.checkNotNull(label);
            Preconditions.checkArgument(!label.isEmpty(), "label must not be empty");
        } catch (Exception ex) {
            Utils.handleException("Invalid data to sign", ex);
        }
    }

    private static void checkVerify(final List<byte[]> input, final String label, final byte[] mac) throws DeviceAuthenticatorException {
        try {
            Preconditions.checkNotNull(input);
            for (byte[] array : input) {
                Preconditions.checkNotNull(array);
            }
            Preconditions.checkNotNull(label);
            Preconditions.checkArgument(!label.isEmpty(), "label must not be empty");
            Preconditions.checkNotNull(mac);
            Preconditions.checkArgument(mac.length == Configuration.MAC_LENGTH, "invalid MAC length");
        } catch (Exception ex) {
            Utils.handleException("Invalid data to verify", ex);
        }
    }
}
