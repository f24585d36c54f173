package com.pririmex.offlinesurveys;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that need the platform's servers: the stand-in runs for the whole test class. */
public abstract class OnPlatform {

    private static Process platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = Host.platform();
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        Host.stop(platform);
    }
}
