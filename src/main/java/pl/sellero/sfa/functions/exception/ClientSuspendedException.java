/*
 * Dependency exception carrying a hasWealth flag that is set at construction and can be changed
 * afterwards through setHasWealth; it has no message to show.
 */
package pl.sellero.sfa.functions.exception;

public class ClientSuspendedException extends DependancyException {
    private boolean hasWealth = false;

    public ClientSuspendedException(boolean hasWealth) {
        this.hasWealth = hasWealth;
    }

    public boolean hasWealth() {
        return hasWealth;
    }

    public void setHasWealth(boolean hasWealth) {
        this.hasWealth = hasWealth;
    }
}
