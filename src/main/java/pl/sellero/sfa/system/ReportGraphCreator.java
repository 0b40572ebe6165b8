/*
 * Reads chart definitions for reports from the UI_RAPORTWYKRES table and expands chart markers in
 * report HTML into inline PNG images. getIndependentGraphId lists a report's active charts, and
 * loadGraphData fills a ReportGraph holder from one chart row. insertGraphs passes each marker's
 * arguments to PieChartFragment.inflateChart for rendering. createMockGraph builds a fixed sample
 * holder without touching the database.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.fragments.charts.PieChartFragment;

public class ReportGraphCreator {

    public static final String INSERT_GRAPH_FUNCTION_NAME = "fuxsfa://generateChart";

    /**
     * Returns one array per active chart of the report, ordered by name, holding ID, PARAM1, name
     * and display flag in that order. The list is empty when no rows match.
     */
    public static List<String[]> getIndependentGraphId(String reportId) {
        List<String[]> tempList = new ArrayList<String[]>();
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "select URW_ID, URW_PARAM1, URW_NAZWA, URW_WYSWIETL from UI_RAPORTWYKRES where URW_ID_UIR = ? and URW_AKTYW = 1 order by URW_NAZWA";
        Cursor cursor = db.rawQuery(query, new String[] { reportId });
        while(cursor.moveToNext()) {
            String s1 = cursor.getString(0);
            String s2 = cursor.getString(1);
            String s3 = cursor.getString(2);
            String s4 = cursor.getString(3);
            tempList.add(new String[] { s1, s2, s3, s4 });
        }

        cursor.close();
        return tempList;
    }

    public static String insertGraphs(String htmlString, LayoutInflater inflater){
        int startIndex = 0;
        int endIndex = 0;
        while ((startIndex = htmlString.indexOf(INSERT_GRAPH_FUNCTION_NAME))>=0){
            // skip the function name and its opening bracket
            String graphArgs = htmlString.substring(startIndex+INSERT_GRAPH_FUNCTION_NAME.length()+1);
            // A marker with no closing bracket leaves endIndex at -1, and the substring below then
            // throws.
            endIndex = graphArgs.indexOf(")");
            // The returned values are used as the base64 image, the width and the height, in that
            // order.
            String[] values = PieChartFragment.inflateChart(inflater, graphArgs.substring(0, endIndex));
            String template = "data:image/png;base64,?\" style=\"width:?px;height:?px;\" ";
            String correctImgTag = "data:image/png;base64,"+values[0]+"\" style=\"width:"+values[1]+"px;height:"+values[2]+"px;\" ";
            String temp;
            for(int i = 0; i < 3; i++){
                temp = template.replaceFirst("\\?", values[i]);
            }
            // This is the index just past the closing bracket: marker, opening bracket, args,
            // closing bracket. With the marker at 10 and args "5", that is 10 + 22 + 1 + 1 + 1 =
            // 35.
            int tagEnd = startIndex + INSERT_GRAPH_FUNCTION_NAME.length() + 1 + endIndex + 1;
            // The quote that closed the original attribute is dropped, because the inserted text
            // ends the src value itself.
            if (tagEnd < htmlString.length() && htmlString.charAt(tagEnd) == '"') tagEnd++;
            htmlString = htmlString.substring(0, startIndex) + correctImgTag + htmlString.substring(tagEnd);
        }
        return htmlString;
    }

    /**
     * If no row has this ID, the holder comes back with Java defaults: null strings, zero numbers
     * and false flags.
     */
    public static ReportGraph loadGraphData(String graphId){
        ReportGraph graph = new ReportGraph();
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "select URW_NAZWA, URW_OPIS, URW_TAB_DANE, URW_TAB_SERIA, " +
                "URW_OPIS_X, URW_OPIS_Y, URW_ENUM_TYP_X, URW_ENUM_TYP_Y, " +
                "URW_FORMAT_X, URW_FORMAT_Y, URW_SZEROKOSC, URW_WYSOKOSC, " +
                "URW_LEGENDA, URW_WARTOSCI, URW_PARAM1, URW_PARAM2 from UI_RAPORTWYKRES where URW_ID = ?";
        Cursor cursor = db.rawQuery(query, new String[] { graphId });
        if(cursor.moveToFirst()){
            graph.name = cursor.getString(0);
            graph.description = cursor.getString(1);
            graph.dataTableName = cursor.getString(2);
            graph.legendTableName = cursor.getString(3);
            graph.xAxisLabel = cursor.getString(4);
            graph.yAxisLabel = cursor.getString(5);
            graph.xFromatEnumType = cursor.getInt(6);
            graph.yFromatEnumType = cursor.getInt(7);
            graph.xFormater = cursor.getString(8);
            graph.yFormater = cursor.getString(9);
            graph.graphWidth = cursor.getInt(10);
            graph.graphHeight = cursor.getInt(11);
            graph.showLegend = cursor.getInt(12) == 1;
            graph.showValues = cursor.getInt(13) == 1;
            // The chart type is read from URW_PARAM1.
            graph.type = cursor.getInt(14);
            // showDesciption is true only when URW_PARAM2 is 0.
            graph.showDesciption = !(cursor.getInt(15)!=0);
        }
        cursor.close();

        return graph;
    }

    /**
     * Sample values for the chart view: width, height and type are all left at 0.
     */
    public static ReportGraph createMockGraph(){
        ReportGraph mockGraph = new ReportGraph();
        mockGraph.name = "Nazwa raportu";
        mockGraph.description = "Opis raportu";
        mockGraph.dataTableName = "barchart_data";
        mockGraph.legendTableName = "barchart_setdata";
        mockGraph.xAxisLabel = "Os X";
        mockGraph.yAxisLabel = "Os Y";
        mockGraph.xFromatEnumType = 0;
        mockGraph.yFromatEnumType = 0;
        mockGraph.xFormater = "";
        mockGraph.yFormater = "";
        mockGraph.graphWidth = 0;
        mockGraph.graphHeight = 0;
        mockGraph.showLegend = true;
        mockGraph.showValues = true;
        return mockGraph;
    }

    /**
     * Plain mutable holder filled by loadGraphData or createMockGraph. Enum types, sizes and flags
     * are stored as read, with no range checks.
     */
    public static class ReportGraph {
        public String name;
        public String description;
        public boolean showDesciption;
        public String dataTableName;
        public String legendTableName;
        public String xAxisLabel;
        public String yAxisLabel;
        public int xFromatEnumType;
        public int yFromatEnumType;
        public String xFormater;
        public String yFormater;
        public int graphWidth;
        public int graphHeight;
        public boolean showLegend;
        public boolean showValues;
        public int type;
    }
}
