package com.tornedex.lucidpod.data;

/**
 * Listener for the subscription state of a podcast.
 */
public interface SubscriptionListener {

    /**
     *
     * @param desired Podcast instance desired from database.
     * @param available Podcast instance which DB has.
     * @param newState PODCAST_SUBSCRIBED - podcast exists on database. PODCAST_NOT_SUBSCRIBED - podcast doesn't exists on database.
     */
    void onSubscriptionChanged(PodcastItem desired, PodcastItem available, SubscriptionState newState);

    /**
     * PODCAST_SUBSCRIBED is sent exactly when the available podcast is non-null.
     */
    enum SubscriptionState {
        PODCAST_SUBSCRIBED,
        PODCAST_NOT_SUBSCRIBED
    }
}
