/*
 * Runs the client side of a three-step device registration handshake: initialize builds the
 * key-generation request, process checks the server's reply and builds the registration request,
 * and finish stores the returned device token and environment data signature. The State field
 * enforces that call order: each step checks for its expected value and advances it, ending in
 * VALID. Every value sent or received is appended to baos in a fixed order. Both the server's
 * signature and the client's own signature are therefore computed over the running transcript of
 * the exchange.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import morpho.etis.android.sdk.deviceauthenticator.client.utils.Configuration;
import morpho.etis.android.sdk.deviceauthenticator.client.utils.Utils;
import morpho.etis.android.sdk.securerandom.SafeRandom;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.interfaces.client.DeviceRegistration;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationKeygenRequest;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationKeygenResponse;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationRequest;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationResponse;

public class DeviceRegistrationImpl extends BaseDeviceAuthenticator implements DeviceRegistration {

    /**
     * Both managers are initialised for registration. For the storage manager this drops any
     * cached device token and environment data signature and deletes the person's three stored
     * files, so registration starts from empty storage.
     */
    public DeviceRegistrationImpl(Context ctx, String personId) throws DeviceAuthenticatorException {
        super(ctx, personId);
        cryptoManager.init(true);
        storageManager.init(true);
    }

    @Override
    public DeviceRegistrationKeygenRequest initialize() throws DeviceAuthenticatorException {
        // Only passes on a freshly constructed instance; a second call fails because the state has
        // already moved on.
        state.check(State.Value.INIT);
        cryptoManager.generateDeviceKeys();
        storageManager.generateEncryptionKey();
        // The client random is filled in place and kept, because process later passes it to
        // generateKeys.
        SafeRandom.getCurrent().nextBytes(clientRandom);
        final DeviceRegistrationKeygenRequest result = new DeviceRegistrationKeygenRequest();
        result.setClientRandom(clientRandom);
        result.setPersonId(personId);
        result.setDevicePublicKey(cryptoManager.retrieveDevicePublicKey().getEncoded());
        // The transcript starts here. The order of these three writes fixes the bytes that the
        // signatures in process cover, so reordering them breaks the server signature check.
        Utils.write(result.getClientRandom(), this.baos);
        Utils.write(result.getPersonId().getBytes(Charsets.UTF_8), this.baos);
        Utils.write(result.getDevicePublicKey(), this.baos);
        state.setCurrent(State.Value.PROCESS);
        return result;
    }

    @Override
    public DeviceRegistrationRequest process(DeviceRegistrationKeygenResponse response) throws DeviceAuthenticatorException {
        state.check(State.Value.PROCESS);
        // Rejects a reply with a missing field, a short server random, a wrong-length signature or
        // a short conversation id before any of its data is used.
        check(response);
        final byte[] serverRandom = response.getServerRandom();
        final byte[] serverCertificate = response.getServerCertificate();
        this.cryptoManager.checkAndStoreServerCertificate(serverCertificate);
        Utils.write(serverRandom, this.baos);
        Utils.write(serverCertificate, this.baos);
        final byte[] serverSignature = response.getSignature();
        // The server's signature must cover the whole transcript so far: the three client fields
        // from initialize, then the server random and certificate. The signature is appended only
        // after it verifies, so the client's own signature below covers it as well.
        if (!this.cryptoManager.verify(baos.toByteArray(), serverSignature)) {
            throw new DeviceAuthenticatorException("Invalid response signature");
        }
        Utils.write(serverSignature, this.baos);
        // A fresh master secret is drawn here and leaves the device only in asymmetrically
        // encrypted form. generateKeys combines it with both randoms and runs before the two
        // encryptAndMac calls that protect the device data.
        SafeRandom.getCurrent().nextBytes(masterSecret);
        final byte[] encryptedMasterSecret = this.cryptoManager.encryptAsym(masterSecret);
        this.cryptoManager.generateKeys(masterSecret, clientRandom, serverRandom);
        final byte[] encryptedDeviceStaticId = this.cryptoManager.encryptAndMac(deviceStaticId);
        final byte[] encryptedDeviceEnvironmentData = this.cryptoManager.encryptAndMac(deviceEnvironmentData);
        final DeviceRegistrationRequest result = new DeviceRegistrationRequest();
        result.setEncryptedMasterSecret(encryptedMasterSecret);
        result.setEncryptedDeviceStaticId(encryptedDeviceStaticId);
        result.setEncryptedDeviceEnvironmentData(encryptedDeviceEnvironmentData);
        Utils.write(result.getEncryptedMasterSecret(), this.baos);
        Utils.write(result.getEncryptedDeviceStaticId(), this.baos);
        Utils.write(result.getEncryptedDeviceEnvironmentData(), this.baos);
        // The client signs the complete transcript, which now ends with the three encrypted
        // values; the server's conversation id is echoed back unchanged.
        final byte[] signature = this.cryptoManager.sign(this.baos.toByteArray());
        result.setSignature(signature);
        result.setConversationId(response.getConversationId());
        state.setCurrent(State.Value.FINISH);
        return result;
    }

    @Override
    public void finish(DeviceRegistrationResponse response) throws DeviceAuthenticatorException {
        state.check(State.Value.FINISH);
        check(response);

        byte[] deviceToken = this.cryptoManager.verifyMacAndDecrypt(response.getEncryptedDeviceToken());
        // A decrypted token shorter than MIN_DEVICE_TOKEN_LENGTH is rejected before anything is
        // stored.
        if (deviceToken.length < Configuration.MIN_DEVICE_TOKEN_LENGTH) {
            throw new DeviceAuthenticatorException("deviceToken length too small");
        }
        this.storageManager.setDeviceToken(deviceToken);

        byte[] deviceEnvironmentDataSignature = response.getDeviceEnvironmentDataSignature();
        // check guarantees at least RSA_SIGNATURE_LEN bytes. A signature of exactly that length is
        // used as a raw signature; anything longer is treated as an encrypted and MACed wrapper
        // and is unwrapped first.
        if (deviceEnvironmentDataSignature.length > Configuration.RSA_SIGNATURE_LEN) {
            deviceEnvironmentDataSignature = this.cryptoManager.verifyMacAndDecrypt(deviceEnvironmentDataSignature);
        }
        // Either way, the plain signature must verify over this device's environment data before
        // it is persisted.
        if (!this.cryptoManager.verify(deviceEnvironmentData, deviceEnvironmentDataSignature)) {
            throw new DeviceAuthenticatorException("Invalid environment data signature");
        }
        this.storageManager.setDeviceEnvironmentDataSignature(deviceEnvironmentDataSignature);

        // The stored copy, read back through the storage manager's cache, initialises the device
        // environment; only after that does the state become VALID.
        initDeviceEnvironment(this.storageManager.getDeviceEnvironmentDataSignature());
        state.setCurrent(State.Value.VALID);
    }

    /**
     * Guava's checks throw NullPointerException or IllegalArgumentException. Any such failure,
     * including a null getter result, is caught and handed to Utils.handleException with the
     * "Invalid response" message.
     */
    private static void check(DeviceRegistrationKeygenResponse response) throws DeviceAuthenticatorException {
        try {
            Preconditions.checkNotNull(response.getServerRandom(), "serverRandom");
            Preconditions.checkArgument(response.getServerRandom().length >= Configuration.SERVERRANDOM_LENGTH, "serverRandom length too small");
            Preconditions.checkNotNull(response.getServerCertificate(), "serverCertificate");
            Preconditions.checkNotNull(response.getSignature(), "signature");
            Preconditions.checkArgument(response.getSignature().length == Configuration.RSA_SIGNATURE_LEN, "signature length invalid");
            Preconditions.checkNotNull(response.getConversationId(), "conversationId");
            Preconditions.checkArgument(response.getConversationId().length() >= Configuration.CONVERSATIONID_LENGTH, "conversationId length too small");
        } catch (Exception ex) {
            Utils.handleException("Invalid response", ex);
        }
    }

    private static void check(DeviceRegistrationResponse response) throws DeviceAuthenticatorException {
        try {
            Preconditions.checkNotNull(response.getDeviceEnvironmentDataSignature(), "deviceEnvironmentDataSignature");
            Preconditions.checkArgument(response.getDeviceEnvironmentDataSignature().length >= Configuration.RSA_SIGNATURE_LEN, "deviceEnvironmentDataSignature length invalid");
            Preconditions.checkNotNull(response.getEncryptedDeviceToken(), "encryptedDeviceToken");
            Preconditions.checkArgument(response.getEncryptedDeviceToken().length >= Configuration.MIN_ENCRYPTED_LENGTH, "encryptedDeviceToken length too small");
            // Identical byte arrays for the signature and the encrypted token are refused.
            Preconditions.checkArgument(!Arrays.equals(response.getDeviceEnvironmentDataSignature(), response.getEncryptedDeviceToken()), "deviceEnvironmentDataSignature cannot be equal to encryptedDeviceToken");
        } catch (Exception ex) {
            Utils.handleException("Invalid response", ex);
        }
    }
}
