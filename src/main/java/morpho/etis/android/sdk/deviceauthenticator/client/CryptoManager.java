/*
 * Owns every cipher, signature and MAC engine the client uses, plus the keys behind them. The
 * constructor only creates the engines. init(false) keys the RSA engines from stored keys, while
 * registration keys them through generateDeviceKeys and checkAndStoreServerCertificate.
 * generateKeys derives the session AES and HMAC keys, which encryptAndMac, verifyMacAndDecrypt,
 * macSign and verifyMac need. wrap or unwrap sets the AES-GCM key behind dataEncrypt and
 * dataDecrypt. Engines are shared fields, so calls on one instance must not overlap.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import morpho.etis.android.sdk.deviceauthenticator.client.keymanagement.BaseKeyManager;
import morpho.etis.android.sdk.deviceauthenticator.client.keymanagement.KeyManagerFactory;
import morpho.etis.android.sdk.deviceauthenticator.client.utils.Configuration;
import morpho.etis.android.sdk.securerandom.SafeRandom;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.generators.HKDFBytesGenerator;
import org.spongycastle.crypto.params.HKDFParameters;

final class CryptoManager {
	static final Logger logger = LoggerFactory.getLogger(CryptoManager.class);
	private final BaseKeyManager keyManager;
	/**
	 * Engines come in pairs split by direction, so encrypting never disturbs the state of a
	 * decrypt engine and signing never disturbs verifying.
	 */
	private final Cipher cipherEncryptAsym;
	private final Signature signatureSign;
	private final Signature signatureVerify;
	private final Cipher cipherEncryptSym;
	private final Cipher cipherDecryptSym;
	/**
	 * clientHmac tags outgoing data and serverHmac checks incoming data; each gets its own key
	 * from generateKeys.
	 */
	private final Mac clientHmac;
	private final Mac serverHmac;
	/**
	 * Null until generateKeys runs; the CBC helpers fail with InvalidKeyException before then.
	 */
	private SecretKey kenc;
	private final Cipher cipherWrap;
	private final Cipher cipherUnwrap;
	private final Cipher cipherDataEncrypt;
	private final Cipher cipherDataDecrypt;
	/**
	 * Null until wrap or unwrap sets it; dataEncrypt and dataDecrypt depend on it.
	 */
	private SecretKey kencdata;

	CryptoManager(final Context ctx, final String userId) throws DeviceAuthenticatorException {
		keyManager = KeyManagerFactory.getInstance(ctx, userId);
		try {
			cipherEncryptAsym = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
			signatureSign = Signature.getInstance("SHA256withRSA");
			signatureVerify = Signature.getInstance("SHA256withRSA");
			cipherEncryptSym = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipherDecryptSym = Cipher.getInstance("AES/CBC/PKCS5Padding");
			clientHmac = Mac.getInstance("HmacSHA256");
			serverHmac = Mac.getInstance("HmacSHA256");
			cipherWrap = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipherUnwrap = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipherDataEncrypt = Cipher.getInstance("AES/GCM/NoPadding");
			cipherDataDecrypt = Cipher.getInstance("AES/GCM/NoPadding");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	/**
	 * For registration only the key manager is prepared; the RSA engines stay unkeyed until
	 * generateDeviceKeys and checkAndStoreServerCertificate run.
	 */
	public void init(boolean forRegistration) throws DeviceAuthenticatorException {
		try {
			keyManager.init(forRegistration);
			if (!forRegistration) {
				initCryptoAsym();
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	private void initCryptoAsym() throws DeviceAuthenticatorException {
		try {
			PublicKey pubKey = keyManager.retrieveServerPublicKey();
			PrivateKey privKey = keyManager.retrieveDevicePrivateKey();
			// The server public key drives encryption and verification, and the device private key
			// drives signing.
			cipherEncryptAsym.init(Cipher.ENCRYPT_MODE, pubKey);
			signatureVerify.initVerify(pubKey);
			signatureSign.initSign(privKey);
			cipherWrap.init(Cipher.WRAP_MODE, pubKey);
			cipherUnwrap.init(Cipher.UNWRAP_MODE, privKey);
		} catch (InvalidKeyException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	byte[] verifyMacAndDecrypt(final byte[] input) throws DeviceAuthenticatorException {
		return verifyMacAndDecrypt(input, null);
	}

	byte[] verifyMacAndDecrypt(final byte[] input, final String label) throws DeviceAuthenticatorException {
		// Expected layout is IV, then ciphertext, then a trailing MAC of MAC_LENGTH bytes. An
		// input shorter than MAC_LENGTH makes startMacIndex negative, and copyOfRange throws.
		final int startMacIndex = input.length - Configuration.MAC_LENGTH;
		final byte[] mac = Arrays.copyOfRange(input, startMacIndex, input.length);
		// The MAC covers the IV and ciphertext, plus the UTF-8 label when it is non-empty, the
		// same layout encryptAndMac produces.
		serverHmac.update(input, 0, startMacIndex);
		if (!Strings.isNullOrEmpty(label)) {
			serverHmac.update(label.getBytes(Charsets.UTF_8));
		}
		final byte[] macCalculated = serverHmac.doFinal();
		// Constant-time comparison; doFinal has already reset the Mac for the next message, and
		// decryption runs only after the tags match.
		if (!org.spongycastle.util.Arrays.constantTimeAreEqual(macCalculated, mac)) {
			throw new DeviceAuthenticatorException("MAC verification failed");
		}
		// The IV is the first IVRANDOM_LENGTH bytes, and the ciphertext is everything between it
		// and the MAC.
		final byte[] iv = Arrays.copyOf(input, Configuration.IVRANDOM_LENGTH);
		final byte[] encrypted = Arrays.copyOfRange(input, Configuration.IVRANDOM_LENGTH, startMacIndex);
		try {
			return symmetricDecrypt(iv, encrypted);
		} catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException
				| InvalidAlgorithmParameterException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	/**
	 * Here the label is mandatory: a null label throws at getBytes. The arrays are fed in list
	 * order before the label, so the sender must use the same order.
	 */
	public void verifyMac(final List<byte[]> input, final String label,
			final byte[] mac) throws DeviceAuthenticatorException {
		for (byte[] array : input) {
			serverHmac.update(array);
		}
		serverHmac.update(label.getBytes(Charsets.UTF_8));
		final byte[] macCalculated = serverHmac.doFinal();
		if (!org.spongycastle.util.Arrays.constantTimeAreEqual(macCalculated, mac)) {
			throw new DeviceAuthenticatorException("MAC verification failed");
		}
	}

	byte[] encryptAndMac(byte[] input) throws DeviceAuthenticatorException {
		return encryptAndMac(input, null);
	}

	/**
	 * Output is IV, then AES-CBC ciphertext, then the HMAC-SHA256 tag. For example, a 20-byte
	 * input pads to 32 ciphertext bytes, so the result is the IV, 32 bytes and a 32-byte tag.
	 */
	byte[] encryptAndMac(byte[] input, final String label) throws DeviceAuthenticatorException {
		final byte[] iv = new byte[Configuration.IVRANDOM_LENGTH];
		// A fresh random IV is drawn on each call, so the same input encrypts differently every
		// time.
		SafeRandom.getCurrent().nextBytes(iv);
		byte[] encrypted = null;
		try {
			encrypted = symmetricEncrypt(iv, input);
		} catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException
				| InvalidAlgorithmParameterException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
		clientHmac.update(iv);
		clientHmac.update(encrypted);
		if (!Strings.isNullOrEmpty(label)) {
			clientHmac.update(label.getBytes(Charsets.UTF_8));
		}
		final byte[] mac = clientHmac.doFinal();
		return Bytes.concat(iv, encrypted, mac);
	}

	/**
	 * Counterpart of verifyMac under the client key: arrays in order, then the label, giving a
	 * 32-byte tag.
	 */
	public byte[] macSign(List<byte[]> input, String label) {
		for (byte[] array : input) {
			clientHmac.update(array);
		}
		clientHmac.update(label.getBytes(Charsets.UTF_8));
		return clientHmac.doFinal();
	}

	byte[] encryptAsym(final byte[] input) throws DeviceAuthenticatorException {
		try {
			return cipherEncryptAsym.doFinal(input);
		} catch (IllegalBlockSizeException | BadPaddingException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	/**
	 * sign() resets the engine to its signing state, so successive calls do not mix inputs.
	 */
	byte[] sign(byte[] input) throws DeviceAuthenticatorException {
		try {
			signatureSign.update(input);
			return signatureSign.sign();
		} catch (SignatureException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	/**
	 * Returns false on a mismatched signature and throws only when the signature cannot be
	 * processed; the engine resets either way.
	 */
	boolean verify(byte[] input, byte[] signature) throws DeviceAuthenticatorException {
		try {
			signatureVerify.update(input);
			return signatureVerify.verify(signature);
		} catch (SignatureException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	void generateKeys(byte[] masterSecret, byte[] clientRandom, byte[] serverRandom) throws DeviceAuthenticatorException {

		// HKDF over SHA-512 uses masterSecret as input key material, clientRandom followed by
		// serverRandom as salt, and "session keys" as info. Both sides must use this exact order
		// to get the same keys.
		final HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
		final HKDFParameters params = new HKDFParameters(masterSecret,
				Bytes.concat(clientRandom, serverRandom), "session keys".getBytes(Charsets.UTF_8));
		hkdf.init(params);
		// 80 bytes are split as follows: bytes 0–16 give the AES-128 encryption key, 16–48 the
		// client HMAC key and 48–80 the server HMAC key.
		final byte[] okm = new byte[16 + 32 + 32];
		hkdf.generateBytes(okm, 0, okm.length);
		kenc = new SecretKeySpec(Arrays.copyOfRange(okm, 0, 16), "AES");
		final SecretKey clientKmac = new SecretKeySpec(Arrays.copyOfRange(okm, 16, 48), "HmacSHA256");
		final SecretKey serverKmac = new SecretKeySpec(Arrays.copyOfRange(okm, 48, okm.length), "HmacSHA256");
		try {
			// Keying the Macs replaces any earlier session key and drops partial updates.
			clientHmac.init(clientKmac);
			serverHmac.init(serverKmac);
		} catch (InvalidKeyException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	private byte[] symmetricEncrypt(byte[] iv, byte[] input)
			throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		// The cipher is re-initialised per message with the caller's IV, so one engine serves
		// every encryption.
		cipherEncryptSym.init(Cipher.ENCRYPT_MODE, kenc, new IvParameterSpec(iv));
		return cipherEncryptSym.doFinal(input);
	}

	private byte[] symmetricDecrypt(byte[] iv, byte[] input)
			throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		cipherDecryptSym.init(Cipher.DECRYPT_MODE, kenc, new IvParameterSpec(iv));
		return cipherDecryptSym.doFinal(input);
	}

	PublicKey retrieveDevicePublicKey() throws DeviceAuthenticatorException {
		return keyManager.retrieveDevicePublicKey();
	}

	Certificate retrieveServerCertificate() throws DeviceAuthenticatorException {
		return keyManager.retrieveServerCertificate();
	}

	/**
	 * The new device pair keys signing and the wrap and unwrap engines. The encrypt and verify
	 * engines are keyed separately once the server certificate is stored.
	 */
	void generateDeviceKeys() throws DeviceAuthenticatorException {
		keyManager.generateDeviceKeys();
		try {
			PrivateKey privKey = keyManager.retrieveDevicePrivateKey();
			PublicKey pubKey = keyManager.retrieveDevicePublicKey();
			signatureSign.initSign(privKey);
			cipherWrap.init(Cipher.WRAP_MODE, pubKey);
			cipherUnwrap.init(Cipher.UNWRAP_MODE, privKey);
		} catch (InvalidKeyException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	void checkAndStoreServerCertificate(byte[] certBytes) throws DeviceAuthenticatorException {
		// The key manager must accept and store the certificate first; only then are encryption
		// and verification keyed with its public key.
		keyManager.checkAndStoreServerCertificate(certBytes);

		try {
			PublicKey pubKey = keyManager.retrieveServerPublicKey();
			cipherEncryptAsym.init(Cipher.ENCRYPT_MODE, pubKey);
			signatureVerify.initVerify(pubKey);
		} catch (InvalidKeyException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	/**
	 * The key id is the 20-byte SHA-1 of the stored server certificate's DER encoding.
	 */
	public byte[] getKeyId() throws DeviceAuthenticatorException {
		try {
			return Hashing.sha1().hashBytes(keyManager.retrieveServerCertificate().getEncoded()).asBytes();
		} catch (CertificateEncodingException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	byte[] dataEncrypt(byte[] input) throws DeviceAuthenticatorException {
		try {
			// A fresh 12-byte nonce per call; the result is the nonce followed by the GCM
			// ciphertext with its tag appended.
			final byte[] ivValue = new byte[12];
			SafeRandom.getCurrent().nextBytes(ivValue);
			final IvParameterSpec iv = new IvParameterSpec(ivValue);
			cipherDataEncrypt.init(Cipher.ENCRYPT_MODE, kencdata, iv);
			return Bytes.concat(ivValue, cipherDataEncrypt.doFinal(input));
		} catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException
				| InvalidAlgorithmParameterException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	byte[] dataDecrypt(byte[] input) throws DeviceAuthenticatorException {
		final int ivLen = 12;
		// Rejects input of 12 bytes or fewer. For example, a 40-byte input yields a nonce from
		// bytes 0–11 and 28 bytes of ciphertext plus tag; doFinal throws if the tag fails.
		if (input.length <= ivLen) {
			throw new DeviceAuthenticatorException("corrupted data stored");
		}
		try {
			final IvParameterSpec iv = new IvParameterSpec(Arrays.copyOf(input, ivLen));
			cipherDataDecrypt.init(Cipher.DECRYPT_MODE, kencdata, iv);
			return cipherDataDecrypt.doFinal(input, ivLen, input.length - ivLen);
		} catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException
				| InvalidAlgorithmParameterException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	byte[] wrap() throws DeviceAuthenticatorException {
		// A new random key of AES_KEY_LENGTH bytes becomes kencdata and is returned wrapped by
		// cipherWrap.
		final byte[] key = createRandomKey();
		try {
			kencdata = new SecretKeySpec(key, "AES");
			return cipherWrap.wrap(kencdata);
		} catch (InvalidKeyException | IllegalBlockSizeException ex) {
			throw new DeviceAuthenticatorException(ex);
		}
	}

	void unwrap(byte[] wrappedKey) throws DeviceAuthenticatorException {
		// The random key is made up front. If unwrapping raises InvalidKeyException, that key
		// becomes kencdata, so the failure shows up later as a failed tag check in dataDecrypt.
		final byte[] key = createRandomKey();
		try {
			kencdata = (SecretKey) cipherUnwrap.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
		} catch (NoSuchAlgorithmException ex) {
			throw new DeviceAuthenticatorException(ex);
		} catch (InvalidKeyException ex) {
			kencdata = new SecretKeySpec(key, "AES");
		}
	}

	/**
	 * Returns AES_KEY_LENGTH fresh bytes from SafeRandom, used as raw AES key material.
	 */
	private static byte[] createRandomKey() {
		final byte[] key = new byte[Configuration.AES_KEY_LENGTH];
		SafeRandom.getCurrent().nextBytes(key);
		return key;
	}
}
