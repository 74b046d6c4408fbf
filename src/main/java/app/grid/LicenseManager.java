/*
 * Holds a registration record and a trial clock, stored as a properties file in the home
 * directory, and also owns the DateContext that components lock through it. register decodes a
 * user/key pair, computes the licensed flag and writes the pair plus a first-run timestamp back to
 * the file. isValid and isRuntimeExpired load that file first. The properties object is static, so
 * all instances share it and it is read at most once, while the decoded record and flag belong to
 * each instance.
 */
package app.grid;

import app.model.DateContext;
import app.model.GroupVisitor;
import app.model.NodeArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class LicenseManager extends NodeArray implements GroupVisitor {


    /**
     * The context set by apply; the lock-retry loops here and in SheetComponent read it again
     * after acquiring to detect a swap.
     */
    private DateContext format;

    public DateContext getFormat() {
        return format;
    }


    /**
     * Locks the current context, retrying because apply may replace format between the read and
     * the acquire; a stale context is released and the new one tried. Returns holding the lock,
     * which endFormat releases.
     */
    public void flushFormat() {
        for (; ; ) {
            DateContext dt = getFormat();
            dt.acquire();
            if (dt == getFormat()) break;
            dt.releaseLock();
        }
    }


    /**
     * Locks the given context, or a fresh one when null, only around attach, and releases it in
     * finally; an exception from attach is printed, not rethrown.
     */
    public final void sendFormat(DateContext dt) {
        if (dt == null) dt = new DateContext();
        dt.acquire();
        try {
            dt.attach(this);
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
        finally {
            dt.releaseLock();
        }
    }


    public final void attachFormat() {
        format.detach(this);
    }


    /**
     * Releases whichever context is current now, so it must follow flushFormat with no swap in
     * between.
     */
    public void endFormat() {
        getFormat().releaseLock();
    }


    public void apply(DateContext dt) {
        this.format = dt;
    }

    private LicenseInfo info;
    private boolean licensed;


    public final void register(String user, String key) {
        info = new LicenseDecoder().decodeLicense(user, key);

        // True when a record was decoded and exactly one of its issue and expiry dates is set; a
        // null record, or one with both or neither date, gives false.
        licensed = info != null && ((info.getIssueDate() == null && info.getExpiryDate() != null) ||
                (info.getIssueDate() != null && info.getExpiryDate() == null));

        // On first load, loadProperties itself calls register, which reaches this line again with
        // props already assigned, so the nested load does nothing and recursion stops.
        loadProperties();
        props.setProperty("user", user);
        props.setProperty("userkey", key);
        try {
            saveProperties();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean isValid() {
        // The flag is only computed by register, so an instance without a record tries the stored
        // pair; once any instance has loaded props this does nothing.
        if (info == null) {
            loadProperties();
        }
        return licensed;
    }

    public final boolean isRuntimeExpired() {
        boolean expired = false;
        loadProperties();
        String trialTime = props.getProperty("runtime");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd hh mm ss");

        try {
            // First check: saving stamps the current time as the trial start, and the trial counts
            // as not expired.
            if (trialTime == null) {
                saveProperties();
                return expired;
            }
            else {
                Date previousDate = sdf.parse(trialTime);
                // Compares elapsed whole seconds with 15 days, 60*60*24*15 = 1,296,000; a stamp 16
                // days old gives 1,382,400 - 1,296,000 > 0, so expired, while exactly 15 days is
                // not.
                expired = 0 < ((new Date()).getTime() / 1000 - previousDate.getTime() / 1000) - (60 * 60 * 24 * 15);
            }
        }
        catch (Exception ex) {
            // An unparsable stamp counts as expired and is dropped, so the next save writes a new
            // one.
            props.remove("runtime");
            expired = true;
        }

        return expired;
    }

    static Properties props = null;

    private final String getHomeDir() {
        // A "home" system property overrides the user's home directory as the file location.
        String s = System.getProperty("home");
        if (s == null) {
            s = System.getProperty("user.home");
        }
        return s;
    }

    private void loadProperties() {
        // props is assigned before reading, so a failed read still leaves it non-null and the file
        // is not read again.
        if (props == null) {
            props = new Properties();
            try {
                FileInputStream is;
                File f = new File(getHomeDir() + File.separator + ".mirafen");
                if (f.exists()) {
                    is = new FileInputStream(f);
                    props.load(is);
                    is.close();
                }
                String user = props.getProperty("user");
                String userKey = props.getProperty("userkey");
                if (user != null && userKey != null) {
                    register(user, userKey);
                }
            }
            catch (Exception ex) {
                licensed = false;
            }
        }
    }

    private void saveProperties() throws IOException {
        if (props == null) return;

        String trialTime = props.getProperty("runtime");
        // A timestamp is added only when none exists, so saving never moves the trial start.
        if (trialTime == null) {
            Date date = new Date();
            final String FORMAT = "yyyy MM dd hh mm ss";
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
            String durationTime = sdf.format(date);
            props.setProperty("runtime", durationTime);
        }

        Properties localProps = new Properties();

        Enumeration en = props.propertyNames();

        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            localProps.setProperty(key, props.getProperty(key));
        }

        FileOutputStream os = new FileOutputStream(getHomeDir() + File.separator + ".mirafen");
        localProps.store(os, null);
        os.close();
    }

}
