/*
 * Reads the server-data update flags from settings_config.txt once, at construction. Each getter
 * returns the file value when the key is present; otherwise it returns the registry value turned
 * into a string, with 0 passed as the registry default.
 */
package pl.sellero.sfa.system.synch;

import java.util.Properties;

import pl.sellero.sfa.common.utils.PropertiesReader;
import pl.sellero.sfa.data.SysRegistryUtils;

public class ServerDataUpdateConfig {

    // flag whether the server data update is forced
    public static final String FORCE_SERVER_DATA_UPDATE = "SystemForceSynchServerDataUpdate";
    // this is flag if is needed confirmation from user
    public static final String FORCE_SERVER_DATA_UPDATE_CONFIRM = "SystemForceSynchServerDataUpdateConfirm";

    
    public static final String SERVER_DATA_UPDATE_CONFIG_TXT = "settings_config.txt";
    
    private PropertiesReader propertiesReader;
    
    private Properties properties;
    
    public ServerDataUpdateConfig(PropertiesReader propertiesReader){
        this.propertiesReader = propertiesReader;
        this.properties = propertiesReader.readMyProperties( SERVER_DATA_UPDATE_CONFIG_TXT);
    }

    public String getForceServerDataUpdate() {
        // The registry is queried even when the file has the key, because the default argument is
        // evaluated first; e.g. with no file key and a registry value of 1 this returns "1", which
        // ServerDataUpdateWorker treats as on.
        return this.properties.getProperty( FORCE_SERVER_DATA_UPDATE, String.valueOf( SysRegistryUtils.getInstance().getRegistryValue( "system_force_synch_server_data_update", 0 ) ) );
    }

    public String getForceServerDataUpdateConfirm() {
        return this.properties.getProperty( FORCE_SERVER_DATA_UPDATE_CONFIRM, String.valueOf( SysRegistryUtils.getInstance().getRegistryValue( "system_force_synch_server_data_update_confirm", 0 ) ) );
    }
}
