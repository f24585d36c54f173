/*
 * Writes debug, audit and stack-trace lines to standard output, each prefixed with a timestamp
 * from one shared formatter; audit and stack-trace lines also carry a tag.
 */
package com.pririmex.offlinesurveys.QFramework;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All app logging should occur through this class
 */
public class QLog {

    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd::HH:mm:ss");

    public static void debugLog(String debugText) {
        // Any logging done here will go to the console stream
        Date date = new Date();
        System.out.println(dateFormat.format(date) + " " + debugText);
    }

    public static void auditLog(String auditText) {
        Date date = new Date();
        System.out.println(dateFormat.format(date) + " [Audit] " + auditText);
    }

    public static void printError(Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full trace, including any causes, is rendered to a string so it prints after a
        // single timestamp.
        ex.printStackTrace(pw);
        String stackTrace = sw.toString();
        Date date = new Date();
        System.out.println(dateFormat.format(date) + " [StackTrace] " + stackTrace);
    }

}
