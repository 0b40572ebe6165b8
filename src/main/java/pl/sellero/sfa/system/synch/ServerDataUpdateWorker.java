/*
 * Decides whether the server address and port stored in SFAPersistence should be replaced by the
 * ones in server_data.txt, then hands control back through the callback. Both property files are
 * loaded once, in the constructor. With forcing off nothing is stored; with forcing on the file
 * values are written either directly or after a Yes in a dialog. On every path
 * callback.showSynchScreen runs once, though on the dialog path it runs only after the user
 * answers.
 */
package pl.sellero.sfa.system.synch;

import android.content.Context;
import android.content.DialogInterface;

import java.util.Properties;

import pl.sellero.sfa.R;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.common.utils.PropertiesReader;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;

public class ServerDataUpdateWorker {
    
    ServerDataUpdateConfig serverDataUpdateConfig;
    ServerData serverData;
    Context context;
    
    /**
     * Compared with equals, so only the exact string 1 counts as on.
     */
    public static final String TRUE = "1";
    
    public ServerDataUpdateWorker(Context context){
        this.context = context;
        this.serverData = new ServerData( new PropertiesReader( context, new Properties() ) );
        this.serverDataUpdateConfig = new ServerDataUpdateConfig( new PropertiesReader( context, new Properties() ) );
    }

    public void config( final SFAPersistence sfaPersistence, final ServerDataUpdateCallback callback ) {
        if ( serverDataUpdateConfig.getForceServerDataUpdate().equals( TRUE ) ) {
            if ( serverDataUpdateConfig.getForceServerDataUpdateConfirm().equals( TRUE ) ) {
                // A missing file value counts as different: with nothing stored and no ServerName
                // in the file, "" is compared with null, so the dialog appears, but Yes stores
                // nothing.
                if ( !sfaPersistence.getString( "server_address", "" ).equals( serverData.getServerName() ) ||
                        !sfaPersistence.getString( "server_port", "" ).equals( serverData.getServerPort() ) ) {
                    
                    
                
                    // Dialog id 0 is passed, but the listener does not inspect it.
                    DialogFactory.getYesNoAlertDialog(
                            context,
                            context.getString( R.string.message_want_synch_data_change ),
                            0,
                            new DialogFactoryListener() {
                        
                                @Override
                                public void dialogButtonPressed( int dialogId, int which ) {
                                    if ( which == DialogInterface.BUTTON_POSITIVE && serverData.getServerName() != null
                                            && serverData.getServerPort() != null ) {
                                        sfaPersistence.setString( "server_address", serverData.getServerName() );
                                        sfaPersistence.setString( "server_port", serverData.getServerPort() );
                                    }
    
                                    // Runs for both Yes and No. Only Yes stores the new server
                                    // data, when the file holds both values.
                                    callback.showSynchScreen();
                                }
                            } ).show();
                } else {
                    // The stored values already match the file, so there is nothing to confirm.
                    callback.showSynchScreen();
                }
    
            } else {
                // No confirmation: the file values, when both are present, replace the stored ones
                // even when they already match.
                if ( serverData.getServerName() != null && serverData.getServerPort() != null ) {
                    sfaPersistence.setString( "server_port", serverData.getServerPort() );
                    sfaPersistence.setString( "server_address", serverData.getServerName() );
                }
    
                callback.showSynchScreen();
            }
        } else {
            // Forcing is off, so the stored values are left as they are.
            callback.showSynchScreen();
        }

    }
    
}
