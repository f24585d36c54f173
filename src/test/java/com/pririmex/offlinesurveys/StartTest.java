package com.pririmex.offlinesurveys;

import com.pririmex.offlinesurveys.Models.EncryptedDatabase;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.ViewControllers.LoginView;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.ViewControllers.SettingsModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** J1: the app starts, migrates to the encrypted database and, with no user, asks to sign in. */
    @Test
    public void startMigratesAndAsksToSignIn() throws Exception {
        MainActivity main = Host.start();

        assertTrue(QApplication.database instanceof EncryptedDatabase);
        assertTrue(QApplication.database.isOpen());
        assertNull(QApplication.database.getUser());
        assertEquals(0, QApplication.database.getSurveys().size());

        SettingsModal settings = Host.next(main, SettingsModal.class).get();
        Host.next(settings, LoginView.class);
    }
}
