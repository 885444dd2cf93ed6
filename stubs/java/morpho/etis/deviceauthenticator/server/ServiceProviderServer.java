/*
 * Stand-in for the service provider's server, which can't be had here. It does the server's side of
 * device registration, device authentication and the secure session for real, on what the client
 * sends and checks. Its certificate, issued by the root CA bundled in the library's assets, and its
 * private key are the resources beside it.
 */
package morpho.etis.deviceauthenticator.server;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationInitRequest;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationInitResponse;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationRequest;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationKeygenRequest;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationKeygenResponse;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationRequest;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationResponse;

import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.generators.HKDFBytesGenerator;
import org.spongycastle.crypto.params.HKDFParameters;

public final class ServiceProviderServer {

    private static final String DEVICE_TOKEN_LABEL = "deviceAuthenticator.deviceToken";

    private final byte[] certificate;
    private final PrivateKey privateKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Conversation> conversations = new HashMap<>();

    public ServiceProviderServer() throws GeneralSecurityException, IOException {
        certificate = resource("server.cer");
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(resource("server.pk8")));
    }

    public DeviceRegistrationKeygenResponse keygen(DeviceRegistrationKeygenRequest request)
            throws GeneralSecurityException {
        final Conversation c = newConversation(request.getPersonId(), request.getClientRandom());
        c.devicePublicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(request.getDevicePublicKey()));
        c.write(request.getClientRandom(), request.getPersonId().getBytes(Charsets.UTF_8),
                request.getDevicePublicKey(), c.serverRandom, certificate);
        final DeviceRegistrationKeygenResponse response = new DeviceRegistrationKeygenResponse();
        response.setServerRandom(c.serverRandom);
        response.setServerCertificate(certificate);
        response.setSignature(sign(c.transcript.toByteArray()));
        response.setConversationId(c.id);
        c.write(response.getSignature());
        return response;
    }

    public DeviceRegistrationResponse register(DeviceRegistrationRequest request) throws GeneralSecurityException {
        final Conversation c = conversation(request.getConversationId());
        c.write(request.getEncryptedMasterSecret(), request.getEncryptedDeviceStaticId(),
                request.getEncryptedDeviceEnvironmentData());
        verify(c.devicePublicKey, c.transcript.toByteArray(), request.getSignature());
        c.deriveKeys(decryptMasterSecret(request.getEncryptedMasterSecret()));
        final Device device = new Device();
        device.publicKey = c.devicePublicKey;
        device.staticId = c.open(request.getEncryptedDeviceStaticId(), null);
        final byte[] environmentData = c.open(request.getEncryptedDeviceEnvironmentData(), null);
        device.deviceToken = randomBytes(32);
        devices.put(c.personId, device);
        final DeviceRegistrationResponse response = new DeviceRegistrationResponse();
        response.setEncryptedDeviceToken(c.seal(device.deviceToken, null));
        response.setDeviceEnvironmentDataSignature(sign(environmentData));
        return response;
    }

    public DeviceAuthenticationInitResponse initAuthentication(DeviceAuthenticationInitRequest request)
            throws GeneralSecurityException {
        final Device device = devices.get(request.getPersonId());
        if (device == null) {
            throw new GeneralSecurityException("Unknown person");
        }
        if (!Arrays.equals(request.getKeyId(), Hashing.sha1().hashBytes(certificate).asBytes())) {
            throw new GeneralSecurityException("Unknown key id");
        }
        final Conversation c = newConversation(request.getPersonId(), request.getClientRandom());
        c.write(Longs.toByteArray(request.getTimestamp()), request.getClientRandom(),
                request.getPersonId().getBytes(Charsets.UTF_8), request.getKeyId(),
                request.getEncryptedMasterSecret());
        verify(device.publicKey, c.transcript.toByteArray(), request.getSignature());
        c.write(request.getSignature(), c.serverRandom);
        c.deriveKeys(decryptMasterSecret(request.getEncryptedMasterSecret()));
        final DeviceAuthenticationInitResponse response = new DeviceAuthenticationInitResponse();
        response.setServerRandom(c.serverRandom);
        response.setSignature(sign(c.transcript.toByteArray()));
        response.setConversationId(c.id);
        return response;
    }

    public void authenticate(DeviceAuthenticationRequest request) throws GeneralSecurityException {
        final Conversation c = conversation(request.getConversationId());
        final Device device = devices.get(c.personId);
        if (!Arrays.equals(c.open(request.getEncryptedDeviceStaticId(), null), device.staticId)
                || !Arrays.equals(c.open(request.getEncryptedDeviceToken(), null), device.deviceToken)) {
            throw new GeneralSecurityException("Unknown device");
        }
    }

    /** Opens what the device encrypted in the session */
    public byte[] decrypt(String conversationId, byte[] input, String label) throws GeneralSecurityException {
        return conversation(conversationId).open(input, label);
    }

    /** Seals data for the device in the session */
    public byte[] encrypt(String conversationId, byte[] input, String label) throws GeneralSecurityException {
        return conversation(conversationId).seal(input, label);
    }

    public byte[] sign(String conversationId, List<byte[]> input, String label) throws GeneralSecurityException {
        return conversation(conversationId).mac(false, label, input.toArray(new byte[0][]));
    }

    public void verify(String conversationId, List<byte[]> input, String label, byte[] mac)
            throws GeneralSecurityException {
        conversation(conversationId).checkMac(label, mac, input.toArray(new byte[0][]));
    }

    /** Issues a new device token, expected from the next authentication on */
    public byte[] updateDeviceToken(String conversationId) throws GeneralSecurityException {
        final Conversation c = conversation(conversationId);
        final byte[] deviceToken = randomBytes(32);
        devices.get(c.personId).deviceToken = deviceToken;
        return c.seal(deviceToken, DEVICE_TOKEN_LABEL);
    }

    private Conversation newConversation(String personId, byte[] clientRandom) {
        final Conversation c = new Conversation(BaseEncoding.base16().lowerCase().encode(randomBytes(32)),
                personId, clientRandom, randomBytes(32));
        conversations.put(c.id, c);
        return c;
    }

    private Conversation conversation(String id) throws GeneralSecurityException {
        final Conversation c = conversations.get(id);
        if (c == null) {
            throw new GeneralSecurityException("Unknown conversation");
        }
        return c;
    }

    private byte[] decryptMasterSecret(byte[] encryptedMasterSecret) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(encryptedMasterSecret);
    }

    private byte[] sign(byte[] input) throws GeneralSecurityException {
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(input);
        return signature.sign();
    }

    private static void verify(PublicKey key, byte[] input, byte[] signatureBytes) throws GeneralSecurityException {
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(input);
        if (!signature.verify(signatureBytes)) {
            throw new SignatureException("Invalid device signature");
        }
    }

    private byte[] randomBytes(int length) {
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ServiceProviderServer.class.getResourceAsStream(name)) {
            return ByteStreams.toByteArray(in);
        }
    }

    private static final class Device {
        PublicKey publicKey;
        byte[] staticId;
        byte[] deviceToken;
    }

    private final class Conversation {
        final String id;
        final String personId;
        final byte[] clientRandom;
        final byte[] serverRandom;
        final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
        PublicKey devicePublicKey;
        SecretKeySpec encryptionKey;
        SecretKeySpec clientMacKey;
        SecretKeySpec serverMacKey;

        Conversation(String id, String personId, byte[] clientRandom, byte[] serverRandom) {
            this.id = id;
            this.personId = personId;
            this.clientRandom = clientRandom;
            this.serverRandom = serverRandom;
        }

        void write(byte[]... parts) {
            for (byte[] part : parts) {
                transcript.write(part, 0, part.length);
            }
        }

        void deriveKeys(byte[] masterSecret) {
            final HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
            hkdf.init(new HKDFParameters(masterSecret, Bytes.concat(clientRandom, serverRandom),
                    "session keys".getBytes(Charsets.UTF_8)));
            final byte[] okm = new byte[16 + 32 + 32];
            hkdf.generateBytes(okm, 0, okm.length);
            encryptionKey = new SecretKeySpec(okm, 0, 16, "AES");
            clientMacKey = new SecretKeySpec(okm, 16, 32, "HmacSHA256");
            serverMacKey = new SecretKeySpec(okm, 48, 32, "HmacSHA256");
        }

        /** iv || AES/CBC ciphertext || server MAC over iv || ciphertext (|| label) */
        byte[] seal(byte[] data, String label) throws GeneralSecurityException {
            final byte[] iv = randomBytes(16);
            final byte[] encrypted = cbc(Cipher.ENCRYPT_MODE, iv, data);
            return Bytes.concat(iv, encrypted, mac(false, label, iv, encrypted));
        }

        byte[] open(byte[] input, String label) throws GeneralSecurityException {
            final byte[] iv = Arrays.copyOf(input, 16);
            final byte[] encrypted = Arrays.copyOfRange(input, 16, input.length - 32);
            checkMac(label, Arrays.copyOfRange(input, input.length - 32, input.length), iv, encrypted);
            return cbc(Cipher.DECRYPT_MODE, iv, encrypted);
        }

        void checkMac(String label, byte[] mac, byte[]... parts) throws GeneralSecurityException {
            if (!MessageDigest.isEqual(mac(true, label, parts), mac)) {
                throw new SignatureException("MAC verification failed");
            }
        }

        byte[] mac(boolean client, String label, byte[]... parts) throws GeneralSecurityException {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(client ? clientMacKey : serverMacKey);
            for (byte[] part : parts) {
                mac.update(part);
            }
            if (!Strings.isNullOrEmpty(label)) {
                mac.update(label.getBytes(Charsets.UTF_8));
            }
            return mac.doFinal();
        }

        private byte[] cbc(int mode, byte[] iv, byte[] input) throws GeneralSecurityException {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, encryptionKey, new IvParameterSpec(iv));
            return cipher.doFinal(input);
        }
    }
}
