/*
 * Supplies the visit-triggered auto-sync settings, each read from the system registry under a
 * synch_auto_visit_ key with 0 passed as the default. Nothing is cached, so every call reads the
 * registry again and sees its current values, including each call made by dump and by the
 * condition checks.
 */
package pl.sellero.sfa.system.synch;

import pl.sellero.sfa.data.SysRegistryUtils;

public class VisitSyncConfig extends AutoSynchConfig {

    public static final String SYNCH_INTERVAL = "synch_auto_visit_period";
    public static final String MODE = "synch_auto_visit_mode";
    public static final String DIRECTION_TYPE = "synch_auto_visit_direction";
    public static final String CONFIRMATION_REQUIRED = "synch_auto_visit_confirm";
    public static final String SHOW_SYNCH_SCREEN_ON_FINISH = "synch_auto_visit_finish";
    public static final String UPDATE_AFTER_SYNCH = "synch_auto_visit_update";
    public static final String CALL_EXTERNAL_SYNCH = "synch_auto_visit_external";



    @Override
    public Integer synchMode() {
        // Only 1 (AutoSynchConfig.MODE_ON) switches visit sync on; the 0 default leaves it off.
        return SysRegistryUtils.getInstance().getRegistryValue( MODE, 0 );
    }

    @Override
    public Integer synchDirectionType() {
        return SysRegistryUtils.getInstance().getRegistryValue( DIRECTION_TYPE, 0 );
    }

    @Override
    public Integer confirmationRequired() {
        return SysRegistryUtils.getInstance().getRegistryValue( CONFIRMATION_REQUIRED, 0 );
    }

    @Override
    public Integer showSynchScreenOnFinish() {
        return SysRegistryUtils.getInstance().getRegistryValue( SHOW_SYNCH_SCREEN_ON_FINISH, 0 );
    }

    @Override
    public Integer updateAfterSynch() {
        return SysRegistryUtils.getInstance().getRegistryValue( UPDATE_AFTER_SYNCH, 0 );
    }

    @Override
    public Integer callExternalSynch() {
        return SysRegistryUtils.getInstance().getRegistryValue( CALL_EXTERNAL_SYNCH, 0 );
    }

    @Override
    public Integer synchInterval() {
        // The number of counted visits VisitSynchConditions waits for before a sync is due; e.g. 5
        // means the fifth counted visit triggers it.
        return SysRegistryUtils.getInstance().getRegistryValue( SYNCH_INTERVAL, 0 );
    }
}
