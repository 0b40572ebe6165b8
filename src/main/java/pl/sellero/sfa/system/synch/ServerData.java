/*
 * Reads the server name and port from server_data.txt once, in the constructor, so later changes
 * to the file are not seen by this instance. Each getter returns null when its key is missing.
 */
package pl.sellero.sfa.system.synch;

import java.util.Properties;

import pl.sellero.sfa.common.utils.PropertiesReader;

public class ServerData {

    public static final String SERVER_NAME = "ServerName";
    public static final String SERVER_PORT = "ServerPort";
    public static final String SERVER_DATA_TXT = "server_data.txt";
    
    private PropertiesReader propertiesReader;
    
    private Properties properties;
    
    public ServerData(PropertiesReader propertiesReader){
        this.propertiesReader = propertiesReader;
        this.properties = propertiesReader.readMyProperties( SERVER_DATA_TXT);
    }

    public String getServerName() {
        return this.properties.getProperty( SERVER_NAME );
    }

    public String getServerPort() {
        return this.properties.getProperty( SERVER_PORT );
    }
    
}
