/*
 * Carries one label print job for ZebraPrinterHelper: the text values placed into the ZPL
 * template, the template itself, the copy count and the target printer's Bluetooth address.
 */
package pl.sellero.sfa.zebra.model;

import lombok.Getter;
import lombok.ToString;

@ToString
public class PrintDataInfo {
    @Getter
    private String nameLineOne;
    @Getter
    private String nameLineTwo;
    @Getter
    private String price;
    @Getter
    private String literPrice;
    /**
     * Number of times the filled template is sent; zero or less prints nothing.
     */
    @Getter
    private int numberOfCopy;
    @Getter
    private String zplCode;
    @Getter
    private String barcode;
    /**
     * When a list of jobs is printed, only the first job's address is used.
     */
    @Getter
    private String bluetoothAddress;
    /**
     * Not read by ZebraPrinterHelper when printing.
     */
    @Getter
    private PrintPriceType printPriceType;

    public PrintDataInfo(String nameLineOne, String nameLineTwo, String price, String literPrice, int numberOfCopy, String zplCode, String barcode, String bluetoothAddress, PrintPriceType printPriceType) {
        this.nameLineOne = nameLineOne;
        this.nameLineTwo = nameLineTwo;
        this.price = price;
        this.literPrice = literPrice;
        this.numberOfCopy = numberOfCopy;
        this.zplCode = zplCode;
        this.barcode = barcode;
        this.bluetoothAddress = bluetoothAddress;
        this.printPriceType = printPriceType;
    }

}
