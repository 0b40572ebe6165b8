/*
 * Reads the entries of one category from the SLOWNIK table into Dictionary objects and offers two
 * helpers that reduce them to their name column. The data path is query, then cursor, then
 * DictionaryBuilder, then list. One helper returns just the names. The other pairs a names array
 * with the source list so that both keep the same positions.
 */
package pl.sellero.sfa.utils.sql;

import android.database.Cursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import pl.sellero.sfa.data.SfaDatabase;

@Setter
public class Dictionary {
    private long id;
    private long categoryId;
    private String name;
    private long sort;
    private boolean active;
    private long num1;
    private long num2;

    /**
     * Package-private; callers go through builder().build(), which passes the values in this exact
     * parameter order.
     */
    Dictionary(long id, long categoryId, String name, long sort, boolean active, long num1, long num2) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
        this.sort = sort;
        this.active = active;
        this.num1 = num1;
        this.num2 = num2;
    }

    public static DictionaryBuilder builder() {
        return new DictionaryBuilder();
    }

    public long getId() {
        return id;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public long getSort() {
        return sort;
    }

    public boolean isActive() {
        return active;
    }

    public long getNum1() {
        return num1;
    }

    public long getNum2() {
        return num2;
    }

    public static List<Dictionary> getEntriesByCategoryId(SfaDatabase db, final Long categoryId) {
        List<Dictionary> dictionaryList = new ArrayList<>();
        // The columns are read by position below, so SLOWNIK's column order must be id, category,
        // name, sort, active, num1, num2; a null categoryId is bound as the text "null" by
        // String.valueOf.
        Cursor cursor = db.getReadableDatabase().rawQuery("Select * From SLOWNIK WHERE SLO_ID_KATEG = ?", new String[]{String.valueOf(categoryId)});

        // moveToNext starts before the first row, so every matching row is visited; no match gives
        // an empty list, and with no ORDER BY the row order is whatever SQLite returns.
        while (cursor.moveToNext()) {
            dictionaryList.add(
                    Dictionary.builder()
                            .id(cursor.getLong(0))
                            .categoryId(cursor.getLong(1))
                            .name(cursor.getString(2))
                            .sort(cursor.getLong(3))
                            .active(cursor.getLong(4) > 0)
                            .num1(cursor.getLong(5))
                            .num2(cursor.getLong(6))
                            .build());
        }
        // Closed only after all rows are copied, since the builders read from the cursor.
        cursor.close();

        return dictionaryList;
    }

    public static List<String> getEntriesNamesByCategoryId(SfaDatabase db, final Long categoryId) {
        List<String> names = new ArrayList<>();

        // Runs the full query again and keeps its row order, so names.get(i) is the name of the
        // i-th entry.
        List<Dictionary> dictionaryList = Dictionary.getEntriesByCategoryId(db, categoryId);
        for (Dictionary dictionary : dictionaryList) {
            names.add(dictionary.name);
        }

        return names;
    }
    /**
     * Keeps the list next to the array so a position picked in the names can be mapped back, e.g.
     * picking names[2] means dictionaryList.get(2).
     */
    public static Pair<List<Dictionary>, String[]> getEntriesNamesArrayByCategoryId(SfaDatabase db, final Long categoryId) {

        List<Dictionary> dictionaryList = Dictionary.getEntriesByCategoryId(db, categoryId);
        String[] names = new String[dictionaryList.size()];
        for (int i = 0; i < dictionaryList.size(); i++) {
            names[i] = dictionaryList.get(i).name;
        }


        return Pair.create(dictionaryList, names);
    }


    /**
     * Any field whose setter is not called stays at its Java default (0, false or null) when
     * build() runs.
     */
    public static class DictionaryBuilder {
        private long id;
        private long categoryId;
        private String name;
        private long sort;
        private boolean active;
        private long num1;
        private long num2;

        DictionaryBuilder() {
        }

        public DictionaryBuilder active(final boolean active) {
            this.active = active;
            return this;
        }

        public Dictionary build() {
            return new Dictionary(this.id, this.categoryId, this.name, this.sort, this.active, this.num1, this.num2);
        }

        public DictionaryBuilder categoryId(final long categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public DictionaryBuilder id(final long id) {
            this.id = id;
            return this;
        }

        public DictionaryBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public DictionaryBuilder num1(final long num1) {
            this.num1 = num1;
            return this;
        }

        public DictionaryBuilder num2(final long num2) {
            this.num2 = num2;
            return this;
        }

        public DictionaryBuilder sort(final long sort) {
            this.sort = sort;
            return this;
        }

        @Override
        public String toString() {
            // Shows the values pending in the builder, not those of a built Dictionary.
            return "Dictionary.DictionaryBuilder(id=" + this.id + ", categoryId=" + this.categoryId + ", name=" + this.name + ", sort=" + this.sort + ", active=" + this.active + ", num1=" + this.num1 + ", num2=" + this.num2 + ")";
        }
    }
}
