/*
 * Application subclass that, when the process starts, publishes shared static handles: the
 * context, an opened Database, a lifecycle callback service and a typeface loaded from assets.
 */
package com.pririmex.offlinesurveys.Models;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.services.LifecycleService;

import net.sqlcipher.database.SQLiteDatabase;

public class QApplication extends Application {

    private static LifecycleService lifecycleService;

    public static Context context;
    public static Database database;
    public static Typeface HVN;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else, since static code such as Parser's ROOT reads
        // QApplication.context.
        context = this;
        database = new Database(context);
        database.open();

        lifecycleService = new LifecycleService(context);
        // Registered so the service receives callbacks for every activity of the app.
        registerActivityLifecycleCallbacks(lifecycleService);
        // The native SQLCipher libraries are loaded only when the encrypted database is in use.
        if(CryptionTools.useEncryptedDB()) {
            SQLiteDatabase.loadLibs(context);
        }

        MainActivity.returningFromBackground = true;
        HVN = Typeface.createFromAsset(getAssets(),  "fonts/HelveticaNeue.otf");
    }

    public static LifecycleService getLifecycleService() {
        return lifecycleService;
    }
}
