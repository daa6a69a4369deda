/*
 * Keeps a daily, size-capped log file and a separate timing log under name/Logs in external
 * storage, using only static state. name must be set before createNewLog, which checks the storage
 * permission, creates the directories and picks today's log file. writeLog then appends
 * timestamped lines and switches to a new file when the day changes. The clear and list helpers
 * work on the same directory, and write failures are swallowed so logging never throws to callers.
 */
package pl.elnobex.lbx_android.common;

import unnamed.DeviceUtils;
import android.Manifest;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MMLogManager {

    public static SimpleDateFormat timeFormatter;
    private static SimpleDateFormat timestampFormatter;
    /**
     * Set whenever writeLog switches files and compared with the current time through
     * DeviceUtils.isSameDay.
     */
    private static long lastTime;

    public static File logFile;
    private static File timesFile;
    public static File mainDir;

    public static String name;

    public static void createNewLog(Context context){
        if(!DeviceUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            printLog("No WRITE_EXTERNAL_STORAGE permission");
            return;
        }
        createFile();
    }

    public static void setTimeFormatters(){
        if(timeFormatter == null){
            timeFormatter = new SimpleDateFormat("yyyy-MM-dd");
        }
        if(timestampFormatter == null){
            timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        }
    }

    private static void createFile(){
        setTimeFormatters();
        try {
            File externalDir = Environment.getExternalStorageDirectory();

            // mkdir creates only one level, so the app directory must exist before its Logs
            // subdirectory is made.
            File appDir = new File(externalDir, name);
            if (!appDir.exists()) {
                appDir.mkdir();
            }

            mainDir = new File(externalDir, name + "/Logs");
            if (!mainDir.exists()) {
                mainDir.mkdir();
            }
            logFile = new File(mainDir, "log_"+ timeFormatter.format(new Date()) + ".log");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printLog(String string){
    }

    public static void writeLog(String logString) {
        setTimeFormatters();
        printLog(logString);
        try {
            // Needs createNewLog to have set logFile and mainDir first; otherwise the exception is
            // caught and nothing is written.
            if(!logFile.exists() || !DeviceUtils.isSameDay(lastTime, System.currentTimeMillis())){
                lastTime = System.currentTimeMillis();
                logFile = new File(mainDir, "log_"+ timeFormatter.format(new Date()) + ".log");
            }

            // Truncate the log once it grows past 10 MB
            boolean clean = (logFile.length()/1024/1024) > 10;

            if(clean){
                PrintWriter pw = new PrintWriter(logFile);
                pw.print("");
                pw.close();
            }

            try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                // Each line holds the millisecond timestamp, a fixed bracketed tag, the message
                // and a newline. getBytes uses the platform default charset.
                logString = timestampFormatter.format(System.currentTimeMillis()) + " ["+ "1.3.16" +"]    " + logString + "\n";
                fos.write(logString.getBytes());
                fos.flush();
                fos.close();
            }

        } catch (Exception e) {
        }
    }

    public static void writeLogTimes(String logString) {
        printLog(logString);
        try {
            // Relies on the formatters and mainDir already being set by createNewLog or writeLog;
            // otherwise the exception is caught and the line is dropped.
            timesFile = new File(mainDir, "times_"+ timeFormatter.format(new Date()) + ".log");

            try (FileOutputStream fos = new FileOutputStream(timesFile, true)) {
                logString = timestampFormatter.format(System.currentTimeMillis()) + "    " + logString + "\n";
                fos.write(logString.getBytes());
                fos.flush();
                fos.close();
            }

        } catch (Exception e) {
        }
    }

    public static void clearLogsOlderThan(int days){
        File externalDir = new File(Environment.getExternalStorageDirectory(), name + "/Logs/");
        if(externalDir.exists()){
            File[] filesList = externalDir.listFiles();
            if(filesList == null) return;
            // Casting to long before multiplying keeps large day counts from overflowing int; 7
            // days gives 604,800,000 ms. Empty files are deleted whatever their age.
            long span = (long) days * 24 * 60 * 60 * 1000;
            for(File f : filesList) {
                if (f.lastModified() <= System.currentTimeMillis() - span || f.length() == 0) {
                    f.delete();
                }
            }
        }
    }

    public static void clearLogs(){
        File externalDir = new File(Environment.getExternalStorageDirectory(), name + "/Logs/");
        if(externalDir.exists()){
            File[] filesList = externalDir.listFiles();
            if(filesList == null) return;
            for(File f : filesList){
                f.delete();
            }
        }
    }

    /**
     * Returns null when the directory is missing and also when listFiles fails.
     */
    public static File[] getFiles(){
        File externalDir = new File(android.os.Environment.getExternalStorageDirectory(), name + "/Logs/");
        if(externalDir.exists()){
            File[] filesList = externalDir.listFiles();
            return filesList;
        }
        else{
            return null;
        }
    }

}
