/*
 * Holds the trigger logic for automatic synchronisation: subclasses decide from an AutoSynchConfig
 * whether a sync is due (fulfilled) and clear their own state afterwards (reset). The nested
 * counters track visits, and the distinct variant counts a client id only the first time it is
 * seen.
 */
package pl.sellero.sfa.system.synch;

import java.util.Set;

public abstract class AutoSynchConditions {

    protected AutoSynchConfig config;

    public AutoSynchConditions( AutoSynchConfig config ) {
        this.config = config;
    }

    public abstract Boolean fulfilled();
    public abstract void reset();

    public static class VisitCounter {

        private Integer visitsToday = 0;

        public void increaseVisitCounter() {
            visitsToday++;
        }

        /**
         * Returns the count as it was before zeroing it, e.g. 3 recorded visits returns 3 and
         * leaves 0.
         */
        public Integer resetCounter() {
            int temp = visitsToday;
            visitsToday = 0;

            return temp;
        }

        public Integer get() {

            return visitsToday;
        }
    }

    public static class DistinctVisitCounter extends VisitCounter {

        private Set<Integer> clientIds;

        public DistinctVisitCounter(Set<Integer> clientIds) {

            this.clientIds = clientIds;
        }

        /**
         * Adds to the caller's set in place; resetCounter zeroes the count but keeps the ids, so a
         * client already seen is still skipped.
         */
        public void increaseVisitCounter( Integer clientId ) {

            if ( isDistinctVisit( clientId ) ) {
                super.increaseVisitCounter();

                clientIds.add( clientId );
            }

        }

        private Boolean isDistinctVisit( Integer clientId ) {
            return !clientIds.contains( clientId );
        }

    }

}
