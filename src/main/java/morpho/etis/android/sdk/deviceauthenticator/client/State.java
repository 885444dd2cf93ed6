/*
 * Tracks a device authenticator's lifecycle, starting at INIT; callers check for the expected
 * value before each step and set the next value afterwards.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import com.google.common.base.Preconditions;

public class State {

    private Value current = Value.INIT;

    public State() {
    }

    public Value getCurrent() {
        return current;
    }

    public void setCurrent(Value current) {
        this.current = current;
    }

    public void checkValid() {
        check(State.Value.VALID);
    }

    public void check(State.Value expected) {
        // Guava's checkState throws IllegalStateException with a message naming both the expected
        // and the actual value.
        Preconditions.checkState(expected.equals(this.current), "Invalid DeviceAuthenticator state, expected: " + expected + ", got: " + this.current);
    }

    public enum Value {

        INIT,
        PROCESS,
        FINISH,
        VALID,
        DESTROYED
    }
}
