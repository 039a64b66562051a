/*
 * Reads a whole classpath resource into memory and takes a four-byte big-endian int from it. The
 * offset of that int is stored in four bytes that end one byte before the end of the file.
 */
package main;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
    private int resourceId;
    private static Class appClass;

    public final int getResourceId() {
        return this.resourceId;
    }

    public final void load(String path) {
        if (appClass == null) {
            // The class object is looked up once and cached for all instances.
            appClass = loadClass("main.ResourceReader");
        }
        InputStream stream = appClass.getResourceAsStream(path);
        try {
            // available() is used as the full resource length, and the bytes are read in one call.
            byte[] allData = new byte[stream.available()];
            stream.read(allData);
            byte[] posBytes = new byte[4];
            byte[] idBytes = new byte[4];
            // The bytes just before the last one hold the offset of the id
            System.arraycopy(allData, allData.length - 5, posBytes, 0, 4);
            // For a 100-byte file, the offset comes from bytes 95 to 98. The id is then read from
            // the four bytes starting at that offset.
            int pos = readInt(posBytes);
            System.arraycopy(allData, pos, idBytes, 0, 4);
            this.resourceId = readInt(idBytes);
            stream.close();
        } catch (IOException e) {
        }
    }

    private static int readInt(byte[] bytes) {
        // Big-endian, with only the first byte sign-extended: bytes 00 00 01 02 give 258, and a
        // first byte of 0x80 or more gives a negative result.
        return (bytes[0] << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
