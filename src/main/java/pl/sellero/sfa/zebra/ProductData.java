package pl.sellero.sfa.zebra;

/**
 * A product matched by a scanned barcode: id, name shown as its label, and description.
 */
public class ProductData {

    private final String id;
    private final String label;
    private final String description;

    public ProductData(String id, String label, String description) {
        this.id = id;
        this.label = label;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
