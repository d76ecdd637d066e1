package de.tormetra.tafdroid.file;

import android.content.Context;

import de.tormetra.tafdroid.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class handles writing a reading strings from and to a file that is stored in the internal Memory of the Android Device.
 * 
 */
public class InternalFile {

    private Context mContext;

    public InternalFile(Context context) {
        mContext = context;
    }

    /**
     * Reads and returns the data stored in a file from the internal Memory.
     * 
     * @param filename
     * @return String or null if file does not exist
     */
    public String readFile(String filename) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = mContext.openFileInput(filename);
            return FileUtils.readUnicodeFile(inputStream);
        } catch (FileNotFoundException e) {
            Log.v("InternalFile", "File does not exist: " + filename);
            return null;
        } finally {
            // readUnicodeFile has already closed this stream through the Scanner. Closing a
            // FileInputStream again has no effect.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Writes a String into a file on the internal Memory of the Android Device.
     * 
     * @param filename Name of the file.
     * @param data The String to write into the file.
     * @throws IOException
     */
    public void writeFile(String filename, String data) throws IOException {
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any existing content, and only this app can read the file.
            outputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
            FileUtils.writeUnicodeFile(outputStream, data);
        } finally {
            // This also closes the stream when writeUnicodeFile throws before wrapping it.
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
