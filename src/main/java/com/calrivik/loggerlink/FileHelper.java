package com.calrivik.loggerlink;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileHelper {

    private static final String CALRIVIK = "Calrivik";
    public byte[] data;
    public int dataLength;
    private String filename;
    private BufferedOutputStream outBuf;
    private FileOutputStream outStream;

    /* Checks if external storage is available for read and write */
    public static boolean canWriteFiles() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public static boolean canReadFiles() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Write contents of byte[] to a file on the external storage
     *
     * @param context     must be of type Context
     * @param subdir      A sub directory
     * @param filename    Name of the file that you want to write
     * @param contents    byte array that you want to write
     * @param size_chars  The number of bytes in the array
     * @return TRUE on success or FALSE on failure
     */
    public boolean writeExternalFile(Context context, String subdir, String filename,
                                     byte[] contents, int size_chars) {
        if (canWriteFiles()) {
            File dir = getExternalFile(context, subdir, null);
            dir.mkdirs();
            File file = new File(dir, filename);
            String filePath = file.getAbsolutePath();
            try (BufferedOutputStream f = new BufferedOutputStream(new FileOutputStream(file))) {
                f.write(contents, 0, size_chars);
                f.flush();
                return true;
            } catch (Exception e) {
                Log.w("ExternalStorage", "Error writing " + file, e);
            }
        }
        return false;
    }

    /* Opens a file on the external storage and will read a byte[] from it*/

    /**
     * @param context  must be of type Context
     * @param subdir   A sub directory
     * @param filename Name of the file that you want to read
     * @return TRUE on success or FALSE on failure
     */
    public boolean readExternalFile(Context context, String subdir, String filename) {
        if (canReadFiles()) {
            File dir = getExternalFile(context, subdir, filename);
            String filePath = dir.getAbsolutePath();
            if (dir.exists()) {
                try {
                    long length = dir.length();
                    if (length > Integer.MAX_VALUE) {
                        throw new IOException("length of file is too long to read into array of bytes");
                    }
                    data = new byte[(int) length];
                    dataLength = data.length;

                    BufferedInputStream f = new BufferedInputStream(new FileInputStream(dir));
                    int offset = 0;
                    int numRead;
                    while (offset < data.length) {
                        numRead = f.read(data, offset, data.length - offset);
                        if (numRead < 0) {
                            break;
                        }
                        offset += numRead;
                    }
                    // Ensure that the whole array was read
                    if (offset < data.length) {
                        f.close();
                        throw new IOException("Unable to completely read file");
                    }
                    f.close();
                    return true;
                } catch (Exception e) {
                    Log.w("ExternalStorage", "Error writing " + dir, e);
                }
            }
        }
        return false;
    }

    /* Creates a file on the external storage if one doesn't exist
    and opens an output stream buffer ready to allow writing to it */
    public boolean openFileToWrite(Context context, String subdir, String filename, boolean append)
            throws FileNotFoundException {
        File dir = getExternalFile(context, subdir, null);
        File file = new File(dir, filename);
        return openFileToWrite(context, dir, file, append);
    }

    /* Creates a file on the external storage if one doesn't exist
        and opens an output stream buffer ready to allow writing to it */
    public boolean openFileToWrite(Context context, File dir, File file, boolean append)
            throws FileNotFoundException {
        if (canWriteFiles()) {
            dir.mkdirs();
            filename = file.getAbsolutePath();
            outStream = new FileOutputStream(file, append);
            outBuf = new BufferedOutputStream(outStream);
            return true;
        } else {
            return false;
        }
    }

    /* Appends a byte array to the end of an already
        opened file on the external storage */
    public void writeToFile(byte[] contents, int size_chars) throws IOException {
        outBuf.write(contents, 0, size_chars);
    }

    /* Appends a string to the end of an already
        opened file on the external storage */
    public void writeToFile(String text) throws IOException {
        outBuf.write(text.getBytes());
    }

    /* Flush the output stream buffer to the file */
    public void flush() throws IOException {
        outBuf.flush();
        outStream.getFD().sync();
    }

    /* Close the stream to the opened file */
    public void closeFile() throws IOException {
        flush();
        outBuf.close();
    }

    /* Get filename */
    public String getFileName() {
        return filename;
    }


    public static void deleteDirectory(File fileOrDirectory) {
        deleteRecursive(fileOrDirectory);
    }

    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    public static String externalStorageDirectory(Context context, Boolean log) {
        var isLegacy = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isLegacy = Environment.isExternalStorageLegacy();
        }
        var file = Environment.getExternalStoragePublicDirectory(getCalrivikDir());

        // Fallback if storage api not enabled
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return file.getAbsolutePath();

        File appSpecificDirectory = new File(context.getExternalFilesDir(null) + "/" + FileHelper.getCalrivikDir());
        if (isLegacy) {
            if (Files.isWritable(file.toPath())) return file.getAbsolutePath();

            if (null == appSpecificDirectory.listFiles()) {
                try {
                    migrateDirectory(context, file, appSpecificDirectory);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return appSpecificDirectory.getAbsolutePath();

        } else {
            return appSpecificDirectory.getAbsolutePath();
        }
    }

    // Optional subdir and filenames
    public static File getExternalFile(Context context, String subdir, String filename) {
        var external_dir = externalStorageDirectory(context, false);
        var dir = new File(external_dir);

        if (subdir != null && !subdir.equals("")) {
            dir = new File(dir, subdir);
        }

        if (filename != null && !filename.equals("")) {
            var file = new File(dir, filename); // create file
            return file;
        }

        // else return directory File
        return dir;
    }

    public boolean archiveFile(File dir, String filename, String ext) {
        if (canWriteFiles()) {
            File file = new File(dir, filename + ext);
            int counter = 1;
            File filecopy = new File(dir, filename + "_" + counter + ext);
            while (filecopy.exists()) {
                counter += 1;
                filecopy = new File(dir, filename + "_" + counter + ext);
            }
            file.renameTo(filecopy);
        }
        return false;
    }

    public static void migrateDirectory(Context context, File legacyDirectory, File appSpecificDirectory) throws IOException {
        if (legacyDirectory.exists())
            copyDirectoryToLocation(legacyDirectory, appSpecificDirectory);
    }

    public static void copyDirectoryToLocation(File from, File to) throws IOException {
        // if it is a file rather than a directory
        if (!from.isDirectory()) {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        } else {
            if (!to.exists()) {
                to.mkdir(); //if directory doesn't exist create one
            }

            String[] files = from.list(); //Get all file/folder names in the source dir

            for (int i = 0; i < from.listFiles().length; i++) {
                String temp = files[i];
                if (temp.lastIndexOf('/') > -1)
                    temp = files[i].substring(files[i].lastIndexOf('/')).trim();

                if (temp.contentEquals("LNMobile")) continue;

                copyDirectoryToLocation(new File(from, files[i]), new File(to, files[i])); //copy each file/folder
            }
        }
    }

    public static String getCalrivikDir() {
        return CALRIVIK;
    }

}
