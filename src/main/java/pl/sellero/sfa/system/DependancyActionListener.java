/*
 * Single-method callback that tells the receiver to continue an action.
 */
package pl.sellero.sfa.system;

public interface DependancyActionListener {

    void continueAction();
}
