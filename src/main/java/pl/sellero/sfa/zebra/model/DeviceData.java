package pl.sellero.sfa.zebra.model;

/**
 * A paired Bluetooth device as listed for choosing a printer: shown name and address.
 */
public class DeviceData {

    private final String name;
    private final String address;

    public DeviceData(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
