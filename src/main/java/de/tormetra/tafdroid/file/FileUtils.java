package de.tormetra.tafdroid.file;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Scanner;

/**
 * FileUtils offers some basic methods for File IO.
 * 
 * Note: The given Input and Output Streams are closed by these methods.
 */
public class FileUtils {

    /**
     * Reads a Unicode File.
     */
    public static String readUnicodeFile(InputStream inputStream) throws IOException {
        // Lines are joined with the platform separator and no trailing one, so "a\nb\n" becomes
        // "a" + NL + "b". Empty input gives "".
        StringBuilder text = new StringBuilder();
        String NL = System.getProperty("line.separator");
        Scanner scanner = new Scanner(new InputStreamReader(inputStream, "UTF8"));
        try {
            if (scanner.hasNextLine()) {
                text.append(scanner.nextLine());
            }
            while (scanner.hasNextLine()) {
                text.append(NL + scanner.nextLine());
            }
        } finally {
            // Closing the Scanner also closes the given stream. Scanner does not rethrow
            // IOExceptions from its reader, so a failed read ends the text at that point.
            scanner.close();
        }
        return text.toString();
    }

    /**
     * Writes a Unicode File.
     */
    public static void writeUnicodeFile(FileOutputStream outputStream, String string)
            throws IOException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF8"));
            out.write(string);
        } finally {
            if (out != null) {
                // Closing flushes the buffer and closes the given stream. Without it, written text
                // could remain in the buffer.
                out.close();
            }
        }
    }
}
