/*
 * Writes named streams into an OLE compound document over a RandomAccessFile, closes it, reopens
 * the file read-only through a ResettableInputStream and checks that each stream's bytes come back
 * exactly. The first test uses streams of 20000 and 700 bytes, on either side of the compound file
 * format's 4096-byte mini stream cutoff. The second writes three names in an order that makes the
 * directory tree branch both ways.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OleCompoundDocumentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 31 is odd, so i * 31 repeats every 256 bytes; the i >> 8 term shifts each 256-byte block, so
     * a misplaced sector gives different bytes.
     */
    private static byte[] pattern(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31 + seed + (i >> 8));
        return data;
    }

    /**
     * Reads in a loop because read may return fewer bytes than asked; after exactly size bytes the
     * stream must report end, so trailing data fails too.
     */
    private static byte[] readStream(OleCompoundDocument doc, String name, int size) throws Exception {
        OleStream stream = doc.findStream(name);
        assertNotNull(name, stream);
        InputStreamBase in = stream.newInputStream();
        byte[] data = new byte[size];
        int total = 0;
        while (total < size) {
            int n = in.read(data, total, size - total);
            if (n < 0)
                break;
            total += n;
        }
        assertEquals(name + " length", size, total);
        assertEquals(name + " end", -1, in.read());
        return data;
    }

    @Test
    public void regularAndMiniStreamsReadBackAfterReopening() throws Exception {
        File file = folder.newFile("book.xls");
        byte[] big = pattern(20000, 7);
        byte[] small = pattern(700, 3);

        // Written as Workbook saves a .xls file: a document over a RandomAccessFile.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        OleCompoundDocument doc = new OleCompoundDocument(raf, null, null);
        OutputStreamBase out = doc.getStream("Workbook").newOutputStream();
        out.write(big);
        out = doc.getStream("Small").newOutputStream();
        out.write(small);
        doc.close();
        raf.close();

        // Read back as Workbook opens one: through a ResettableInputStream on the file.
        raf = new RandomAccessFile(file, "r");
        try {
            // The reader takes a ResettableInputStream over the file opened read-only, not the
            // RandomAccessFile itself.
            doc = new OleCompoundDocument(new ResettableInputStream(raf));
            assertArrayEquals(big, readStream(doc, "Workbook", big.length));
            assertArrayEquals(small, readStream(doc, "Small", small.length));
        } finally {
            raf.close();
        }
    }

    @Test
    public void entryInsertedWhereTheDirectorySearchTurnsIsFound() throws Exception {
        // Names order by length first: "A" < "CC" < "BBBB", so "CC" goes left of "BBBB", then
        // right of "A".
        File file = folder.newFile("three.ole");
        String[] names = { "BBBB", "A", "CC" };
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        OleCompoundDocument doc = new OleCompoundDocument(raf, null, null);
        // Each stream gets its own length, 100 + i, and seed i, so reading the wrong entry fails
        // on length or content.
        for (int i = 0; i < names.length; i++)
            doc.getStream(names[i]).newOutputStream().write(pattern(100 + i, i));
        doc.close();
        raf.close();

        raf = new RandomAccessFile(file, "r");
        try {
            doc = new OleCompoundDocument(new ResettableInputStream(raf));
            for (int i = 0; i < names.length; i++)
                assertArrayEquals(names[i], pattern(100 + i, i), readStream(doc, names[i], 100 + i));
        } finally {
            raf.close();
        }
    }
}
