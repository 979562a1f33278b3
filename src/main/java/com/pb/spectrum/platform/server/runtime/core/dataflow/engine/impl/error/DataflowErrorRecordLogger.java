package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends captured error records and stack trace to the server error log.
 *
 */
public class DataflowErrorRecordLogger {
    private static final Logger logger = LoggerFactory.getLogger(DataflowErrorRecordLogger.class);
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss SSS";

    private LoggingConfigurationProvider loggingConfigProvider;
    private File logFile;
    private String errorLogFilename;
    private String logsDir;

    /**
     * Constructor.
     */
    public DataflowErrorRecordLogger() {
    }

    /**
     * Injects the logging configuration Provider.
     * @param loggingConfigProvider Provider responsible for retrieving logging configuration values.
     */
    public void setLoggingConfigProvider(LoggingConfigurationProvider loggingConfigProvider) {
        this.loggingConfigProvider = loggingConfigProvider;
    }

    /**
     * Injects the name of the dataflow error log file.
     * @param errorLogFilename Name of the dataflow error log file, appended to the logs directory.
     */
    public void setErrorLogFilename(String errorLogFilename) {
        this.errorLogFilename = errorLogFilename;
    }

    /**
     * Injects the path to the server logs directory.
     * @param logsDir Path to the server logs directory.
     */
    public void setLogsDir(String logsDir) {
        this.logsDir = logsDir;
    }

    /**
     * Initialize the File for Dataflow error records (and stack traces).
     */
    public void initialize() {
        logFile = new File(logsDir + errorLogFilename);
    }

    /**
     * Append the captured error to the Dataflow error log file.
     * @param error Dataflow error captured.
     */
    public void log(DataflowError error) {

        if (error == null || error.getRunMode().equals(RunMode.INSPECTION) || !loggingConfigProvider.getLogLastRecordReadOnError()) {
            //Don't log these situations
            return;
        }

        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true));) {
            //Write exception
            out.println(formatTimestamp(error.getTimestamp()) + " | " + error.getDataflow() + " | " + error.getThrower()
                    + " | " + error.getRunMode() + " mode");
            if (error.getLastReadData() != null) {
                out.println("Last record read: " + error.getLastReadData());
            }
            out.println(error.getStackTrace());
        } catch (IOException e) {
            logger.warn("Unable to write to error record log file: " + logFile + " (" + e.getMessage() + ")");
            logger.debug("Error log file exception", e);
        }
    }

    /**
     * Format the date object to a string.
     * @param d Date to format as a string.
     * @return error timestamp, e.g., 2018/01/01 14:11:10 182
     */
    private String formatTimestamp(Date d) {
        SimpleDateFormat dateFormater = new SimpleDateFormat(DATE_FORMAT);
        return dateFormater.format(d);
    }
}
