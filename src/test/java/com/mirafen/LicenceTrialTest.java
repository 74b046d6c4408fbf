package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.grid.LicenseException;

/**
 * A fresh install (an empty home folder) runs its trial: a save prints the trial banner, paint
 * draws no evaluation stamp, and a key of the wrong form is refused.
 */
public class LicenceTrialTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Test
    public void freshInstallRunsItsTrial() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
        View v = new View();
        v.setNumber(0, 0, 1);
        String first = printed(v, "a.xls");
        assertTrue(first, first.contains("You  are using trial version."));
        // Once per JVM.
        assertEquals("", printed(v, "b.xls"));
        assertTrue(new File(home.getRoot(), "b.xls").length() > 0);

        try {
            v.setLicenseInfo("user", "ABCDEFGH");
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("KEY LENGTH LESS 20:8"));
        }
        try {
            v.setLicenseInfo("user", "ABCDEFGHIJKLMNOPQRSTuvwxyz");
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("KEY CONTENT ERROR:20,"));
        }

        // The first paint starts the trial clock; a trial that has not run out paints no stamp.
        java.awt.image.BufferedImage image = WorkbookViewTest.paint(v);
        assertEquals(0, LicenceExpiredTest.cyan(image));
        Properties stamp = new Properties();
        FileInputStream in = new FileInputStream(new File(home.getRoot(), ".mirafen"));
        stamp.load(in);
        in.close();
        assertTrue(stamp.getProperty("runtime") != null);
        assertFalse(stamp.containsKey("userkey"));
    }

    private static String printed(View v, String name) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            v.write(new File(home.getRoot(), name).getPath(), SpreadsheetConstants.eFileExcel);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
