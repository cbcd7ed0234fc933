/*
 * Robolectric tests of SearchActivity, which takes a search term, a feed address or an OPML
 * address, and of its import and subscribe actions. The search helper starts the activity from a
 * launched MainActivity the way the app does, waits until the result list holds the expected
 * number of rows, then settles the remaining work. Results come from the podcast hosts that
 * DeviceApplication routes requests to, so the titles and counts checked here are those of the
 * served feeds.
 */
package com.tornedex.lucidpod.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.niklabs.lucidpod.R;
import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.standin.DeviceApplication;
import com.tornedex.lucidpod.standin.PodcastHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import static com.tornedex.lucidpod.Fixtures.row;
import static com.tornedex.lucidpod.Fixtures.rows;
import static com.tornedex.lucidpod.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Search opened from the running app, as its search field and links open it. */
    static SearchActivity search(MainActivity main, String query, int results) {
        SearchActivity.startWithQuery(main, query);
        SearchActivity activity = Fixtures.next(main, SearchActivity.class);
        // Results load in the background, so the row count is polled on the main thread. With 0
        // expected, the wait ends at once on an empty list, and only the settle() below lets the
        // search finish.
        DeviceApplication.waitFor(() -> rows(activity.getWindow().getDecorView(), R.id.podcast_list).size() == results);
        DeviceApplication.settle();
        return activity;
    }

    @Test
    public void feedAddressGivesOneResultFromItsChannel() {
        SearchActivity activity = search(Fixtures.launch(), PodcastHosts.base() + "/feeds/tech.xml", 1);

        View row = row(activity.getWindow().getDecorView(), R.id.podcast_list, "Tech Talk Daily");
        // The row's author field is expected to hold the channel's description line.
        assertEquals("Short daily talks about software and the people who write it.", text(row, R.id.author));
        assertEquals("Subscribe", text(row, R.id.btn_subscribe));
    }

    @Test
    public void opmlAddressListsItsRssOutlines() {
        // The OPML file served at /podcasts.opml lists three RSS outlines, so three rows are
        // awaited.
        SearchActivity activity = search(Fixtures.launch(), PodcastHosts.base() + "/podcasts.opml", 3);

        assertEquals("Rosa Green", text(row(activity.getWindow().getDecorView(), R.id.podcast_list, "The Garden Hour"), R.id.author));
    }

    @Test
    public void importFromFileListsTheFeedsOfThePickedOpmlFile() throws Exception {
        // A query that finds nothing leaves the list empty, so the three rows awaited later can
        // only come from the imported file.
        SearchActivity activity = search(Fixtures.launch(), "no such podcast", 0);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "subscriptions.opml");
        try (InputStream in = new URL(PodcastHosts.base() + "/podcasts.opml").openStream()) {
            // Copies the same OPML the host serves into the app's cache, giving the picker a local
            // file with its three feeds.
            Files.copy(in, picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        shadowOf(activity).clickMenuItem(R.id.action_import);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Answers the chooser as a file picker would, with RESULT_OK and the file's URI as data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        DeviceApplication.waitFor(() -> rows(activity.getWindow().getDecorView(), R.id.podcast_list).size() == 3);
    }

    @Test
    public void subscribeStoresThePodcastSyncsItAndUpdatesMyPodcasts() {
        MainActivity main = Fixtures.launch();
        SearchActivity activity = search(main, "tech", 1);

        View row = row(activity.getWindow().getDecorView(), R.id.podcast_list, "Tech Talk Daily");
        row.findViewById(R.id.btn_subscribe).performClick();
        // Subscribing shows a toast and changes the button text right away, before any sync has
        // run.
        assertEquals("Subscribed", ShadowToast.getTextOfLatestToast());
        assertEquals("Subscribed", text(row, R.id.btn_subscribe));

        List<PodcastItem> stored = com.tornedex.lucidpod.data.DbCache.getInstance().getAllPodcasts();
        assertEquals(1, stored.size());
        // The sync runs in the background; waiting for the feed's three stored episodes shows that
        // it finished.
        DeviceApplication.waitFor(() -> Fixtures.episodes(stored.get(0).podcastId, 0).size() == 3);
        DeviceApplication.settle();
        // After settling, the podcast must show up on MainActivity's first page.
        row(Fixtures.page(main, 0), R.id.podcast_list, "Tech Talk Daily");
    }
}
