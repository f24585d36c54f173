/*
 * zipFolder copies every file of the log directory into one fixed zip under files/backup and
 * replaces the previous zip. sendBackup attaches that same file through a content URI. The two
 * share only getBackupFile and nothing else, so zipFolder has to run first for the mail to carry
 * the current logs.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Diagnostic backup: the app's log folder (where MainActivity.redirectOutputToFile writes) zipped
 * and offered to a mail app. It needs no user and no database.
 */
public class BackupUtil {

    /**
     * getUriForFile looks this authority up among the app's declared file providers, and the zip
     * has to lie under one of that provider's configured paths.
     */
    private static final String AUTHORITY = "com.pririmex.offlinesurveys.provider";

    private static File getBackupFile() {
        File folder = new File(QApplication.context.getFilesDir(), "backup");
        // Creates the folder on first use; if it already exists the call changes nothing.
        folder.mkdirs();
        return new File(folder, "backup.zip");
    }

    public static void zipFolder() throws IOException {
        File logFolder = QApplication.context.getDir("log", Context.MODE_PRIVATE);
        // FileOutputStream truncates an existing zip, so each call starts a fresh archive.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(getBackupFile()));
        try {
            File[] files = logFolder.listFiles();
            byte[] buffer = new byte[8192];
            // listFiles gives null when the directory cannot be listed, and then the zip is
            // written with no entries.
            for (File file : files == null ? new File[0] : files) {
                // Prefixed with "log/", so the files unpack into a log folder.
                zip.putNextEntry(new ZipEntry("log/" + file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    /** Starts an e-mail intent with the zip attached; ActivityNotFoundException reaches the caller. */
    public static void sendBackup(Context ctx, String deviceId) {
        Uri uri = FileProvider.getUriForFile(ctx, AUTHORITY, getBackupFile());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Offline Surveys diagnostic backup: " + deviceId);
        intent.putExtra(Intent.EXTRA_TEXT, "Device ID: " + deviceId);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving mail app read the content URI without a permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(intent);
    }
}
