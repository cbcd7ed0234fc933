package com.tornedex.lucidpod.ui;

import android.support.design.widget.TabLayout;

import com.niklabs.lucidpod.R;
import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.data.DbHelper;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.standin.DeviceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothTabsOpensTheDatabaseLoadsPricesAndSchedulesSync() {
        PodcastItem stale = Fixtures.stored("tech.xml");
        MainActivity activity = Fixtures.launch();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("My podcasts", tabs.getTabAt(0).getText());
        assertEquals("In progress", tabs.getTabAt(1).getText());
        assertNotNull(DbHelper.getReadableDb());
        assertEquals("€5.49", App.getBilling().findProduct("donate_xl").price);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        DeviceApplication.waitFor(() -> Fixtures.episodes(stale.podcastId, 0).size() == 3);
    }
}
