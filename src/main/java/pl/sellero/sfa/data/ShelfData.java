/*
 * Immutable value pairing a shelf id with its title, both set once in the constructor, read
 * through getters and shown together by toString.
 */
package pl.sellero.sfa.data;

public class ShelfData {
    private final String id;
    private final String title;

    public ShelfData(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return "ShelfData(id=" + this.getId() + ", title=" + this.getTitle() + ")";
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }
}
