package com.pririmex.offlinesurveys;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static Process platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = Host.platform();
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        Host.stop(platform);
    }

    /** J2: signing in (an id_token whose payload holds '-' and '_') stores the user and fetches the surveys. */
    @Test
    public void signInStoresUserAndFetchesSurveys() throws Exception {
        Host.startSignedIn("rc.user@example.com");

        QUser user = QApplication.database.getUser();
        assertEquals("rc.user@example.com", user.getUsername());
        assertEquals("https://local.pririmex.com", user.baseUrl());
        assertEquals(QUser.ContactType.RC, user.getContactType());
        assertEquals(5, QApplication.database.getSurveys().size());
    }
}
