package com.tornedex.lucidpod.data;

import com.tornedex.lucidpod.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    private static Episode save(int podcastId, int id, boolean inDownloads, int position, boolean finished, long lastPlayed) {
        Episode episode = new Episode(podcastId, id);
        episode.setInDownloadTab(inDownloads);
        episode.setPlayPosition(position);
        episode.setPlayFinished(finished);
        episode.setLastPlayed(new Date(lastPlayed));
        episode.save();
        return episode;
    }

    /** podcastId:id of each episode the query gives, in its order. */
    private static List<String> query(int podcastId, int flags) {
        List<String> ids = new ArrayList<>();
        for (Episode e : Fixtures.episodes(podcastId, flags)) {
            ids.add(e.getPodcastId() + ":" + e.getEpisodeId());
        }
        return ids;
    }

    @Before
    public void episodes() {
        Fixtures.open();
        save(1, 0, true, 0, false, 0);
        save(1, 1, false, 5000, false, 2000);
        save(1, 2, false, 5000, true, 4000);
        save(1, 3, false, 0, false, 0);
        save(2, 0, false, 4000, false, 3000);
        save(2, 1, true, 6000, false, 1000);
    }

    @Test
    public void queryFlagsFilterAndOrder() {
        assertEquals(Arrays.asList("1:3", "1:2", "1:1", "1:0"), query(1, 0));
        assertEquals(Arrays.asList("1:0"), query(1, 1));
        assertEquals(Arrays.asList("2:0", "1:1", "2:1"), query(-1, 2));
        assertEquals(Arrays.asList("2:1"), query(-1, 1 | 2));
        assertEquals(Arrays.asList("2:0", "2:1", "1:0", "1:1"), query(-1, 4));
        assertEquals(query(-1, 4), query(-1, 4 | 2 | 1));
        assertEquals(Arrays.asList("1:0", "1:1"), query(1, 4));
    }

    @Test
    public void navigatorMovesThroughTheInProgressListAndStopsAtItsEnds() {
        EpisodeNavigator navigator = EpisodeNavigator.getInstance();

        assertEquals(1, navigator.getNextEpisode(Episode.load(2, 1)).getPodcastId());
        assertEquals(0, navigator.getNextEpisode(Episode.load(2, 1)).getEpisodeId());
        assertEquals(1, navigator.getPreviousEpisode(Episode.load(1, 0)).getEpisodeId());
        assertNull(navigator.getNextEpisode(Episode.load(1, 1)));
        assertNull(navigator.getPreviousEpisode(Episode.load(2, 0)));
        assertNull(navigator.getNextEpisode(Episode.load(1, 3)));
        assertNull(navigator.getNextEpisode(new Episode(1, 9)));
    }
}
