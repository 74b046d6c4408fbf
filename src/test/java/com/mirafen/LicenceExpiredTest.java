/*
 * Checks that an expired trial stamps the sheet. It writes a runtime entry dated 20 days back into
 * a .mirafen properties file in a temporary home folder, and points the home property at that
 * folder. It then paints a new View and expects more than 20 pure cyan pixels.
 */
package com.mirafen;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An unregistered install whose trial stamp is older than 15 days: paint draws the
 * "Evaluation Version." stamp (cyan) across the sheet.
 */
public class LicenceExpiredTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Test
    public void expiredTrialPaintsTheEvaluationStamp() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
        // The stamp as LicenseManager writes it, 20 days back.
        Properties stamp = new Properties();
        // 20 × 24 × 60 × 60 × 1000 = 1,728,000,000 milliseconds, computed as a long.
        long twentyDays = 20L * 24 * 60 * 60 * 1000;
        stamp.setProperty("runtime",
                new SimpleDateFormat("yyyy MM dd hh mm ss").format(new Date(System.currentTimeMillis() - twentyDays)));
        FileOutputStream out = new FileOutputStream(new File(home.getRoot(), ".mirafen"));
        stamp.store(out, null);
        out.close();

        View v = new View();
        BufferedImage image = WorkbookViewTest.paint(v);
        assertTrue(cyan(image) > 20);
    }

    static int cyan(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The mask drops the alpha byte, so a pixel counts only when its RGB is exactly
                // 0x00ffff.
                n += (image.getRGB(x, y) & 0xffffff) == 0x00ffff ? 1 : 0;
            }
        }
        return n;
    }
}
