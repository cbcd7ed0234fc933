/*
 * Lists podcasts in a RecyclerView in one of two modes chosen by the ARG_TYPE argument: 0 for
 * subscribed podcasts loaded by PodcastDbFeed, and 1 for search or import results loaded by
 * PodcastSearchFeed. The inner adapter serves as the feed's listener, appending each item as it
 * arrives and clearing the load task and spinner on finish. An EventHub listener reloads or
 * patches the list when podcasts are added, removed or updated. In mode 1, a background-service
 * connection reports the subscription state of each result and the matching row is updated.
 * onCreateView registers the listeners and starts the first load, and onDestroyView cancels the
 * load and unregisters both.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.data.EventHub;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.data.SubscriptionListener;
import com.tornedex.lucidpod.search.FeedListener;
import com.tornedex.lucidpod.search.FeedTask;
import com.tornedex.lucidpod.search.PodcastDbFeed;
import com.tornedex.lucidpod.search.PodcastSearchFeed;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.BackgroundServiceConnection;
import com.niklabs.lucidpod.R;

public class PodcastListFragment extends Fragment {

    public static final String ARG_TYPE = "arg_type";
    public static final String SEARCH_QUERY = "search_query";
    public static final String IMPORT_FROM_FILE = "import_from_file";

    private final String logTag = "PodcastListFragment";
    private int mType; // 0: subscribed podcasts, 1: search or import results
    private RecyclerView mRecyclerView;
    private PodcastAdapter mAdapter;
    private TextView mEmptyListText;
    /**
     * Non-null only while a load is running. onFinish and each cancel reset it to null, and the
     * posted spinner runnable checks it to tell whether the load is still going.
     */
    private FeedTask<PodcastItem> mLoadTask;
    private PodcastUpdateListener mPodcastUpdateListener = null;
    private SwipeRefreshLayout mSwipeRefresh;
    private String mSearchQuery;
    private Uri mImportUri;
    private ViewGroup mContainer;
    private EventHub.PodcastListener mPodcastListener = null;

    public PodcastListFragment() {
    }

    /**
     * Stores no query or URI, so a type 1 instance made here gets no load task, and its spinner is
     * turned off.
     */
    public static PodcastListFragment newInstance(int type) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The URI is stored only for type 1. Other types ignore it.
     */
    public static PodcastListFragment newImportInstance(int type, Uri importUri) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        if (type == 1) {
            args.putParcelable(IMPORT_FROM_FILE, importUri);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static PodcastListFragment newSearchInstance(int type, String search) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        if (type == 1) {
            args.putString(SEARCH_QUERY, search);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cancels any running load, empties the adapter and starts a new feed for the current mode.
     */
    private void refreshContent() {
        Log.d(logTag, "refreshContentFull mType=" + mType);

        if (mLoadTask != null) { // abort any in-progress load
            mLoadTask.cancel(true);
            mLoadTask = null;
        }

        mAdapter.clearPodcasts();
        mEmptyListText.setVisibility(View.GONE);

        if (mType == 1) {
            // The search query is checked before the import URI.
            if (mSearchQuery != null) {
                mLoadTask = new PodcastSearchFeed(mSearchQuery, mAdapter);
            } else if (mImportUri != null) {
                mLoadTask = new PodcastSearchFeed(mImportUri, mAdapter);
            }
            if (mLoadTask != null) {
                mLoadTask.executeOnExecutor(App.getExecutor());
                setRefreshingState(true);
            } else {
                setRefreshingState(false);
            }

        } else { // subscribed podcasts
            mLoadTask = new PodcastDbFeed(mAdapter);
            mLoadTask.executeOnExecutor(App.getExecutor());

            // Loading from the database does not start the pull-to-refresh spinner.
            setRefreshingState(false);
        }
    }

    /**
     * Looks the row up by isSameFeed, not by id. It then marks the row unloaded and asks the
     * service to recheck it, and the answer comes back through
     * PodcastUpdateListener.onSubscriptionChanged.
     */
    private void refreshPodcastSubscription(PodcastItem item) {
        Log.d(logTag, "refreshPodcastSubscription: " + item.info.title);

        PodcastItem oldItem = mAdapter.findMatchingPodcast(item);
        if (oldItem != null) {
            oldItem.loaded = false;
            BackgroundService.checkPodcastSubscription(oldItem);
        }
    }

    private void onPodcastChanged(PodcastItem podcastItem, EventHub.UpdateType type, EventHub.UpdateFlag flags) {
        switch (type) {
            case ADDED:
            case REMOVED:
                // In the results list only the affected row's subscribe state changes. In the
                // subscribed list the set of rows itself changes, so it is reloaded.
                if (mType == 1) { // refresh single
                    refreshPodcastSubscription(podcastItem);
                } else { // reload the entire list
                    refreshContent();
                }
                break;

            case UPDATED:
                // Replaces the row whose id matches. Nothing happens if the podcast is not in this
                // list.
                mAdapter.replacePodcast(podcastItem.podcastId, podcastItem);
                break;
        }
    }

    private void updateEmptyView(boolean refreshing) {
        if (mEmptyListText == null) {
            return;
        }

        if (mAdapter.getItemCount() == 0 || refreshing) {
            // Types other than 0 and 1 keep -1 and leave the empty text untouched.
            int msg = -1;
            if (mType == 0) {
                msg = R.string.empty_podcasts_default;
            } else if (mType == 1) {
                msg = R.string.empty_podcasts_search;
            }
            if (msg >= 0) { // found suitable message
                mEmptyListText.setText(msg);
                mEmptyListText.setVisibility(View.VISIBLE);
            }
        } else {
            mEmptyListText.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null item or when PodcastItem.toggleSubscription returns false. Afterwards
     * isInDb decides whether the toast and the posted event say subscribed and ADDED or unsubscribed
     * and REMOVED.
     */
    private void toggleSubscription(PodcastItem item) {
        if (item == null || !PodcastItem.toggleSubscription(item)) {
            return;
        }

        UiHelper.showToast(item.isInDb() ? DateUtils.getString(R.string.msg_subscribed) : DateUtils.getString(R.string.msg_unsubscribed));
        EventHub.getInstance().postPodcastUpdate(item,
                item.isInDb() ? EventHub.UpdateType.ADDED : EventHub.UpdateType.REMOVED,
                EventHub.UpdateFlag.DEFAULT);
    }

    /**
     * The spinner is shown in a posted runnable and only if the load is still running by then. A
     * load that finishes first never shows it. Turning the spinner off also disables the layout,
     * so the swipe gesture is active only during loading.
     */
    private void setRefreshingState(final boolean refreshing) {
        if (refreshing && !mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoadTask != null) { // has still not finished
                        mSwipeRefresh.setEnabled(true);
                        mSwipeRefresh.setRefreshing(true);
                    }
                }
            });
        } else if (!refreshing && mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(false);
            mSwipeRefresh.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(logTag, "onDestroyView");

        // Cancels the load so its callbacks stop reaching a destroyed view's adapter.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }

        if (mPodcastUpdateListener != null) {
            mPodcastUpdateListener.unbind();
        }

        // Undoes the add in onCreateView. The listener object is kept so a recreated view
        // registers the same instance again.
        if (mPodcastListener != null) {
            EventHub.getInstance().removePodcastListener(mPodcastListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(logTag, "onViewPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(logTag, "onViewResume");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.d(logTag, "onCreateView");

        mContainer = container;
        Bundle args = getArguments();
        // Assumes the fragment was built by one of the factory methods. Otherwise getArguments may
        // be null.
        mType = args.getInt(ARG_TYPE);
        if (mType == 1) {
            mSearchQuery = args.getString(SEARCH_QUERY);
            mImportUri = args.getParcelable(IMPORT_FROM_FILE);
        }

        View rootView = inflater.inflate(R.layout.podcast_list_fragment, container, false);

        mEmptyListText = (TextView) rootView.findViewById(R.id.empty_list_text);

        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefresh.setEnabled(false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list);
        mRecyclerView.setHasFixedSize(true);

        // disable blinking when podcast changes due to UpdateType.UPDATED
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // use a grid layout on wide screens
        int w = UiHelper.getScreenWidthDp(getActivity());
        // Screen width decides the column count. For example, 1000 dp gives 3 columns, 700 dp
        // gives 2, and 400 dp a single list.
        if (w >= 900) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(rootView.getContext(), 3));
        } else if (w >= 600) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(rootView.getContext(), 2));
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        }

        mAdapter = new PodcastAdapter(rootView.getContext());
        mRecyclerView.setAdapter(mAdapter);

        // Only result lists need per-item subscription reports, so only they bind the service
        // connection.
        if (mType == 1) {
            if (mPodcastUpdateListener == null) {
                mPodcastUpdateListener = new PodcastUpdateListener();
            }

            mPodcastUpdateListener.bind();
        }

        if (mPodcastListener == null) {
            mPodcastListener = new EventHub.PodcastListener() {
                @Override
                public void onPodcastUpdated(PodcastItem podcastItem, EventHub.UpdateType type, EventHub.UpdateFlag flags) {
                    onPodcastChanged(podcastItem, type, flags);
                }
            };
        }
        EventHub.getInstance().addPodcastListener(mPodcastListener);

        // Each new view starts a fresh load.
        refreshContent();

        return rootView;
    }

    public class PodcastAdapter extends RecyclerView.Adapter implements FeedListener<PodcastItem> {

        /**
         * Keys are the insertion index 0..n-1 because onItem puts at size(). This makes valueAt(i)
         * the same row as adapter position i.
         */
        private LongSparseArray<PodcastItem> mPodcasts = new LongSparseArray<>();
        private Context mContext;

        public PodcastAdapter(Context context) {
            mContext = context;
        }

        public void clearPodcasts() {
            // Updates the empty text with refreshing false, so it shows while the list is empty.
            mPodcasts.clear();
            notifyDataSetChanged();
            updateEmptyView(false);
        }

        /**
         * Scans values, because the sparse array's keys are positions and not podcast ids.
         */
        private int indexOfPodcastId(int podcastId) {
            for (int i = 0; i < mPodcasts.size(); i++) {
                if (mPodcasts.valueAt(i).podcastId == podcastId) {
                    return i;
                }

            }
            return -1;
        }

        public PodcastItem findPodcastById(int podcastId) {
            for (int i = 0; i < mPodcasts.size(); i++) {
                PodcastItem item = mPodcasts.valueAt(i);
                if (item.podcastId == podcastId) {
                    return item;
                }

            }
            return null;
        }

        /**
         * Returns the replaced item, or null if the id was not found. The found index doubles as
         * the adapter position to redraw.
         */
        public PodcastItem replacePodcast(int podcastId, PodcastItem newItem) {
            PodcastItem oldItem = null;
            int found = indexOfPodcastId(podcastId);
            if (found >= 0) {
                oldItem = mPodcasts.valueAt(found);
                mPodcasts.setValueAt(found, newItem);

                notifyItemChanged(found);
            }

            return oldItem;
        }

        @Override
        public void onItem(PodcastItem item) {
            // search results get negative IDs
            if (mType == 1) {
                // Gives result rows distinct ids by order. The first gets -0 - 1 = -1 and the
                // second -1 - 1 = -2.
                item.podcastId = -mPodcasts.size() - 1;
            }

            // Using the current size as the key appends at the end, so the inserted position is
            // size - 1.
            mPodcasts.put(mPodcasts.size(), item);
            notifyItemInserted(mPodcasts.size() - 1);
            updateEmptyView(false);
        }

        @Override
        public void onItemAt(PodcastItem item, int position) {
            // Inserts nothing into the list and only refreshes the empty text.
            updateEmptyView(false);
        }

        @Override
        public void onFinish(boolean canceled, int rowId) {
            setRefreshingState(false);
            updateEmptyView(false);
            // Clearing the task here stops a posted spinner runnable that has not run yet from
            // turning the spinner on.
            mLoadTask = null;
        }

        /**
         * Matches by feed through isSameFeed, so it finds the row even when the ids differ.
         */
        public PodcastItem findMatchingPodcast(PodcastItem item) {
            for (int i = 0; i < mPodcasts.size(); i++) {
                PodcastItem testItem = mPodcasts.valueAt(i);
                if (item.isSameFeed(testItem)) {
                    return testItem;
                }
            }

            return null;
        }

        @Override
        public int getItemCount() {
            return mPodcasts.size();
        }

        public void bindPodcast(PodcastViewHolder holder, int position) {
            holder.bind(mPodcasts.valueAt(position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPodcast((PodcastViewHolder) holder, position);
        }

        public PodcastViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.podcast_list_item, parent, false);
            return new PodcastViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public class PodcastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private PodcastItem podcast;

            /**
             * The subscribe button is wired only in results mode. updateSubscribeButton hides it
             * in the other mode.
             */
            public PodcastViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                final Button button = (Button) itemView.findViewById(R.id.btn_subscribe);
                if (mType == 1) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleSubscription(podcast);
                            // Reruns after the toggle so the button text and color follow the new
                            // isInDb value.
                            updateSubscribeButton(button);
                        }
                    });
                }
            }

            private void updateSubscribeButton(Button button) {
                if (mType == 1 && podcast != null) {

                    if (podcast.isInDb()) {
                        button.setText(DateUtils.getString(R.string.btn_subscribed));
                        button.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondaryInverse));
                    } else {
                        button.setText(DateUtils.getString(R.string.btn_subscribe));
                        button.setTextColor(ContextCompat.getColor(getContext(), R.color.textHighlight));
                    }
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
            }

            /**
             * Episode counts are shown only in the subscribed list, and only when above zero.
             */
            private void updateEpisodeCounts(TextView newEpisodeCountText, TextView downloadedCountText) {
                if (mType == 0) {
                    newEpisodeCountText.setText(Integer.toString(podcast.unfinishedCount));
                    newEpisodeCountText.setVisibility(podcast.unfinishedCount > 0 ? View.VISIBLE : View.GONE);

                    downloadedCountText.setText(Integer.toString(podcast.downloadedCount));
                    downloadedCountText.setVisibility(podcast.downloadedCount > 0 ? View.VISIBLE : View.GONE);
                } else {
                    newEpisodeCountText.setVisibility(View.GONE);
                    downloadedCountText.setVisibility(View.GONE);
                }
            }

            public void bind(PodcastItem item) {
                // Notes whether the holder now shows a different podcast, so that an UPDATED
                // replacement of the same podcast does not reload its icon.
                boolean podcastChanged = (this.podcast == null || !this.podcast.hasSameId(item));

                this.podcast = item;

                // Each unloaded result asks the service for its subscription state on every bind.
                // The loaded flag is set only when the service reports PODCAST_NOT_SUBSCRIBED.
                if (mType == 1 && !item.loaded) {
                    BackgroundService.checkPodcastSubscription(item);
                }

                if (podcastChanged) {
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.podcast_icon);

                    imageView.setImageResource(R.drawable.ic_menu_settings);

                    int size = DateUtils.getDimension(R.dimen.podcast_icon);

                    imageView.setImageBitmap(null);

                    // search results are cached in memory only
                    ImageLoader.CacheMode cacheMode = (mType == 1) ?
                            ImageLoader.CacheMode.MEMORY_ONLY : ImageLoader.CacheMode.MEMORY_AND_DISK;

                    // Passes the title's first character along with the size and cache mode.
                    ImageLoader.getInstance().loadImage(item.info.imageUrl, imageView, size, size, cacheMode, item.info.title.charAt(0));
                }

                ((TextView) itemView.findViewById(R.id.title)).setText(item.info.title);
                ((TextView) itemView.findViewById(R.id.author)).setText(item.info.author);

                updateSubscribeButton((Button) itemView.findViewById(R.id.btn_subscribe));
                updateEpisodeCounts((TextView) itemView.findViewById(R.id.new_episodes_count),
                        (TextView) itemView.findViewById(R.id.downloaded_episodes_count));
            }

            @Override
            public void onClick(View v) {
                if (podcast != null) {
                    // A tap opens the episode list for the bound podcast, and does nothing before
                    // the first bind.
                    EpisodeListActivity.start(mContext, podcast);
                }
            }
        }
    }

    // Receives subscription status updates for the listed podcasts from the background service.
    private class PodcastUpdateListener extends BackgroundServiceConnection {

        /**
         * Binds with the app-wide context instead of the fragment's.
         */
        PodcastUpdateListener() {
            super(App.context);
        }

        @Override
        public void onSubscriptionChanged(PodcastItem item, PodcastItem podcast, SubscriptionListener.SubscriptionState status) {
            assert App.isMainThread();
            Log.d(logTag, "onPodcastUpdate: " + item.info.title + " | status=" + status);

            switch (status) {
                // Replaces the result row, found by its id, with the podcast object the service
                // supplied.
                case PODCAST_SUBSCRIBED:
                    if (podcast != null) {
                        mAdapter.replacePodcast(item.podcastId, podcast);
                    }
                    break;

                case PODCAST_NOT_SUBSCRIBED: {
                    PodcastItem oldItem = mAdapter.findPodcastById(item.podcastId);

                    if (oldItem != null) {
                        // Marks the row as not subscribed and loaded, so bind stops asking the
                        // service again. Every row is then redrawn because the row's position is
                        // not looked up.
                        oldItem.clearInDb();
                        oldItem.loaded = true;
                    }

                    mAdapter.notifyDataSetChanged();
                }
                    break;
            }
        }
    }
}
