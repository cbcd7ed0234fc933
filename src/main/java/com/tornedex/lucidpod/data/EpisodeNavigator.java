package com.tornedex.lucidpod.data;

import android.database.Cursor;

/**
 * It takes care of episode listing and navigation between them.
 */

public class EpisodeNavigator {

    private static EpisodeNavigator instance = null;

    public static EpisodeNavigator getInstance() {
        if (instance == null) {
            instance = new EpisodeNavigator();
        }
        return instance;
    }

    /**
     * Find episode in list on neighbor down.
     *
     * @param e Episode instance.
     * @return Found episode instance or null.
     */
    public Episode getNextEpisode(Episode e) {
        // Uses the flag-4 list across all podcasts. Returns null if e is not in the DB, not in the
        // list, or last in it.
        Episode next = null;
        if (e.isInDb()) {
            // 4 - unfinished episodes list.
            Cursor c = Episode.queryPodcast(-1,
                4);
            if (c != null) {
                boolean found = false;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    next = new Episode(c);
                    // After the match, the next row is built and the loop breaks before advancing.
                    // The cursor is then not after last, so next survives the check below.
                    if (found)
                        break;
                    if (next.isSameEpisode(e))
                        found = true;
                    c.moveToNext();
                }
                // Reaching the end of the list means there is no next episode.
                if (c.isAfterLast())
                    next = null;
                c.close();
            }
        }
        return next;
    }

    /**
     * Find episode in list on neighbor up.
     *
     * @param e Episode instance.
     * @return Found episode instance or null.
     */
    public Episode getPreviousEpisode(Episode e) {
        Episode prev = null;
        if (e.isInDb()) {
            // 4 - unfinished episodes list.
            Cursor c = Episode.queryPodcast(-1,
                4);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Episode temp = new Episode(c);
                    if (temp.isSameEpisode(e))
                        break;
                    c.moveToNext();
                    // Assigned after the match test, so prev holds the row before the one tested
                    // next. It is null when e is first.
                    prev = temp;
                }
                // Reaching the end of the list means e is not in it, so there is no previous
                // episode.
                if (c.isAfterLast())
                    prev = null;
                c.close();
            }
        }
        return prev;
    }


}
