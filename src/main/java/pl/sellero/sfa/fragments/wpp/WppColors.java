/*
 * Produces "#RRGGBB"-style color strings for list rows, read from the system registry with fixed
 * fallbacks. Each row type maps to its own text and background keys. A null type or an unlisted
 * type falls back to the type1 keys. A "#" is prepended to every value read, including the
 * defaults.
 */
package pl.sellero.sfa.fragments.wpp;

import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;

public class WppColors {

    public static String getTextColor(MultilineRowItem.Type type) {
        if(type != null) {
            switch (type) {
                case OBLIGATORY:
                    return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_type2_item_text", "000000");
                case KEY:
                    return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_type3_item_text", "000000");
                case GROUP_LABEL:
                    // Group labels always use white text and have no registry key. Their
                    // background falls through to the type1 key.
                    return "#FFFFFF";
            }
        }
        return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_type1_item_text", "000000");
    }

    public static String getBackgroundColor(MultilineRowItem.Type type) {
        if(type != null) {
            switch (type) {
                case OBLIGATORY:
                    return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_type2_item_background", "FFFFFF");
                case KEY:
                    return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_type3_item_background", "FFFFFF");
            }
        }
        return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_type1_item_background", "FFFFFF");
    }

    /**
     * The selected and inactive colors do not depend on the row type.
     */
    public static String getWppSelectedElementBackgroundColor() {
        return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_selected_item_background", "BBBBBB");
    }

    public static String getInactiveTextColor() {
        return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_inactive_item_text", "000000");
    }

    public static String getInactiveBackgroundColor() {
        return "#" + SysRegistryUtils.getInstance().getStringRegistryValue("wpp_list_color_inactive_item_background", "FFFFFF");
    }


}
