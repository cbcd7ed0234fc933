package com.tornedex.lucidpod.data;

import android.database.sqlite.SQLiteDatabase;

import com.tornedex.lucidpod.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /** Stores a podcast with its episodes and a cached URL, then reopens the database as version. */
    private static PodcastItem reopenAs(int version) {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        UrlCacheItem.getOrCreateFile(podcast.info.imageUrl, null);
        SQLiteDatabase db = DbHelper.getWritableDb();
        db.setVersion(version);
        DbHelper.release();
        DbHelper.init(RuntimeEnvironment.getApplication());
        DbHelper.getWritableDb();
        return podcast;
    }

    @Test
    public void upgradeKeepsPodcastsEpisodesAndCachedUrls() {
        PodcastItem podcast = reopenAs(40);

        PodcastItem kept = PodcastItem.findById(podcast.podcastId);
        assertEquals("Tech Talk Daily", kept.info.title);
        assertEquals(3, kept.unfinishedCount);
        assertEquals(3, Fixtures.episodes(podcast.podcastId, 0).size());
        assertEquals(1, UrlCacheItem.queryAll(DbHelper.getReadableDb()).getCount());
        assertNotNull(Episode.load(podcast.podcastId, 2));
    }

    @Test
    public void downgradeRecreatesEmptyTables() {
        PodcastItem podcast = reopenAs(42);

        assertNull(PodcastItem.findById(podcast.podcastId));
        assertEquals(0, Fixtures.episodes(-1, 0).size());
        assertEquals(0, UrlCacheItem.queryAll(DbHelper.getReadableDb()).getCount());
    }
}
