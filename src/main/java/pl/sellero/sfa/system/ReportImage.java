package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sellero.sfa.SFARuntime;

public class ReportImage {

    private static final String INSERT_IMAGE_FUNCTION_NAME = "fuxsfa://insertImage";

    public String insertImageFromDb(String htmlString) throws FileNotFoundException {
        String mask = "fuxsfa://insertImage\\((\\d*?)\\)";
        Pattern pattern = Pattern.compile(mask);
        Matcher matcher = pattern.matcher(htmlString);

        // The matcher walks the original string while replaceFirst edits the copy. The two stay in
        // step because both meet markers in the same order. A marker whose ID has no row becomes
        // an empty string.
        while (matcher.find()) {
            String val = matcher.group(1);
            String fileName = getImagePathFromDb(val);
            htmlString = htmlString.replaceFirst(mask, fileName == null ? "" : getImageSrc(getCompleteFilePath(fileName)));
        }
        return htmlString;
    }

    public String getImageSrc(String path) throws FileNotFoundException {
        String s = "";
        BufferedReader bufferedReader = null;
        // A missing file throws FileNotFoundException out through insertImageFromDb. A read error
        // after opening leaves the result as an empty string.
        FileReader fileReader = new FileReader(path);
        char[] chars = new char[4096];
        StringBuilder content = new StringBuilder();
        try {
            bufferedReader = new BufferedReader(fileReader);
            int read;
            while ((read = bufferedReader.read(chars)) > 0) {
                content.append(chars, 0, read);
            }
            s = "data:image/png;base64,"+content;
        } catch (IOException ignore) {
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception ignore) {

            }
        }

        // Everything after the first "==" is dropped, such as the trailing newline in "AB==\n".
        // Content without "==" is kept whole.
        if(s.indexOf("==")>0){
            s=s.substring(0, s.indexOf("==")+2);
        }

        return s;
    }

    public String getCompleteFilePath(String fileName){
        String filePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/SFA/pdata/" + fileName;
        return filePath;
    }

    public String getImagePathFromDb(String fileId){
        String fileName = null;
        SQLiteDatabase dataBase = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = dataBase.rawQuery("select DTB_PLIK_NAZWA from DANE_TRANS_BLOB where DTB_ID = ?", new String[]{fileId});
        if (cursor.moveToNext()) {
            fileName = cursor.getString(0);
        }
        cursor.close();
        return fileName;
    }
}
