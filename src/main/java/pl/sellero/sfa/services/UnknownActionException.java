/*
 * Checked exception caught by the notification action receiver.
 */
package pl.sellero.sfa.services;

import androidx.annotation.Nullable;

public class UnknownActionException extends Throwable {

    public UnknownActionException(@Nullable String message) {
        super(message);
    }
}
