/*
 * Mutable holder for the first device authentication message, which
 * DeviceAuthentication.initialize returns; it only stores values and checks none of them.
 */
package morpho.etis.deviceauthenticator.messages;

public class DeviceAuthenticationInitRequest {

    private String personId;
    private byte[] keyId;
    private byte[] clientRandom;
    private byte[] encryptedMasterSecret;
    /**
     * timestamp is a primitive long, so an unset value reads as 0 rather than null, unlike every
     * other field here.
     */
    private long timestamp;
    private byte[] signature;

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * Byte-array getters return the stored reference itself, not a copy, so a caller that edits
     * the array changes this message.
     */
    public byte[] getKeyId() {
        return keyId;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public byte[] getClientRandom() {
        return clientRandom;
    }

    public void setClientRandom(byte[] clientRandom) {
        this.clientRandom = clientRandom;
    }

    public byte[] getEncryptedMasterSecret() {
        return encryptedMasterSecret;
    }

    public void setEncryptedMasterSecret(byte[] encryptedMasterSecret) {
        this.encryptedMasterSecret = encryptedMasterSecret;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
