package com.tornedex.lucidpod.service;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.data.DownloadListener;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.standin.DeviceApplication;
import com.tornedex.lucidpod.standin.DownloadManagerStandIn;
import com.tornedex.lucidpod.standin.PodcastHosts;
import com.tornedex.lucidpod.standin.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void failedDownloadClearsTheEpisodesDownloadState() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Episode episode = Fixtures.episode(podcast.podcastId, "Episode 1: Hello, world");
        episode.getInfo().mediaUrl = PodcastHosts.base() + "/audio/missing.wav";
        episode.save();

        BackgroundService.startDownload(episode);
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        DeviceApplication.waitFor(() -> {
            try (Cursor failed = downloads.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_FAILED))) {
                return failed.getCount() == 1 && !Episode.load(podcast.podcastId, episode.getEpisodeId()).isInDownloadTab();
            }
        });
        DeviceApplication.settle();

        Episode failed = Episode.load(podcast.podcastId, episode.getEpisodeId());
        assertEquals(-1, failed.getDownloadId());
        assertFalse(failed.hasDownloadFile());
        assertEquals(0, PodcastItem.findById(podcast.podcastId).downloadedCount);
    }

    @Test
    public void onlyOneFeedSyncRunsForAPodcastAtATime() {
        PodcastItem podcast = Fixtures.stored("tech.xml");

        BackgroundService.startPodcastRssSync(podcast.podcastId);
        BackgroundService.startPodcastRssSync(podcast.podcastId);
        DeviceApplication.waitFor(() -> Fixtures.episodes(podcast.podcastId, 0).size() == 3);
        DeviceApplication.settle();

        assertEquals(3, PodcastItem.findById(podcast.podcastId).unfinishedCount);
    }

    @Test
    public void aDownloadEndingJustBeforeAProgressPollIsStillRecorded() throws InterruptedException {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Episode episode = Fixtures.episode(podcast.podcastId, "Episode 1: Hello, world");
        DownloadManagerStandIn.holdDownloads(true);
        BackgroundService.startDownload(episode);
        DeviceApplication.settle();

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        DownloadManagerStandIn.holdDownloads(false);
        for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("download-")); i++) {
            Thread.sleep(10);
        }
        DeviceApplication.settle();

        assertTrue(Episode.load(podcast.podcastId, episode.getEpisodeId()).hasDownloadFile());
        assertEquals(1, PodcastItem.findById(podcast.podcastId).downloadedCount);
    }

    @Test
    public void aConnectionUnboundBeforeItConnectsHearsNothing() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        List<Episode> heard = new ArrayList<>();
        BackgroundServiceConnection connection = new BackgroundServiceConnection(App.context) {
            @Override
            public void onDownloadEvent(Episode episode, DownloadListener.Event event) {
                heard.add(episode);
            }
        };

        connection.bind();
        connection.unbind();
        Fixtures.download(Fixtures.episode(podcast.podcastId, "Episode 1: Hello, world"));
        assertEquals(0, heard.size());
    }

    @Test
    public void aDestroyedServiceRunsNoMoreSyncTicks() {
        PodcastItem stale = Fixtures.stored("tech.xml");
        BackgroundService.startRssSyncScheduler();
        DeviceApplication.settle();

        ServiceHost.running(BackgroundService.class).onDestroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        DeviceApplication.settle();
        assertEquals(0, Fixtures.episodes(stale.podcastId, 0).size());
    }
}
