package com.alvitra.ds.persist;

import com.alvitra.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * String properties with typed getters: the properties of a connection URL, of a client, or of
 * the file of a dataspace store.
 */
public class BaseStoreProperties {

    protected final Properties stringProps;
    protected String           fileName;
    protected String[]         errorKeys = new String[0];

    public BaseStoreProperties() {
        stringProps = new Properties();
    }

    public BaseStoreProperties(Properties props) {

        stringProps = new Properties();

        if (props != null) {
            for (String key : props.stringPropertyNames()) {
                stringProps.setProperty(key, props.getProperty(key));
            }
        }
    }

    /**
     * Properties kept in the file, which load and save read and write.
     */
    public BaseStoreProperties(String fileName) {

        stringProps   = new Properties();
        this.fileName = fileName;
    }

    public String getProperty(String key) {
        return stringProps.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return stringProps.getProperty(key, defaultValue);
    }

    /**
     * @return the previous value, or null
     */
    public String setProperty(String key, String value) {

        if (value == null) {
            return (String) stringProps.remove(key);
        }

        return (String) stringProps.setProperty(key, value);
    }

    public String setProperty(String key, boolean value) {
        return setProperty(key, String.valueOf(value));
    }

    public String setProperty(String key, int value) {
        return setProperty(key, String.valueOf(value));
    }

    public boolean isPropertyExist(String key) {
        return stringProps.containsKey(key);
    }

    public void removeProperty(String key) {
        stringProps.remove(key);
    }

    /**
     * The value as an int; the default when there is no value or it is not a number.
     */
    public int getIntegerProperty(String key, int defaultValue) {

        String value = getProperty(key);

        if (value == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean isPropertyTrue(String key) {
        return isPropertyTrue(key, false);
    }

    /**
     * True for the value "true" in any case; the default when there is no value.
     */
    public boolean isPropertyTrue(String key, boolean defaultValue) {

        String value = getProperty(key);

        if (value == null) {
            return defaultValue;
        }

        return Boolean.parseBoolean(value.trim());
    }

    /**
     * Adds the properties of props, replacing those with the same keys.
     */
    public void addProperties(BaseStoreProperties props) {

        if (props == null) {
            return;
        }

        for (String key : props.stringProps.stringPropertyNames()) {
            stringProps.setProperty(key, props.stringProps.getProperty(key));
        }
    }

    /**
     * The keys of the pairs that delimitedArgPairsToProps could not read.
     */
    public String[] getErrorKeys() {
        return errorKeys;
    }

    /**
     * The properties of pairs such as "a=1;b=2": pairs separated by delimiter, each a key and a
     * value separated by pairSeparator. With type, the keys get type and a dot before them. A
     * part without pairSeparator is an error key.
     */
    public static BaseStoreProperties delimitedArgPairsToProps(String s, String pairSeparator,
            String delimiter, String type) {

        BaseStoreProperties props  = new BaseStoreProperties();
        ArrayList<String>   errors = new ArrayList<>();
        int                 start  = 0;

        while (start <= s.length()) {
            int    end  = s.indexOf(delimiter, start);
            String pair = end < 0 ? s.substring(start)
                                  : s.substring(start, end);

            if (pair.trim().length() > 0) {
                int separator = pair.indexOf(pairSeparator);

                if (separator < 0) {
                    errors.add(pair.trim());
                } else {
                    String key   = pair.substring(0, separator).trim();
                    String value = pair.substring(separator + pairSeparator.length()).trim();

                    if (type != null) {
                        key = type + "." + key;
                    }

                    props.setProperty(key, value);
                }
            }

            if (end < 0) {
                break;
            }

            start = end + delimiter.length();
        }

        props.errorKeys = errors.toArray(new String[0]);

        return props;
    }

    /**
     * Reads the file of the properties.
     *
     * @return false when there is no file
     */
    public boolean load() {

        if (fileName == null || !new File(fileName).exists()) {
            return false;
        }

        try (InputStream in = new FileInputStream(fileName)) {
            stringProps.load(in);

            return true;
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(e, 27, 0, new Object[] {
                e.toString(), fileName
            });
        }
    }

    /**
     * Writes the file of the properties.
     */
    public void save() {

        if (fileName == null) {
            return;
        }

        File file = new File(fileName);

        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }

        try (OutputStream out = new FileOutputStream(file)) {
            stringProps.store(out, null);
        } catch (IOException e) {
            Trace.logError(this, "Unable to save " + fileName + ": " + e.getMessage());

            throw com.alvitra.ds.error.Error.error(e, 27, 0, new Object[] {
                e.toString(), fileName
            });
        }
    }

    public String getFileName() {
        return fileName;
    }
}
