/*
 * Keeps a user's device token, environment data signature and wrapped encryption key in three
 * files named after the user id. The first two are encrypted through the CryptoManager and cached
 * in memory. init either wipes everything for a new registration or loads the key and both values
 * for later use. Reads and writes of the two values go through get and set, which turn IOException
 * into DeviceAuthenticatorException.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import android.content.Context;

import java.io.IOException;

import morpho.etis.android.sdk.deviceauthenticator.client.utils.FileManager;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

/**
 * Not thread safe
 */
class StorageManager {

    private final FileManager fileManager;

    private final String deviceTokenFileName;
    private final String deviceEnvironmentDataSignatureFileName;
    private final String encryptionKeyFileName;

    /**
     * In-memory caches, where null means not yet loaded; the getters fill them from disk on first
     * use.
     */
    private byte[] deviceToken;
    private byte[] deviceEnvironmentDataSignature;

    private final CryptoManager cryptoManager;

    StorageManager(Context ctx, String userId, CryptoManager cryptoManager) {
        this.fileManager = new FileManager(ctx);
        // Each user id gets its own three files; for example, user id "abc" uses abc.envdatasig,
        // abc.devtoken and abc.enc.
        this.deviceEnvironmentDataSignatureFileName = userId + ".envdatasig";
        this.deviceTokenFileName = userId + ".devtoken";
        this.encryptionKeyFileName = userId + ".enc";
        this.cryptoManager = cryptoManager;
    }

    void init(boolean forRegistration) throws DeviceAuthenticatorException {
        if (forRegistration) {
            this.deviceToken = null;
            this.deviceEnvironmentDataSignature = null;
            this.fileManager.deleteFile(this.deviceEnvironmentDataSignatureFileName);
            this.fileManager.deleteFile(this.deviceTokenFileName);
            this.fileManager.deleteFile(this.encryptionKeyFileName);
        } else {
            // The key is unwrapped before the two getters run, since they decrypt file contents
            // through dataDecrypt.
            loadEncryptionKey();
            // Both values are loaded eagerly, so a missing or unreadable file fails during init
            // rather than on first use.
            this.getDeviceToken();
            this.getDeviceEnvironmentDataSignature();
        }
    }

    private void loadEncryptionKey() throws DeviceAuthenticatorException {
        final byte[] wrappedAesKey;
        try {
            wrappedAesKey = this.fileManager.readBinaryFile(this.encryptionKeyFileName);
            this.cryptoManager.unwrap(wrappedAesKey);
        } catch (IOException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

    void generateEncryptionKey() throws DeviceAuthenticatorException {
        final byte[] wrappedAesKey;
        try {
            // The wrapped key is what goes to disk and what loadEncryptionKey later passes back to
            // unwrap.
            wrappedAesKey = this.cryptoManager.wrap();
            this.fileManager.updateFile(wrappedAesKey, this.encryptionKeyFileName);
        } catch (IOException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

    byte[] getDeviceToken() throws DeviceAuthenticatorException {
        if (this.deviceToken == null) {
            this.deviceToken = get(this.deviceTokenFileName);
        }
        // A clone is returned so callers cannot alter the cached array.
        return this.deviceToken.clone();
    }

    void setDeviceToken(byte[] deviceToken) throws DeviceAuthenticatorException {
        this.deviceToken = set(deviceToken, this.deviceTokenFileName);
    }

    byte[] getDeviceEnvironmentDataSignature() throws DeviceAuthenticatorException {
        if (this.deviceEnvironmentDataSignature == null) {
            this.deviceEnvironmentDataSignature = get(this.deviceEnvironmentDataSignatureFileName);
        }
        return this.deviceEnvironmentDataSignature.clone();
    }

    void setDeviceEnvironmentDataSignature(byte[] deviceEnvironmentDataSignature) throws DeviceAuthenticatorException {
        this.deviceEnvironmentDataSignature = set(deviceEnvironmentDataSignature, this.deviceEnvironmentDataSignatureFileName);
    }

    private byte[] get(String fileName) throws DeviceAuthenticatorException {
        final byte[] input;
        final byte[] output;
        try {
            input = this.fileManager.readBinaryFile(fileName);
            output = this.cryptoManager.dataDecrypt(input);
        } catch (IOException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
        return output;
    }

    private byte[] set(byte[] data, String fileName) throws DeviceAuthenticatorException {
        // Cloning first gives the cache its own copy, unaffected by later changes to the caller's
        // array; a null argument fails here with NullPointerException. The method returns the
        // plain clone for caching, not the ciphertext.
        data = data.clone();
        final byte[] output;
        try {
            output = this.cryptoManager.dataEncrypt(data);
            this.fileManager.updateFile(output, fileName);
        } catch (IOException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
        return data;
    }
}
