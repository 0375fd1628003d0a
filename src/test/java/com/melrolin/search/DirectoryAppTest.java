package com.melrolin.search;

import com.melrolin.App;
import com.melrolin.AppTest;
import com.melrolin.campaigns.storage.CampaignsLoader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import directory.DirectoryServer;

/**
 * Tests of the app with the directory stand-in on this machine, the app's "directory_server"
 * setting pointing at it.
 */
public abstract class DirectoryAppTest extends AppTest {
    protected DirectoryServer server;

    @Before
    public void startDirectory() throws Exception {
        // The campaigns are loaded once per process: the last test's must not be reused.
        java.lang.reflect.Field campaigns = CampaignsLoader.class.getDeclaredField("sInstance");
        campaigns.setAccessible(true);
        campaigns.set(null, null);
        server = new DirectoryServer();
        App.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("directory_server", server.address()).commit();
    }

    @After
    public void stopDirectory() {
        server.close();
    }
}
