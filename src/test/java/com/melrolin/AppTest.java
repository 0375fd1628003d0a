package com.melrolin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: each starts with an empty database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void resetStatics() {
        Host.reset();
    }

    @After
    public void stopPlaybackServices() {
        Host.stopPlaybackServices();
    }
}
