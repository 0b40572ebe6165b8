/*
 * Decides when visit-based sync is due: the mode must equal MODE_ON and the visit counter must
 * have reached the configured interval. reset zeroes the counter.
 */
package pl.sellero.sfa.system.synch;

public class VisitSynchConditions extends AutoSynchConditions {

    private static VisitSynchConditions instance;

    private VisitCounter counter;

    /**
     * Only the first call's arguments are used; later calls return that same instance whatever
     * they pass.
     */
    public static VisitSynchConditions getInstance( AutoSynchConfig config, VisitCounter counter ) {
        if ( instance == null ) {
            instance = new VisitSynchConditions( config, counter );
        }

        return instance;
    }

    private VisitSynchConditions( AutoSynchConfig config, VisitCounter counter ) {
        super( config );

        this.counter = counter;
    }

    @Override
    public Boolean fulfilled() {

        return isSynchOn() && finishedDesiredVisits();
    }

    @Override
    public void reset() {

        counter.resetCounter();
    }

    private boolean finishedDesiredVisits() {

        // Uses >=, so with an interval of 5 the counts 5 and 6 are due and 4 is not.
        return counter.get() >=
                config.synchInterval();
    }

    private Boolean isSynchOn() {
        return config.synchMode().equals( AutoSynchConfig.MODE_ON );
    }

    public VisitCounter getCounter() {

        return counter;
    }
}
