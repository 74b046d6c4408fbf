package com.mirafen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The parts of an xlsx package, read at construction and opened by their path from the package
 * root, such as "/xl/workbook.xml".
 */
public class XlsxSource {
    private final Hashtable parts = new Hashtable();

    public XlsxSource(String filename) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(filename));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                int n;
                while ((n = zip.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
                String name = entry.getName();
                parts.put(name.startsWith("/") ? name : "/" + name, data.toByteArray());
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Returns null when the package has no such part.
     */
    public InputStream open(String path) {
        byte[] data = (byte[]) parts.get(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
