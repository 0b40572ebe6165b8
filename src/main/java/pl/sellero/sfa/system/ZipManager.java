/*
 * Packs a single data file into a zip for upload and extracts zip archives with Apache Commons
 * Compress. unzipNonAsciiNames writes the entries of an archive under a base path, skips entries
 * whose resolved path falls outside it, and deletes the archive afterwards. unZipFile copies only
 * the first entry's content to one target file. zipDataForServer returns one of the
 * ZIP_DATA_FOR_SERVER codes, and the unzip methods return true on success; failures are logged
 * rather than thrown.
 */
package pl.sellero.sfa.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Zips and unzips files, including archives whose entry names contain non-ASCII characters.
 */

public class ZipManager {
    private static final String TAG = "ZipManager";

    public final static int ZIP_DATA_FOR_SERVER_OK = 1;
    public final static int ZIP_DATA_FOR_SERVER_FAIL = 2;
    public final static int ZIP_DATA_FOR_SERVER_EXCEPTION = 3;


    /**
     * path is joined to names by plain concatenation, so it must end with a separator, for example
     * "/data/in/" with "pack.zip". The catalog name keeps only the text before the first dot, so
     * "pack.v2.zip" gives "pack".
     */
    public static boolean unzipNonAsciiNames(String path, String zipname) {

        ZipArchiveEntry ze;

        String filename;
        File resultFolder;

        FileInputStream rawInputStream = null;
        ZipArchiveInputStream input = null;
        FileOutputStream output = null;

        //create catalog name
        String catalogName = zipname.split("\\.")[0];
        //create catalog for extractions of files from zip
        resultFolder = new File(path + catalogName);
        if(!resultFolder.exists()) {
            resultFolder.mkdir();
        }

        File sourceZipFile = new File(path + zipname);


        try {
            byte[] buffer = new byte[1024];
            // prepare zip streams:
            rawInputStream = new FileInputStream(sourceZipFile);
            // Entry names are decoded as CP437 unless an entry carries a Unicode extra field,
            // which then takes precedence.
            input = new ZipArchiveInputStream(rawInputStream, "CP437", true);

            // unzipped files saving:
            while ((ze = input.getNextZipEntry()) != null) {
                // An entry such as "../x.dat" resolves above path and is skipped rather than
                // written.
                if(!isInsideFolder(path, ze.getName())) {
                    Bpower2Logs.Companion.i(TAG, "unzipNonAsciiNames skipped entry outside target folder: " + ze.getName());
                    continue;
                }
                if(ze.isDirectory()) {
                    filename = ze.getName();
                    dirCheck(path + filename);
                }
                else {
                    // File entries are written to path plus the entry name, which assumes any
                    // parent directories already exist.
                    output = new FileOutputStream(path + ze.getName());
                    while (true) {
                        int count = input.read(buffer, 0, buffer.length);
                        if (count == -1) break;
                        output.write(buffer, 0, count);
                    }
                    output.close();
                }
            }
            // The archive is deleted only when every entry was processed without an exception.
            sourceZipFile.delete(); //clear original archive after unzipping
            return true;
        } catch(Exception e) {
            Bpower2Logs.Companion.i(TAG, "unzipNonAsciiNames exception " + e.getMessage());
        } finally {
            try {
                rawInputStream.close(); input.close(); output.close();
            } catch(Exception e ) { }
        }
        return false;
    }

    private static boolean isInsideFolder(String folderPath, String entryName) throws IOException {
        String folder = new File(folderPath).getCanonicalPath();
        String target = new File(folderPath + entryName).getCanonicalPath();
        // Adding the separator keeps a sibling such as "/data/inbox" from counting as inside
        // "/data/in".
        String prefix = folder.endsWith(File.separator) ? folder : folder + File.separator;
        return target.equals(folder) || target.startsWith(prefix);
    }

    private static void dirCheck(String dirPath) {
        File unzipDirectory = new File(dirPath);
        if(!unzipDirectory.isDirectory()){
            // mkdirs also creates missing parent directories; its result is not checked.
            unzipDirectory.mkdirs();
        }
    }


    public static int zipDataForServer(File inputFile, File fileTarget) {
        int res = 0;
        ZipOutputStream out = null;
        FileInputStream in = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(fileTarget));
            // The archive always holds exactly one entry named "sfau.dat", whatever the input file
            // is called.
            ZipEntry e = new ZipEntry("sfau.dat");
            out.putNextEntry(e);

            in = new FileInputStream(inputFile);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.closeEntry();
            out.close();
            in.close();

            // The size log runs after both streams are closed, so the output length is the
            // finished archive size.
            res = ZIP_DATA_FOR_SERVER_OK;
            Bpower2Logs.Companion.i(TAG, "zipDataForServer success, input size:" +  inputFile.length() + " output size:" + fileTarget.length());
        } catch(Exception e) {
            // Any failure while opening, writing or closing yields the exception code; res stays 0
            // only if no branch sets it.
            res = ZIP_DATA_FOR_SERVER_EXCEPTION;
            Bpower2Logs.Companion.e(TAG, "zipDataForServer file error:" + e.getMessage());
        } finally {
            try { if (in != null) in.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }
        return res;
    }

    public static boolean unZipFile(String zipFilePath, String unzipFolderPath) {
        InputStream is;
        ArchiveInputStream zis = null;
        ZipArchiveEntry ze;
        File sourceZipFile = new File(zipFilePath);
        FileOutputStream output = null;
        boolean isUnziped = false;

        try {
            is = new FileInputStream(sourceZipFile);
            zis = new ArchiveStreamFactory().createArchiveInputStream("zip", is);
            ze = (ZipArchiveEntry) zis.getNextEntry();

            byte[] buffer = new byte[1024];

            // only the first entry is extracted
            while (ze != null) {
                // unzipFolderPath is used as the output file itself, not as a directory.
                output = new FileOutputStream(unzipFolderPath);

                while (true) {
                    int count = zis.read(buffer, 0, buffer.length);
                    if (count == -1) break;
                    output.write(buffer, 0, count);
                }
                // An archive with no entries leaves this false, and the method reports failure
                // without writing anything.
                isUnziped = true;
                break;
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "unZipFile error " + e.getMessage());
        } finally {
            try {
                if (zis != null) zis.close();
                if (output != null) output.close();
            } catch(Exception e) {}
        }
        return isUnziped;
    }
}
