package morpho.etis.android.sdk.deviceauthenticator.client;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import morpho.etis.android.sdk.deviceauthenticator.client.utils.Configuration;
import morpho.etis.android.sdk.deviceauthenticator.client.utils.Utils;
import morpho.etis.android.sdk.securerandom.SafeRandom;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.interfaces.client.DeviceAuthentication;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationInitRequest;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationInitResponse;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationRequest;

/**
 * An {@link morpho.etis.deviceauthenticator.interfaces.client.DeviceAuthentication} implementation that can be used to
 * execute the device authentication procedure.
 */
public class DeviceAuthenticationImpl extends BaseDeviceAuthenticator implements DeviceAuthentication {

	/**
	 * Constructor that should be called after Device Registration.
	 * @param context The context to use. Application context is retrieved from it.
	 * @param personId ID of person
	 *
	 * @exception DeviceAuthenticatorException if instantiation fails
	 */
	public DeviceAuthenticationImpl(final Context context, final String personId) throws DeviceAuthenticatorException {
		// Loads the existing keys and storage. The environment signature stored at registration
		// must verify against data collected now, so a changed environment is rejected at
		// construction.
		super(context, personId);
		cryptoManager.init(false);
		storageManager.init(false);
		final byte[] deviceEnvironmentDataSignature = storageManager.getDeviceEnvironmentDataSignature();
		initDeviceEnvironment(deviceEnvironmentDataSignature);
		if (!cryptoManager.verify(deviceEnvironmentData, deviceEnvironmentDataSignature)) {
			throw new DeviceAuthenticatorException("Invalid environment data signature");
		}
	}

	/**
	 * First step of the DeviceAuthentication procedure. It creates the client random and the master
	 * secret, encrypts the latter and signs the initialization request.
	 *
	 * @return The message to be sent to the server.
	 *
	 * @exception DeviceAuthenticatorException if initialization not possible
	 *
	 * @see DeviceAuthenticationInitRequest
	 */
	public DeviceAuthenticationInitRequest initialize() throws DeviceAuthenticatorException {
		// Allowed only from INIT, so it runs once per instance.
		state.check(State.Value.INIT);
		final DeviceAuthenticationInitRequest request = new DeviceAuthenticationInitRequest();
		request.setPersonId(personId);
		request.setKeyId(cryptoManager.getKeyId());

		SafeRandom.getCurrent().nextBytes(clientRandom);
		request.setClientRandom(clientRandom);

		SafeRandom.getCurrent().nextBytes(masterSecret);

		byte[] encryptedMasterSecret = cryptoManager.encryptAsym(masterSecret);
		request.setEncryptedMasterSecret(encryptedMasterSecret);

		// The timestamp is in milliseconds. Its 8 big-endian bytes, clientRandom, UTF-8 personId,
		// keyId and the encrypted master secret are written in that order and signed. The server
		// must rebuild them identically.
		request.setTimestamp(System.currentTimeMillis());

		// compute signature
		Utils.write(Longs.toByteArray(request.getTimestamp()), baos);
		Utils.write(request.getClientRandom(), baos);
		Utils.write(request.getPersonId().getBytes(Charsets.UTF_8), baos);
		Utils.write(request.getKeyId(), baos);
		Utils.write(request.getEncryptedMasterSecret(), baos);

		byte[] signature = cryptoManager.sign(baos.toByteArray());
		request.setSignature(signature);
		// The signature stays in the transcript, so the server's signature checked in process
		// covers it too.
		Utils.write(signature, baos);

		state.setCurrent(State.Value.PROCESS);
		return request;
	}

	/**
	 * Second step of the DeviceAuthentication procedure. It verifies the server response signature, generates
	 * session keys, encrypts the DeviceStaticID and DeviceToken, calculates MAC and creates an
	 * authentication request.
	 *
	 * @return The message to be sent to the server.
	 *
	 * @exception DeviceAuthenticatorException if response is null or contains invalid content
	 *
	 * @see DeviceAuthenticationRequest
	 */
	public DeviceAuthenticationRequest process(final DeviceAuthenticationInitResponse response)
			throws DeviceAuthenticatorException {
		state.check(State.Value.PROCESS);
		// Every field is validated before any of them is used.
		check(response);

		final byte[] serverRandom = response.getServerRandom();
		// The server signs the whole transcript so far plus serverRandom. Session keys are derived
		// only after that signature verifies.
		Utils.write(serverRandom, baos);
		final byte[] signature = response.getSignature();
		if (!cryptoManager.verify(baos.toByteArray(), signature)) {
			throw new DeviceAuthenticatorException("Invalid response signature");
		}

		cryptoManager.generateKeys(masterSecret, clientRandom, serverRandom);
		byte[] encryptedDeviceStaticId = cryptoManager.encryptAndMac(deviceStaticId);

		byte[] deviceToken = storageManager.getDeviceToken();
		byte[] encryptedDeviceToken = cryptoManager.encryptAndMac(deviceToken);

		DeviceAuthenticationRequest request = new DeviceAuthenticationRequest();
		request.setEncryptedDeviceStaticId(encryptedDeviceStaticId);
		request.setEncryptedDeviceToken(encryptedDeviceToken);
		request.setConversationId(response.getConversationId());

		// Moving to VALID means process cannot be called again on this instance.
		state.setCurrent(State.Value.VALID);
		return request;
	}

	/**
	 * Any failure here, including a NullPointerException from a null response, is passed to
	 * Utils.handleException. serverRandom and conversationId need a minimum length, while the
	 * signature needs an exact one.
	 */
	private static void check(final DeviceAuthenticationInitResponse response) throws DeviceAuthenticatorException {
		try {
			Preconditions.checkNotNull(response.getServerRandom(), "serverRandom");
			Preconditions.checkArgument(response.getServerRandom().length >= Configuration.SERVERRANDOM_LENGTH,
					"serverRandom length too small");

			Preconditions.checkNotNull(response.getSignature(), "signature");
			Preconditions.checkArgument(response.getSignature().length == Configuration.RSA_SIGNATURE_LEN,
					"signature length invalid");

			Preconditions.checkNotNull(response.getConversationId(), "conversationId");
			Preconditions.checkArgument(response.getConversationId().length() >= Configuration.CONVERSATIONID_LENGTH,
					"conversationId length too small");
		} catch (Exception ex) {
			Utils.handleException("Invalid response", ex);
		}
	}
}
