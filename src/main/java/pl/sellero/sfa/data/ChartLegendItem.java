/*
 * Legend entry that holds a label and a colour, parsed from a hex string when the entry is built.
 */
package pl.sellero.sfa.data;

import android.graphics.Color;

import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ChartLegendItem
{
    public int color;
    public String label;

    public ChartLegendItem(String label, String colorString)
    {
        this.color = parseColor(colorString);
        this.label = label;
    }

    /**
     * Prepends '#', so "FF0000" becomes "#FF0000". Any parse failure is logged and black is
     * returned instead.
     */
    public int parseColor(String colorString)
    {
        int color = Color.BLACK;

        try
        {
            color = Color.parseColor("#" + colorString);
        }
        catch (Exception e)
        {
            Bpower2Logs.Companion.e("ChartLegendItem", "parsing colorException "+e.getMessage());
        }

        return color;
    }
}
