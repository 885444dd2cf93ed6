/*
 * Shared setup for the device authentication client. The constructor resets the device environment
 * and derives a user id from personId. That id keys the crypto and storage managers, and a session
 * is built over both and the shared state. It then collects the device static id and the
 * environment data. Subclasses drive the protocol through the random buffers, the byte stream and
 * the state held here.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateEncodingException;

import morpho.etis.android.sdk.deviceauthenticator.client.external.DataCollector;
import morpho.etis.android.sdk.deviceauthenticator.client.utils.Configuration;
import morpho.etis.android.sdk.deviceenvironment.DeviceEnvironment;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.interfaces.client.DeviceAuthenticator;

abstract class BaseDeviceAuthenticator implements DeviceAuthenticator {
	final String personId;
	final StorageManager storageManager;
	final CryptoManager cryptoManager;
	final Context ctx;
	/**
	 * Allocated once with lengths from Configuration; subclasses fill clientRandom and
	 * masterSecret in place rather than replacing them.
	 */
	final byte[] clientRandom = new byte[Configuration.CLIENTRANDOM_LENGTH];
	final byte[] masterSecret = new byte[Configuration.MASTERSECRET_LENGTH];
	final byte[] deviceStaticId;
	final byte[] deviceEnvironmentData;
	/**
	 * Collects the handshake bytes across protocol steps, so a later signature check can cover the
	 * earlier messages as well.
	 */
	final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
	final State state = new State();
	private final SessionImpl session;

	BaseDeviceAuthenticator(final Context context, final String personId) throws DeviceAuthenticatorException {
		Preconditions.checkNotNull(context, "Context must not be null");
		Preconditions.checkNotNull(personId, "personId must not be null");
		this.ctx = context.getApplicationContext();
		this.personId = personId;
		DeviceEnvironment.reset(ctx);
		// Lowercase hex SHA-1 of personId, always 40 characters, so stored keys and data are kept
		// apart per person without using the raw id.
		final String userId = Hashing.sha1().hashString(personId, Charsets.UTF_8).toString();
		this.cryptoManager = new CryptoManager(ctx, userId);
		this.storageManager = new StorageManager(ctx, userId, cryptoManager);
		this.session = new SessionImpl(cryptoManager, storageManager, state);
		final DataCollector collector = new DataCollector(ctx);
		this.deviceStaticId = collector.retrieveDeviceStaticId();
		this.deviceEnvironmentData = collector.retrieveDeviceEnvironmentData();
	}

	public SessionImpl getSession() {
		// state.checkValid guards access, so the session is handed out only once the state check
		// passes.
		state.checkValid();
		return session;
	}

	final void initDeviceEnvironment(final byte[] deviceEnvironmentDataSignature) throws DeviceAuthenticatorException {
		try {
			// Requires the server certificate to be available from cryptoManager already; its DER
			// encoding and the given signature feed the environment init.
			new DeviceEnvironment(ctx).init(cryptoManager.retrieveServerCertificate().getEncoded(),
					deviceEnvironmentDataSignature);
		} catch (CertificateEncodingException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}
}
