/*
 * Base for the auto-sync settings: subclasses supply each value as an Integer flag or code, and
 * dump logs them all at debug level through Timber. Callers compare flags with equals against
 * MODE_ON and TRUE, which are both 1.
 */
package pl.sellero.sfa.system.synch;

import timber.log.Timber;

public abstract class AutoSynchConfig {

    public static final Integer MODE_ON = 1;
    public static final Integer TRUE = 1;

    public void dump() {
        Timber.d("CONFIG DUMP:\nMode: %s\nDirection: %s\nConfirmation: %s\nShowScreen: %s\nUpdate: %s\nExternalSynch: %s\nInterval: %s",
                synchMode(),
                synchDirectionType(),
                confirmationRequired(),
                showSynchScreenOnFinish(),
                updateAfterSynch(),
                callExternalSynch(),
                synchInterval());
    }

    public abstract Integer synchMode();

    public abstract Integer synchDirectionType();

    /**
     * Turns the configured direction code into the value sent as the synch_type extra: 1 gives 0,
     * 2 gives 2, 3 gives 1, and any other code gives 0; a null argument throws when the switch
     * unboxes it.
     */
    public Integer mapSyncDirection( Integer directionType ) {
        switch( directionType ) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 1;
        }
        return 0;
    }
    public abstract Integer confirmationRequired();

    public abstract Integer showSynchScreenOnFinish();

    public abstract Integer updateAfterSynch();

    public abstract Integer callExternalSynch();

    public abstract Integer synchInterval();


}
