/*
 * Supplies the working-day auto-sync settings from the system registry under
 * synch_auto_working_day_ keys, with 0 passed as the default and a fresh read on every call. It
 * matches VisitSyncConfig except for the interval, which has no key here.
 */
package pl.sellero.sfa.system.synch;

import pl.sellero.sfa.data.SysRegistryUtils;

public class WorkingDaySyncConfig extends AutoSynchConfig {

    public static final String MODE = "synch_auto_working_day_mode";
    public static final String DIRECTION_TYPE = "synch_auto_working_day_direction";
    public static final String CONFIRMATION_REQUIRED = "synch_auto_working_day_confirm";
    public static final String SHOW_SYNCH_SCREEN_ON_FINISH = "synch_auto_working_day_finish";
    public static final String UPDATE_AFTER_SYNCH = "synch_auto_working_day_update";
    public static final String CALL_EXTERNAL_SYNCH = "synch_auto_working_day_external";



    @Override
    public Integer synchMode() {
        // MODE_ON (1) makes WorkingDaySynchConditions report a sync as due; the 0 default does
        // not.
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
        // A fixed value with no registry key; WorkingDaySynchConditions does not read it, and dump
        // logs it as -1.
        return -1;
    }
}
