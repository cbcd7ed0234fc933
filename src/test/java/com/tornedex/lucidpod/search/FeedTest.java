package com.tornedex.lucidpod.search;

import android.net.Uri;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.standin.DeviceApplication;
import com.tornedex.lucidpod.standin.PodcastHosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private static class Results implements FeedListener<PodcastItem> {
        final List<PodcastItem> items = new ArrayList<>();
        boolean finished = false;

        @Override
        public void onItem(PodcastItem item) {
            items.add(item);
        }

        @Override
        public void onItemAt(PodcastItem item, int index) {
        }

        @Override
        public void onFinish(boolean canceled, int rowId) {
            finished = true;
        }
    }

    private static List<PodcastItem> find(String query) {
        Results results = new Results();
        new PodcastSearchFeed(query, results).executeOnExecutor(App.getExecutor());
        DeviceApplication.waitFor(() -> results.finished);
        return results.items;
    }

    @Before
    public void open() {
        Fixtures.open();
    }

    @Test
    public void addressesGoToTheFeedAndOtherTextToTheSearchService() {
        String feed = PodcastHosts.base() + "/feeds/history.xml";

        assertEquals(feed, find("  " + feed + " ").get(0).info.feedUrl);
        assertEquals(feed, find("History").get(0).info.feedUrl);
        assertEquals(0, find("history rss").size());
        assertEquals(0, find("no such podcast").size());
    }

    @Test
    public void channelImageFromItunesOrImageTagOrNone() {
        PodcastItem tech = find(PodcastHosts.base() + "/feeds/tech.xml").get(0);
        PodcastItem garden = find(PodcastHosts.base() + "/feeds/garden.xml").get(0);
        PodcastItem history = find(PodcastHosts.base() + "/feeds/history.xml").get(0);

        assertEquals(PodcastHosts.base() + "/art/tech.png", tech.info.imageUrl);
        assertEquals(PodcastHosts.base() + "/art/garden.png", garden.info.imageUrl);
        assertEquals("Seasonal advice for small gardens.", garden.info.author);
        assertEquals("", history.info.imageUrl);
        assertEquals("Marcus Stone", history.info.author);
    }

    @Test
    public void documentPickedFromAFileListsOpmlOutlinesButNoRssChannel() throws Exception {
        File opml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.opml");
        Files.write(opml.toPath(), ("<opml><body><outline text=\"A\" type=\"rss\" xmlUrl=\"http://a/rss\"/>"
                + "<outline text=\"B\" type=\"RSS\" xmlUrl=\"http://b/rss\"/></body></opml>").getBytes(StandardCharsets.UTF_8));
        File rss = new File(RuntimeEnvironment.getApplication().getCacheDir(), "feed.xml");
        Files.write(rss.toPath(), "<rss><channel><title>C</title></channel></rss>".getBytes(StandardCharsets.UTF_8));

        Results fromOpml = new Results();
        new PodcastSearchFeed(Uri.fromFile(opml), fromOpml).executeOnExecutor(App.getExecutor());
        Results fromRss = new Results();
        new PodcastSearchFeed(Uri.fromFile(rss), fromRss).executeOnExecutor(App.getExecutor());
        DeviceApplication.waitFor(() -> fromOpml.finished && fromRss.finished);

        assertEquals(1, fromOpml.items.size());
        assertEquals("http://a/rss", fromOpml.items.get(0).info.feedUrl);
        assertEquals(0, fromRss.items.size());
    }

    @Test
    public void episodeWithALengthThatIsNotANumberKeepsItsOtherFields() {
        PodcastItem garden = Fixtures.synced("garden.xml", 2);

        Episode episode = Fixtures.episode(garden.podcastId, "Planting bulbs");
        assertEquals(0, episode.getInfo().size);
        assertTrue(episode.getInfo().mediaUrl.endsWith("/audio/45/garden-1.wav"));
        assertEquals(600044, Fixtures.episode(garden.podcastId, "Winter pruning").getInfo().size);
    }
}
