/*
 * Prints an inline image from the tag's src attribute. It strips a PNG data-URI prefix, decodes
 * the Base64 payload into a mutable ARGB_8888 bitmap and writes it as a PNG file in the app's
 * files directory. It then gives that path and the bitmap's pixel size to the printer and deletes
 * the file.
 */
package pl.sellero.sfa.htmltopdf.tags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.htmltopdf.parsers.HeaderParser;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class Image extends AbstractTag {

    public Image(PdfCreatorInterface printer) {
        super(printer);
    }

    @Override
    public void print(String header, String body) throws Exception {
        Map<String, String> tagParams = HeaderParser.getPropertiesFormHeader(header);
        // A tag without src gives null here, and the next line then throws out of printTag.
        String imageData = tagParams.get("src");

        // cut prefix
        if (imageData.startsWith("data:image/png;base64,")) {
            // 22 is the length of the prefix checked above, so only the Base64 payload remains.
            imageData = imageData.substring(22);
        }

        Bitmap image = getBitmapFromBase64(imageData);
        int width = image.getWidth();
        int height = image.getHeight();

        // The file name is the current Date's toString() value plus ".png".
        String filePath = SFARuntime.getInstance().getAppContext().getFilesDir().getAbsolutePath() +
                File.separator + new Date() + ".png";
        File imageFile = new File(filePath);

        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Closed before printImage so the PNG is fully written when the printer reads the
            // path.
            fos.close();

            pdfCreator.printImage(filePath, width, height);
        } catch (IOException ioe) {
            Bpower2Logs.Companion.e("Html_Image", "print image ex " + ioe.getMessage());
            ioe.printStackTrace();
        } finally {
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    private Bitmap getBitmapFromBase64(String base64String) {
        Base64 decoder = new Base64();
        byte[] imageByte = decoder.decode(base64String);
        // decodeByteArray returns null for bytes it cannot decode, and the copy call then throws.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
        return decodedByte.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    public String getName() {
        return "img";
    }
}
