/*
 * Treats working-day sync as due whenever its mode is MODE_ON; it keeps no state, so reset does
 * nothing.
 */
package pl.sellero.sfa.system.synch;

public class WorkingDaySynchConditions extends AutoSynchConditions {

    public WorkingDaySynchConditions( AutoSynchConfig config ) {
        super( config );
    }

    @Override
    public Boolean fulfilled() {

        return isSynchOn();
    }

    private Boolean isSynchOn() {
        return config.synchMode().equals( AutoSynchConfig.MODE_ON );
    }

    @Override
    public void reset() {

    }
}
