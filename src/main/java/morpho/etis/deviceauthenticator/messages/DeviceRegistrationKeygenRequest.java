/*
 * Mutable holder for the first registration message, which DeviceRegistration.initialize returns;
 * it stores a client random, a person id and a device public key without checking them.
 */
package morpho.etis.deviceauthenticator.messages;

public class DeviceRegistrationKeygenRequest {

    private byte[] clientRandom;
    private String personId;
    private byte[] devicePublicKey;

    public byte[] getClientRandom() {
        return clientRandom;
    }

    public void setClientRandom(byte[] clientRandom) {
        this.clientRandom = clientRandom;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * The public key is held as plain bytes, with no format fixed by this type.
     */
    public byte[] getDevicePublicKey() {
        return devicePublicKey;
    }

    public void setDevicePublicKey(byte[] devicePublicKey) {
        this.devicePublicKey = devicePublicKey;
    }
}
