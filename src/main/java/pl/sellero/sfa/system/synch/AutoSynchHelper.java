/*
 * Runs an automatic sync once a conditions object says it is due. The check methods log the config
 * and reset the conditions. They then either show a yes/no dialog whose listener starts the sync
 * on Yes, or start the sync at once. Every start builds the same SynchExchangeScreen intent from
 * the config; the close-app variant adds one flag, and the activity variant uses
 * startActivityForResult, which needs setActivity called first.
 */
package pl.sellero.sfa.system.synch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import pl.sellero.sfa.R;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;

public class AutoSynchHelper {

    public static final int SYNC_PERMISSION_DIALOG_ID = 0;
    public static final int LAUNCH_ACTIVITY_REQUEST = 101;
    private AutoSynchConfig config;
    private Context context;
    private DialogFactoryListener listener;
    private Activity activity;

    public AutoSynchHelper( Context context, AutoSynchConfig config ) {
        this.config = config;
        this.context = context;
        // The default listener only calls plain sync(), so a confirmed sync never takes the
        // close-app or activity path; setCustomListener replaces it for dialogs shown afterwards.
        this.listener = ( dialog, which ) -> {
            if ( which == DialogInterface.BUTTON_POSITIVE ) {
                sync();
            }
        };
    }

    public Boolean syncWithConditionsCheck( AutoSynchConditions conditions, boolean closeApp ) {
        config.dump();

        if ( conditions.fulfilled() ) {
            // Reset runs before the dialog, so a declined dialog still uses up the trigger; a
            // visit counter, for example, is already back to 0.
            conditions.reset();

            if ( isUserAcceptationRequired() ) {
                DialogFactory.getYesNoAlertDialog(
                        context,
                        context.getString( R.string.message_want_synch ),
                        SYNC_PERMISSION_DIALOG_ID,
                        listener ).show();
            } else {
                if (closeApp){
                    syncWithCloseAppMessage();
                } else {
                    sync();
                }
            }

        }

        // Read after reset(), so this reports the conditions as they stand after resetting, not
        // the value tested above.
        return conditions.fulfilled();
    }

    public Boolean syncWithConditionsCheckAndActivityToLunch( AutoSynchConditions conditions, String activityToLaunch ) {
        config.dump();

        if ( conditions.fulfilled() ) {
            conditions.reset();

            if ( isUserAcceptationRequired() ) {
                DialogFactory.getYesNoAlertDialog(
                        context,
                        context.getString( R.string.message_want_synch ),
                        SYNC_PERMISSION_DIALOG_ID,
                        listener ).show();
            } else {
                syncWithActivityToLunch( activityToLaunch );
            }

        }

        return conditions.fulfilled();
    }

    public Boolean isUserAcceptationRequired() {
        // Only a setting of exactly 1 asks the user; 0 or any other value syncs without asking.
        return config.confirmationRequired().equals( AutoSynchConfig.TRUE );
    }

    public void sync() {
        Intent intent = getSynchExchangeIntent();

        context.startActivity( intent );
    }

    public void syncWithCloseAppMessage() {
        Intent intent = getSynchExchangeIntent();
        intent.putExtra( "isSynchronizeEndDayOfWork", true );

        context.startActivity( intent );
    }

    public void syncWithActivityToLunch( String activityToLaunch ) {
        Intent intent = getSynchExchangeIntent();

        // activity is null until setActivity is called, and then this call throws; the result
        // comes back to that activity with request code 101.
        activity
                .startActivityForResult( intent, LAUNCH_ACTIVITY_REQUEST );
    }

    private Intent getSynchExchangeIntent() {
        Intent intent = new Intent( context, SynchExchangeScreen.class );

        // The direction is mapped, e.g. a configured 3 goes out as 1; the next extras are fixed
        // false, and the remaining ones pass the raw config integers.
        intent.putExtra( "synch_type", config.mapSyncDirection( config.synchDirectionType() ) );
        intent.putExtra( "is_first_synch", false );
        intent.putExtra( "is_synch_after_login", false );

        intent.putExtra(
                "synch_exchange_screen_is_scheduled_sync",
                false );
        intent.putExtra( "synch_external_app", config.callExternalSynch());

        intent.putExtra( "update_apps", config.updateAfterSynch());

        intent.putExtra( "close_screen_on_finish", config.showSynchScreenOnFinish() );
        return intent;
    }

    public DialogFactoryListener getListener() {
        return listener;
    }

    public void setCustomListener( DialogFactoryListener listener ) {
        this.listener = listener;
    }

    public void setActivity( Activity activity ) {
        this.activity = activity;
    }
}
