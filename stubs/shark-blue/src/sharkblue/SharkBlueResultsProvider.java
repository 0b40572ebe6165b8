package sharkblue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Shark Blue app's result provider (authority co.vispera.shark.odr.cp), which is
 * another app: VisitResult/<visit id> answers the parts of that visit's JSON result, one row each
 * in the column "result". The tests register it and put the parts in.
 */
public class SharkBlueResultsProvider extends ContentProvider {

    public static final Map<String, List<String>> RESULTS = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"result"});
        if ("VisitResult".equals(uri.getPathSegments().get(0))) {
            for (String part : RESULTS.getOrDefault(uri.getLastPathSegment(), new ArrayList<>())) {
                cursor.addRow(new Object[] {part});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
