/*
 * Runs JDK logging as a studio service: on start it points commons-logging at the JDK logger,
 * makes a log directory under the system temp dir, loads the bundled logging.properties, then
 * applies the per-logger levels saved earlier in that directory. The level map built at start is
 * what getLoggingLevels hands out and setLoggingLevel edits. saveLoggingLevels writes it back as
 * "<name>.level" properties, and stopService saves once more before resetting the LogManager. Each
 * public method first calls assertServiceRunning, since the fields are only set between start and
 * stop.
 */
package com.drasatia.studio.core.logging;

import com.drasatia.common.util.ThreadDump;
import com.drasatia.studio.core.service.AbstractStudioService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Service to manage the JDK logging layer.
 */
public final class JDKLogConfig extends AbstractStudioService {

    private static final String CONFIG_FILE_NAME = "logging.properties";

    private File mLogDirectory;

    private File mConfigFile;

    private Map<String, Level> mLoggingLevels;

    protected void startService() throws Exception {
        // Selects the commons-logging JDK 1.4 adapter, so libraries logging through
        // commons-logging reach the LogManager configured below.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");

        mLogDirectory = new File(System.getProperty("java.io.tmpdir"), "com.drasatia.studio/log");
        // mkdirs returns false for a directory that already exists, so isDirectory is checked
        // first; if a plain file has this name, both are false and start fails.
        boolean logDirectoryExists = mLogDirectory.isDirectory() || mLogDirectory.mkdirs();
        validateIsTrue(logDirectoryExists, "Unable to create log directory");

        // Replaces the whole LogManager configuration with the classpath copy; the root level it
        // sets is what loadLoggingLevels then records under the "" key.
        LogManager.getLogManager().readConfiguration(getClass().getResourceAsStream("/" + CONFIG_FILE_NAME));
        // The user's saved levels live in the temp log directory, apart from the read-only
        // classpath copy.
        mConfigFile = new File(mLogDirectory, CONFIG_FILE_NAME);

        // Insertion order is kept, so the TreeMap in loadLoggingLevels gives a name-sorted start
        // and later additions follow at the end.
        mLoggingLevels = new LinkedHashMap<String, Level>();
        loadLoggingLevels();

    }

    protected void stopService() throws Exception {
        // Saving comes before the fields are cleared; if it throws, stopService stops here and no
        // reset happens.
        saveLoggingLevelsImpl();
        mLoggingLevels = null;
        mConfigFile = null;

        LogManager logManager = LogManager.getLogManager();
        // reset closes all handlers and drops the levels set on loggers.
        logManager.reset();

        mLogDirectory = null;
    }

    /**
     * The configuration file may not be there; it may occur that we haven't stored the configuration before. Let's
     * read the global config first (in case it's activated), then override with anything that comes from the
     * properties file.
     *
     * @throws Exception on errors reading the config file.
     */
    private void loadLoggingLevels() throws Exception {
        Map<String, Level> logLevels = new TreeMap<String, Level>();
        LogManager logManager = LogManager.getLogManager();

        Logger rootLogger = logManager.getLogger("");
        if (rootLogger != null && rootLogger.getLevel() != null) {
            // The root goes under "", which saves as ".level", the root key in logging.properties;
            // on reload removeEnd turns ".level" back into "".
            logLevels.put("", rootLogger.getLevel());
        }

        if (mConfigFile.exists()) {
            Properties properties = new Properties();
            properties.load(new FileInputStream(mConfigFile));

            Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
            for (Map.Entry<Object, Object> entry : entrySet) {
                String loggerName = entry.getKey().toString();
                // "com.foo.level" becomes "com.foo"; a key without the suffix is used as it is.
                loggerName = StringUtils.removeEnd(loggerName, ".level");
                // Level.parse throws IllegalArgumentException on an unknown level name, which
                // makes start fail.
                Level level = Level.parse(entry.getValue().toString());
                logLevels.put(loggerName, level);
                // Applied at once; getLogger creates the logger if it does not exist yet.
                Logger.getLogger(loggerName).setLevel(level);
            }
        }

        mLoggingLevels.putAll(logLevels);
    }

    /**
     * Saves the logging level config in the local log manager config.
     *
     * @return true on successful save, false otherwise.
     */
    public boolean saveLoggingLevels() {
        assertServiceRunning();
        try {
            return saveLoggingLevelsImpl();
        } catch (Exception e) {
            mLogger.log(Level.WARNING, "Unable to save log configuration", e);
            return false;
        }
    }

    /**
     * @return true on success. False otherwise.
     * @throws Exception on I/O problems saving the configuration.
     */
    private boolean saveLoggingLevelsImpl() throws Exception {
        Properties properties = new Properties();

        Set<Map.Entry<String, Level>> entrySet = mLoggingLevels.entrySet();
        for (Map.Entry<String, Level> entry : entrySet) {
            // getName gives names such as "FINE", which Level.parse reads back on the next start.
            properties.setProperty(entry.getKey() + ".level", entry.getValue().getName());
        }

        // The file is written anew each time, so entries removed from the map disappear from it;
        // openOutputStream also creates missing parent directories.
        try (OutputStream outputStream = FileUtils.openOutputStream(mConfigFile)) {
            properties.store(outputStream, null);
        }
        return true;
    }

    public Map<String, Level> getLoggingLevels() {
        assertServiceRunning();
        // Returns the live map, not a copy; the UI fills its table from it.
        return mLoggingLevels;
    }

    public boolean setLoggingLevel(String pLoggerName, Level pLevel) {
        assertServiceRunning();
        Logger logger = Logger.getLogger(pLoggerName);
        // A null level clears the logger's own level, so it inherits from its parent.
        logger.setLevel(pLevel);

        if (pLevel == null) {
            // Returns false when the name had no entry in the map.
            return (mLoggingLevels.remove(pLoggerName) != null);
        } else {
            mLoggingLevels.put(pLoggerName, pLevel);
            return true;
        }
    }

    /**
     * Performs a thread dump and puts it in the log directory.
     */
    public void doThreadDump() {
        assertServiceRunning();

        // The timestamp has one-second resolution, so two dumps in the same second write to the
        // same file.
        String dumpFileName = "thread-dump-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".log";
        File dumpFile = new File(mLogDirectory, dumpFileName);
        mLogger.log(Level.INFO, "Creating thread dump in: " + dumpFile.getAbsolutePath());
        try {
            try (OutputStream outputStream = FileUtils.openOutputStream(dumpFile)) {
                ThreadDump.doThreadDump(outputStream);
            }
        } catch (IOException e) {
            mLogger.log(Level.WARNING, "Error creating thread dump", e);
        }
    }
}
