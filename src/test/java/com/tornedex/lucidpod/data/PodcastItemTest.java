package com.tornedex.lucidpod.data;

import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.standin.DeviceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PodcastItemTest {

    @Test
    public void toggleSubscriptionInsertsOnceThenSoftDeletesAndIgnoresUnloadedItems() {
        Fixtures.open();
        PodcastItem unloaded = Fixtures.podcast("tech.xml");
        unloaded.loaded = false;
        assertFalse(PodcastItem.toggleSubscription(unloaded));
        assertEquals(0, DbCache.getInstance().getAllPodcasts().size());

        PodcastItem podcast = Fixtures.podcast("tech.xml");
        assertTrue(PodcastItem.toggleSubscription(podcast));
        assertTrue(podcast.isInDb());
        int id = podcast.podcastId;
        DeviceApplication.waitFor(() -> Fixtures.episodes(id, 0).size() == 3);
        assertFalse(PodcastItem.toggleSubscription(Fixtures.podcast("tech.xml")));
        assertEquals(1, DbCache.getInstance().getAllPodcasts().size());

        assertTrue(PodcastItem.toggleSubscription(podcast));
        assertFalse(podcast.isInDb());
        assertEquals(-1, podcast.podcastId);
        assertEquals(0, DbCache.getInstance().getAllPodcasts().size());
        DeviceApplication.waitFor(() -> PodcastItem.findById(id) == null);
        assertEquals(0, Fixtures.episodes(id, 0).size());
    }

    @Test
    public void countsStopAtZero() {
        PodcastItem podcast = Fixtures.stored("tech.xml");
        PodcastItem.incUnfinished(podcast.podcastId, 2);
        PodcastItem.incUnfinished(podcast.podcastId, -3);
        PodcastItem.incDownloaded(podcast.podcastId, 1);
        PodcastItem.incDownloaded(podcast.podcastId, -2);

        assertEquals(0, PodcastItem.findById(podcast.podcastId).unfinishedCount);
        assertEquals(0, PodcastItem.findById(podcast.podcastId).downloadedCount);
    }

    @Test
    public void sameFeedByAddressOrByTitleAndAuthor() {
        Fixtures.open();
        PodcastItem podcast = Fixtures.podcast("tech.xml");
        PodcastItem moved = Fixtures.podcast("tech.xml");
        moved.info.feedUrl = "http://example.org/other.xml";
        PodcastItem otherAuthor = Fixtures.podcast("tech.xml");
        otherAuthor.info.feedUrl = "http://example.org/other.xml";
        otherAuthor.info.author = "Someone Else";

        assertTrue(podcast.isSameFeed(Fixtures.podcast("tech.xml")));
        assertTrue(podcast.isSameFeed(moved));
        assertFalse(podcast.isSameFeed(otherAuthor));
    }
}
