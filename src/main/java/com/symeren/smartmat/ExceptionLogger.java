/*
 * Writes each exception to its own timestamped .bug file in the app's external files directory,
 * and can list or delete those files. Log names the file from the local time, then writes the
 * class name, the message and the stack trace as separate sections.
 */
package com.symeren.smartmat;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

class ExceptionLogger {

    static File GetLogDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    static File GetLogFile(Context context, String name) {
        return new File(GetLogDir(context), name);
    }

    static File[] ListLogFiles(Context context) {
        return GetLogDir(context).listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Only names ending in .bug count, which matches the suffix GetLogFileName adds.
                return name.endsWith(".bug");
            }
        });
    }

    static void ClearLogFiles(Context context) {
        final File[] files = ListLogFiles(context);

        // listFiles returns null when the directory cannot be read, so nothing is deleted then.
        if (files != null)
            for (File file : files)
                file.delete();
    }

    // ********** Exception Logging **********

    private static String GetLogFileName() {
        Calendar instance = Calendar.getInstance();

        int year = instance.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0, hence the +1.
        int month = instance.get(Calendar.MONTH) + 1 - 0;
        int day = instance.get(Calendar.DAY_OF_MONTH);
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        int minute = instance.get(Calendar.MINUTE);
        int second = instance.get(Calendar.SECOND);
        int millisecond = instance.get(Calendar.MILLISECOND);

        // Locale.US keeps the digits ASCII; the fields are zero-padded, so 9:05:03.007 becomes the
        // 090503-007 part of the name.
        return String.format(Locale.US, "%04d%02d%02d-%02d%02d%02d-%03d.bug", //
                year, month, day, hour, minute, second, millisecond);
    }

    static void Log(Context context, Throwable ex) {
        FileWriter fw = null;
        try {
            File file = GetLogFile(context, GetLogFileName());
            // false truncates any existing file with the same name.
            fw = new FileWriter(file, false);
            String name = ex.getClass().getSimpleName();

            fw.write("\r\n(((Name)))\r\n");
            fw.write(((name == null) ? "null" : name));

            String msg = ex.getMessage();
            fw.write("\r\n(((Message)))\r\n");
            fw.write(((msg == null) ? "null" : msg));

            fw.write("\r\n(((Stack)))\r\n");
            ex.printStackTrace(new PrintWriter(fw));

            fw.flush();
        } catch (Exception ex2) {
            if (Config.logging)
                TLog.logException(ex2);
        } finally {
            Utils.ForceClose(fw);
        }
    }
}
