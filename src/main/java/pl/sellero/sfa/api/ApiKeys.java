/*
 * Loads the cloud API base URL, scope and minimal token validity through SysRegistryUtils once, at
 * class initialisation, so these static finals keep those values and ignore later registry
 * changes.
 */
package pl.sellero.sfa.api;

import pl.sellero.sfa.data.SysRegistryUtils;

public class ApiKeys {
    public static final String BASE_URL = SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_api_base_url", "");
    public static final String SCOPE = SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_api_scope", "");
    public static final String MIN_TOKEN_VALIDITY_TIME = SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_api_token_minimal_validity_period", "01:00");
}
