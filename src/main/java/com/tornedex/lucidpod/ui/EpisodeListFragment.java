/*
 * Shows a podcast's episodes in a RecyclerView in one of several modes chosen by the "type"
 * argument: 0 lists all episodes (from the database or the RSS feed), 1 lists downloads, 2 lists
 * the playlist, and 3 loads like 0. A FeedTask (EpisodeDbFeed or EpisodeRssFeed) fills the list by
 * calling the adapter, which acts as its FeedListener. After that, the download service
 * connection, the player service connection and EventHub events update single rows in place.
 * onCreateView binds all listeners and then starts the load, and onDestroyView cancels the load
 * and unbinds them. A non-null feedTask means a load is running, and feedLoaded records that a
 * load for this podcast has finished.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.Defaults;
import com.tornedex.lucidpod.data.DbCache;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.EventHub;
import com.tornedex.lucidpod.data.PodcastDbTask;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.search.EpisodeDbFeed;
import com.tornedex.lucidpod.search.EpisodeRssFeed;
import com.tornedex.lucidpod.search.FeedListener;
import com.tornedex.lucidpod.search.FeedTask;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.BackgroundServiceConnection;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlaybackListener.PlaybackState;
import com.tornedex.lucidpod.service.PlayerService;
import com.tornedex.lucidpod.service.PlayerServiceConnection;
import com.niklabs.lucidpod.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EpisodeListFragment extends Fragment {
    private final String TAG="EpisodeListFragment";

    private ViewGroup container;
    private RecyclerView recyclerView;
    private EpisodeAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;

    /**
     * Podcast whose episodes are listed; when it is a placeholder, service events for any podcast
     * are accepted and playback looks the real podcast up in DbCache.
     */
    private PodcastItem podcast;
    /**
     * List mode read from the arguments: 0 all episodes, 1 downloads, 2 playlist; refreshContent
     * treats 3 like 0, and any other value starts no load.
     */
    private int type;
    /**
     * Filter flags derived from type in onCreate; passed to EpisodeDbFeed.addFlags and to
     * PodcastDbTask.markPreviousPlayed.
     */
    private int feedFlags;

    /**
     * Non-null while a load runs; refreshContent starts nothing while it is set, and
     * adapter.onFinish or cancelFeedLoad clear it.
     */
    private FeedTask<Episode> feedTask = null;
    /**
     * Reset by refreshContent and set by DownloadListener.onFinish for a matching podcast; it
     * gates the all-episodes empty text, the posted spinner check and the RSS sync decision in
     * adapter.onFinish.
     */
    private boolean feedLoaded = false;

    /**
     * The listeners are created once and reused, because the fragment instance can outlive several
     * views; each onCreateView binds or registers them again.
     */
    private DownloadListener downloadListener;
    private PlaybackListener playbackListener;
    private EventHub.EpisodeListener episodeListener = null;
    private EventHub.SyncStatusListener rssSyncListener = null;

    /**
     * Puts the podcast (as Serializable) and the mode into the arguments, so they survive when the
     * system recreates the fragment through the empty constructor; onCreate reads them back under
     * the same keys.
     */
    public static EpisodeListFragment newInstance(PodcastItem podcast, int type) {
        EpisodeListFragment fragment = new EpisodeListFragment();
        Bundle args = new Bundle();
        args.putSerializable("podcast_object", podcast);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public EpisodeListFragment() {
        // Requires empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, type and feedFlags keep their default of 0.
        if (getArguments() != null) {
            this.type = getArguments().getInt("type");
            this.podcast = (PodcastItem)getArguments().getSerializable("podcast_object");

            // Maps the mode to EpisodeDbFeed filter flags: downloads use 1, playlist uses 4, and
            // every other mode uses 0.
            switch (this.type) {
                case 1: // downloads
                    feedFlags=1;
                    break;

                case 2: // playlist
                    feedFlags=4;
                    break;

                default:
                    feedFlags=0; // No filters
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.container = container;
        View rootView = inflater.inflate(R.layout.episode_list_fragment, container, false);

        emptyText = (TextView) rootView.findViewById(R.id.empty_list_text);
        swipeRefresh= (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh starts disabled; setRefreshing enables it only while the spinner is
        // shown and disables it again afterwards.
        swipeRefresh.setEnabled(false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.episode_list);
        // Fixed size lets RecyclerView skip re-measuring itself when rows are inserted or removed.
        recyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false); // suppress 'blink' animation

        layoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new EpisodeAdapter(rootView.getContext());
        recyclerView.setAdapter(adapter);

        // Bound on every view creation and unbound in onDestroyView, so the pairs stay balanced
        // across view recreation.
        if (downloadListener==null) downloadListener=new DownloadListener();
        downloadListener.bind(); // Bind to the service

        if (playbackListener==null) playbackListener=new PlaybackListener();
        playbackListener.bind(); // Bind to the service

        // Hub listeners
        if (episodeListener ==null) {
            episodeListener =new EventHub.EpisodeListener() {
                @Override
                public void onEpisodeUpdated(Episode episode, EventHub.UpdateType type, EventHub.UpdateFlag flag) {
                    onEpisodeChanged(episode, type, flag);
                }
            };
        }
        // Registered here and removed in onDestroyView, so hub events only reach a fragment whose
        // view exists.
        EventHub.getInstance().addEpisodeListener(episodeListener);
        if (rssSyncListener ==null) {
            rssSyncListener =new EventHub.SyncStatusListener() {
                @Override
                public void onSyncStatusChanged(int podcastId, boolean isInProgress) {
                    Log.d(TAG, "onRssSyncStatus: inProgress=" + isInProgress);
                    // Only the all-episodes list of the same podcast shows sync progress; events
                    // for other podcasts or other modes are ignored.
                    if (type == 0 && podcast.podcastId == podcastId)
                        setRefreshing(isInProgress);
                }
            };
        }
        EventHub.getInstance().addSyncStatusListener(rssSyncListener);

        // The load starts after the listeners are bound, so download and playback events that
        // arrive during the load already reach the adapter.
        refreshContent();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");

        // Cancelling also clears feedTask, which lets refreshContent in the next onCreateView
        // start a new load.
        cancelFeedLoad();

        // Service unbind
        if (downloadListener!=null) downloadListener.unbind();
        if (playbackListener!=null) playbackListener.unbind();

        // Hub unbind
        if (episodeListener !=null) EventHub.getInstance().removeEpisodeListener(episodeListener);
        if (rssSyncListener !=null) EventHub.getInstance().removeSyncStatusListener(rssSyncListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onViewPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onViewResume");
    }

    /**
     * Lets the host stop a running load without destroying the view; refreshContent can start a
     * new one afterwards.
     */
    public void stopLoading() {
        cancelFeedLoad();
    }

    private void deleteDownload(final Episode episode) {
        BackgroundService.deleteDownload(episode);
    }

    /**
     * Wired to the row's cancel button while a download is pending.
     */
    private void cancelDownload(Episode episode) {
        BackgroundService.deleteDownload(episode);
    }

    /**
     * Popup opened by a long press on a database episode; which items are visible depends on the
     * episode's play and download state.
     */
    private void showEpisodeMenu(final Episode episode, View anchor) {
        final PopupMenu popupMenu = new PopupMenu(getContext(), anchor);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Handled items return true to consume the click; any other item shows its title
                // as a toast and returns false.
                switch (menuItem.getItemId()) {
                    case R.id.mark_played:
                        setPlayed(episode, true);
                        return true;
                    case R.id.mark_not_played:
                        setPlayed(episode, false);
                        return true;
                    case R.id.mark_all_played_previous:
                        markPreviousPlayed(episode, true);
                        return true;
                    case R.id.delete_download:
                        deleteDownload(episode);
                        return true;
                    default:
                        UiHelper.showToast(menuItem.getTitle());
                        return false;
                }
            }
        });

        popupMenu.inflate(R.menu.episode_actions);
        Menu menu = popupMenu.getMenu();
        // An episode that is neither finished nor resumable shows only "mark played"; a partly
        // played one shows both actions.
        menu.findItem(R.id.mark_played).setVisible(!episode.isPlayFinished());
        menu.findItem(R.id.mark_not_played).setVisible(episode.isPlayFinished() || episode.isResumable());

        // Update delete download menu with current file size info
        MenuItem mi=menu.findItem(R.id.delete_download);
        // The title becomes the delete label followed by the formatted downloaded size in
        // parentheses.
        mi.setTitle(DateUtils.getString(R.string.delete_download)+" ("+DateUtils.formatSize(episode.getDownloadedSize())+")");
        mi.setVisible(episode.hasDownloadFile());

        popupMenu.show();
    }

    /**
     * In the playlist only episodes that are in the download tab or resumable belong; a qualifying
     * update replaces the row, or reloads everything when the episode is not listed yet, because
     * its position is unknown. Removals and episodes that no longer qualify lose their row. Other
     * modes only refresh rows that already exist, and replaceItem ignores unlisted episodes.
     */
    private void onEpisodeChanged(Episode episode, EventHub.UpdateType action, EventHub.UpdateFlag flag) {
        Log.d(TAG, "onDbHubEpisodeUpdate: type="+type+"; action="+action+"; "+episode.getInfo().title+"; playFinished="+episode.isPlayFinished());
        switch (type) {
            case 2:
                if (action!=EventHub.UpdateType.REMOVED && (episode.isInDownloadTab() || episode.isResumable())) {
                    // Reload the whole list if the episode is not in it yet
                    if (!adapter.replaceItem(episode)) refreshContent();
                } else adapter.removeItem(episode);
                break;
            default:
                adapter.replaceItem(episode);
                break;
        }
    }

    // Marks the episode played or not played; stops playback first if it is the current episode
    private void setPlayed(Episode episode, boolean played) {
        // isSameEpisode compares identity, because the player's Episode and the list's may be
        // different objects.
        Episode e= playbackListener.getEpisode();
        if (e!=null && episode.isSameEpisode(e)) {
            PlayerService.seekTo(0);
            PlayerService.stop();  // Simply stop current episode
        }
        if (played) Episode.markFinished(episode);
        else Episode.markUnfinished(episode);
    }

    /**
     * Only marking as played does anything; with played false the call is a no-op. The list's
     * feedFlags go to the database task.
     */
    private void markPreviousPlayed(Episode episode, boolean played) {
        if (played) PodcastDbTask.markPreviousPlayed(episode, feedFlags);
    }

    /**
     * Without a network connection nothing is queued and a toast is shown instead.
     */
    private void downloadEpisode(Episode episode){
        if (App.isNetworkConnected()) BackgroundService.startDownload(episode);
        else UiHelper.showToastResource(R.string.network_unavailable);
    }

    private void playEpisode(Episode episode) {
        if (episode==null)
            Log.d(TAG, "Can't playEpisode - null episode item");
        else {
            PodcastItem currentPodcast;
            // A placeholder podcast takes the episode's podcast from the db cache
            if (podcast.isPlaceholder()) currentPodcast=DbCache.getInstance().getPodcast(episode.getPodcastId());
            else currentPodcast=this.podcast;

            // A downloaded file plays offline; streaming needs a network connection, otherwise
            // only a toast is shown.
            if (!episode.hasDownloadFile() && !App.isNetworkConnected())
                UiHelper.showToastResource(R.string.network_unavailable);
            else {
                PlayerService.playEpisode(episode, currentPodcast);
            }
        }
    }

    /**
     * Shows a mode-specific message when the list is empty or scheduleUpdate is true, and
     * otherwise hides it. Mode 0 waits for feedLoaded, so a load in progress is not reported as
     * empty. When no message is chosen (mode 0 before load, mode 3), the view keeps its previous
     * visibility. Example: refreshContent in mode 1 passes true, so the downloads message appears
     * at once, and the first onItem call with false hides it again.
     */
    private void updateEmptyView(boolean scheduleUpdate) {
        int empty_text_id=-1;
        if (emptyText != null) {
            // We need this "second call" for update empty view from refreshContentFull()
            if (adapter.getItemCount() ==0 || scheduleUpdate) {
                switch (type) {
                    case 0:
                        if (feedLoaded) empty_text_id = R.string.empty_episode_all;
                        break;
                    case 1:
                        empty_text_id = R.string.empty_episode_downloads;
                        break;
                    case 2:
                        empty_text_id = R.string.empty_playlist;
                        break;
                }
                if (empty_text_id >= 0) {
                    emptyText.setText(empty_text_id);
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the list and starts a load that matches the mode. feedLoaded is reset even when a
     * load is already running; in that case nothing else happens.
     */
    private void refreshContent() {
        Log.d(TAG,"refreshContentFull");

        this.feedLoaded =false;

        if (this.feedTask==null) {
            adapter.clearItems(); // Это автообновит до notifyDataSetChanged
            // Downloads and playlist show their empty text before loading; mode 0 waits for
            // feedLoaded in updateEmptyView.
            if (type == 1 || type == 2)
                updateEmptyView(true);

            switch (type) {
                case 1:
                case 2:
                    // Downloads and playlist read from the database, filtered by the mode's flags.
                    this.feedTask=new EpisodeDbFeed(adapter, this.podcast.podcastId);
                    ((EpisodeDbFeed)feedTask).addFlags(feedFlags);
                    break;

                case 0:
                case 3:
                    // Podcasts in the database load from it, others from their RSS feed
                    if (podcast.isInDb()) {
                        feedTask = new EpisodeDbFeed(adapter, this.podcast.podcastId);
                    } else {
                        this.feedTask = new EpisodeRssFeed(adapter, this.podcast);
                        setRefreshing(true); // Show swipeRefresh for running RSS task
                    }
                    break;
            }

            // For a type outside 0 to 3 no case matches, so feedTask stays null and nothing runs.
            if (this.feedTask != null) this.feedTask.executeOnExecutor(App.getExecutor());
        }
    }

    private void cancelFeedLoad() {
        Log.d(TAG,"cancelFeedInProgress");

        if (this.feedTask!=null) {
            // cancel(true) also asks for the running task to be interrupted; clearing the field
            // lets refreshContent start again.
            this.feedTask.cancel(true);
            this.feedTask = null;
        }
    }

    /**
     * Showing the spinner is posted and rechecked when it runs: if the load has meanwhile finished
     * (feedTask null and feedLoaded true), nothing is shown. Hiding is immediate and disables the
     * pull gesture again. The isRefreshing checks make repeated calls with the same value do
     * nothing.
     */
    private void setRefreshing(boolean refreshing) {
        if (refreshing && !swipeRefresh.isRefreshing()) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (feedTask != null || !feedLoaded) {
                        swipeRefresh.setEnabled(true);
                        swipeRefresh.setRefreshing(true);
                    }
                }
            });
        } else if (!refreshing && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
        }
    }

    // Special listener of changes in episode download
    private class DownloadListener extends BackgroundServiceConnection {
        DownloadListener() { super(App.context); }

        /**
         * Items streamed by the service go only to the all-episodes list, appended at the end, and
         * the spinner is turned on while more may follow.
         */
        @Override
        public void onItem(Episode item) {
            assert App.isMainThread();

            if(podcast.isPlaceholder() || podcast.podcastId==item.getPodcastId()) { // Are displaying filtered items for any podcast, or single filter by podcastId
                if (type == 0) {
                    adapter.onItem(item);
                    setRefreshing(true);
                }
            }
        }

        /**
         * Same filtering as onItem, but the item is inserted at the given position.
         */
        @Override
        public void onItemAt(Episode item, int position) {
            assert App.isMainThread();

            if(podcast.isPlaceholder() || podcast.podcastId==item.getPodcastId()) {
                if (type==0) {
                    adapter.onItemAt(item, position);
                    setRefreshing(true);
                }
            }
        }

        /**
         * Keeps download buttons, sizes and progress bars of listed rows in step with the download
         * service. Which rows are added, removed or refreshed depends on the mode.
         */
        @Override
        public void onDownloadEvent(Episode item, com.tornedex.lucidpod.data.DownloadListener.Event status) {
            assert App.isMainThread();

            if(podcast.isPlaceholder() || podcast.podcastId==item.getPodcastId()) {
                Log.d(TAG,"onDownloadUpdate: "+item.getInfo().title+" | status="+status);
                // The event's Episode may not be the object held in the list, so its download
                // state is copied into the list's own item before the row is redrawn.
                Episode listItem=adapter.findItem(item.getPodcastId(), item.getEpisodeId());

                switch (status) {
                    case STARTED:
                    case COMPLETED:
                    case PROGRESS_UPDATE:
                        if (type == 1) {
                            // In the downloads tab a started or progressing episode that is not
                            // listed yet is put at the top.
                            if (listItem == null) adapter.onItemAt(item, 0);
                            else {
                                listItem.copyDownloadState(item); // copy downloaded size
                                adapter.refreshItem(listItem);
                            }
                        } else if (type==2) {
                            // refreshContent returns early while a load runs, so repeated progress
                            // events during a reload start no extra task.
                            if (listItem==null && item.isInDownloadTab()) refreshContent(); // Добавить в плейлист. Лучше перезагрузить все
                            if (listItem!=null) {
                                listItem.copyDownloadState(item); // copy downloaded size
                                adapter.refreshItem(listItem);
                            }
                        } else {
                            if (listItem!=null) {
                                listItem.copyDownloadState(item); // copy downloaded size
                                adapter.refreshItem(listItem);
                            }
                        }
                        break;
                    case DELETED:
                    case FAILED:
                        // Downloads drop the row. The playlist drops it unless the episode still
                        // has play progress; after a removal, refreshItem finds no index and does
                        // nothing.
                        if (type==1) adapter.removeItem(item);
                        else if (type==2) {
                            if (!item.isResumable()) adapter.removeItem(item);
                            if (listItem!=null) {
                                listItem.copyDownloadState(item);
                                adapter.refreshItem(listItem);
                            }
                        } else {
                            if (listItem!=null) {
                                listItem.copyDownloadState(item);
                                adapter.refreshItem(listItem);
                            }
                        }
                        break;
                    default:
                        Log.e(TAG,"Unhandled status: "+status);
                        break;
                }
            }
        }

        /**
         * Marks feedLoaded before calling adapter.onFinish, so that call starts no RSS sync and
         * only turns the spinner off.
         */
        @Override
        public void onFinish(boolean canceled, int podcastId) {
            assert App.isMainThread();

            if (podcast.isPlaceholder() || podcast.podcastId==podcastId) {
                feedLoaded=true;
                adapter.onFinish(canceled, podcastId); //  Update empty view, fire sync rss and set swipeRefresh false if needed
            }
        }

    }

    // Special listener of changes in player position
    private class PlaybackListener extends PlayerServiceConnection {
        PlaybackListener() { super(App.context); }

        /**
         * Applies the player's position and duration to the listed copy; in the playlist, an
         * episode from the database that has finished playing is removed instead.
         */
        @Override
        public void onEpisodeUpdate(Episode episode) {
            assert App.isMainThread();

            Log.d(TAG, "onPositionUpdate: "+episode.getPlayPosition());

            Episode listItem=adapter.findItem(episode.getPodcastId(), episode.getEpisodeId());

            if (type==2) {
                if (episode.isInDb() && (listItem!=null || !episode.isResumable())) {
                    if (listItem!=null && episode.isPlayFinished()) {
                        adapter.removeItem(listItem);
                        listItem=null;
                    }
                }
            }

            if (listItem!=null) {
                listItem.setDuration(episode.getDuration());
                listItem.setPlayPosition(episode.getPlayPosition());
                adapter.refreshItem(listItem);
            }
        }

        /**
         * Only FINISHED changes the item's data; every state still rebinds the row, because bind
         * reads the play/pause icon and the card color from PlaybackEngine.
         */
        @Override
        public void onStateChanged(Episode episode, PlaybackState state) {
            assert App.isMainThread();

            if (episode!=null) {
                Episode listItem=adapter.findItem(episode.getPodcastId(), episode.getEpisodeId());

                if (listItem!=null) {
                    Log.d(TAG, "onStateUpdate: "+state+" : "+listItem.getInfo().title);

                    switch (state) {
                        case FINISHED:
                            listItem.setPlayFinished(true);
                            break;

                        default:
                            break;
                    }
                    adapter.refreshItem(listItem);
                }
            }
        }
    }

    /**
     * Holds the rows in a SparseArray keyed by position and serves as the FeedListener for the
     * feed tasks. Each change notifies RecyclerView of the affected position and updates the empty
     * view.
     */
    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> implements FeedListener<Episode> {
        private Context context;
        /**
         * Adapter positions are the SparseArray indices read through valueAt, not its keys.
         * onItemAt, onItem and removeItem write keys so that keys match positions.
         */
        private SparseArray<Episode> items = new SparseArray<>();

        public EpisodeAdapter(Context context) {
            this.context = context;
        }

        /**
         * Linear scan comparing podcast and episode ids; returns the position or -1. onItem and
         * onItemAt skip duplicates, so the first match is the only one.
         */
        private int indexOf(final int podcastId, final int episodeId) {
            int i;
            for (i = 0; i < this.items.size(); i++) {
                Episode e = this.items.valueAt(i);
                if ((e.getPodcastId() == podcastId) && (e.getEpisodeId() == episodeId))
                    break;
            }

            return (i < this.items.size()) ? i : -1;
        }

        public Episode findItem(final int podcastId, final int episodeId) {
            final int idx=indexOf(podcastId, episodeId);
            return idx>=0 ? items.valueAt(idx) : null;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(final EpisodeViewHolder holder, int position) {
            bindItem(holder,position);
        }
        @Override
        public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent,viewType);
        }
        /**
         * Clearing feedTask lets the next refreshContent start a load; the empty view is updated
         * before the sync decision.
         */
        @Override
        public void onFinish(final boolean canceled, final int podcastId) {
            feedTask =null;
            updateEmptyView(false); // Проверим, обновлять ли "список пуст"

            // Hours since the podcast's last update, compared with the configured limit below.
            long hours=DateUtils.hoursBetween(podcast.lastUpdate,new Date());
            Log.d(TAG,"onFeedCompleted: type="+type+" updatedHoursAgo="+hours);

            // Start an RSS sync when the list is empty or the podcast was updated too long ago
            if (type==0 && podcast.isInDb() && !feedLoaded) {
                // An empty list always triggers a sync. For a non-empty list with a limit of 24, a
                // last update 30 hours ago still starts a sync, and one 5 hours ago only turns the
                // spinner off.
                if (adapter.getItemCount()==0) {
                    BackgroundService.startPodcastRssSync(podcast.podcastId);
                    setRefreshing(true);
                }
                else if (hours>=Defaults.getInstance().limit) {
                    BackgroundService.startPodcastRssSync(podcast.podcastId);
                    setRefreshing(true);
                }
                else setRefreshing(false);
            } else setRefreshing(false);
        }

        /**
         * Appends with key equal to the current size, keeping the keys 0..n-1; duplicates are
         * ignored.
         */
        @Override
        public void onItem(Episode item) {
            if (indexOf(item.getPodcastId(), item.getEpisodeId())<0) {
                this.items.put(this.items.size(), item);
                notifyItemInserted(this.items.size()-1);
                updateEmptyView(false);
            }
        }

        /**
         * Shifts values up by one key, starting from the end, so no value is overwritten. Example:
         * size 3, index 1: key 3 gets value 2, key 2 gets value 1, then key 1 gets the item.
         */
        @Override
        public void onItemAt(Episode item, int index) {
            if (indexOf(item.getPodcastId(), item.getEpisodeId())<0) {
                for (int i=this.items.size()-1;i>=index;i--) {
                    this.items.put(i+1, this.items.valueAt(i));
                }
                this.items.put(index, item);
                notifyItemInserted(index);
                updateEmptyView(false);
            }
        }

        /**
         * Swaps in the new object at the same position; false tells the caller that the episode is
         * not listed, and onEpisodeChanged then reloads the playlist.
         */
        public boolean replaceItem(Episode item) {
            final int index=indexOf(item.getPodcastId(), item.getEpisodeId());

            if (index>=0) {
                this.items.setValueAt(index, item);
                notifyItemChanged(index);
                Log.d(TAG,"replaceItem: type="+type+"; idx="+index+"; "+item.getInfo().title+" : "+item.isPlayFinished()+"; item="+item);
                return true;
            }
            return false;
        }

        /**
         * Example: with 4 items, removing index 1 copies value 2 to index 1 and value 3 to index
         * 2, then drops index 3.
         */
        public void removeItem(Episode item) {
            final int index=indexOf(item.getPodcastId(), item.getEpisodeId());

            if (index>=0) {
                // Values after index move down one key and the last key goes, so keys still
                // match positions.
                for (int i=index;i<this.items.size()-1;i++) {
                    this.items.setValueAt(i, this.items.valueAt(i+1));
                }
                this.items.removeAt(this.items.size()-1);
                notifyItemRemoved(index);
                updateEmptyView(false);
            }
        }

        /**
         * Redraws a row whose item was changed in place; unlisted episodes are ignored.
         */
        public void refreshItem(Episode item) {
            final int index=indexOf(item.getPodcastId(), item.getEpisodeId());
            if (index>=0) notifyItemChanged(index);
        }

        public void clearItems() {
            this.items.clear();
            notifyDataSetChanged();
            updateEmptyView(false);
        }

        /**
         * valueAt(position) is correct only because the keys match positions.
         */
        public void bindItem(EpisodeViewHolder holder, int position) {
            Log.d(TAG,"onBindViewHolder: idx="+position);
            holder.bind(this.items.valueAt(position));
        }

        public EpisodeViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_list_item, parent, false);
            return new EpisodeViewHolder(v);
        }

        public class EpisodeViewHolder extends RecyclerView.ViewHolder {
            /**
             * Month abbreviation above the day of month, in the default locale, e.g. "Mar" on one
             * line and "7" on the next.
             */
            private DateFormat dateFormat = new SimpleDateFormat("MMM\nd", Locale.getDefault());
            private View itemView;
            /**
             * The episode currently shown; the click listeners read it at click time, so one set
             * of listeners serves every episode the holder shows. It is null before the first
             * bind.
             */
            private Episode episode=null;

            public EpisodeViewHolder(View v) {
                super(v);

                itemView = v;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playEpisode(episode);
                    }
                });
                // The menu opens only for episodes in the database; the long press is consumed in
                // every case.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (episode!=null && episode.isInDb()) showEpisodeMenu(episode, v);
                        return true;
                    }
                });
                itemView.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (episode!=null) downloadEpisode(episode);
                    }
                });
                itemView.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (episode!=null) playEpisode(episode);
                    }
                });
                itemView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (episode!=null) cancelDownload(episode);
                    }
                });
            }

            /**
             * isNewBind is false when the same episode is rebound, for example after a progress
             * update, so the playlist icon is not reloaded each time.
             */
            public void bind(Episode item) {
                boolean isNewBind=this.episode==null || !this.episode.isSameEpisode(item);
                boolean finished=item.isPlayFinished();
                // Finished episodes draw at alpha 125 of 255, about half opacity.
                int textAlpha = finished ? 125 : 255;
                this.episode = item;

                // Player state is read from PlaybackEngine on every bind, so each rebind shows the
                // current playing episode.
                Episode currentEpisode= PlaybackEngine.currentEpisode();
                PlaybackState currentState = PlaybackEngine.getState();
                boolean isCurrent= this.episode.isSameEpisode(currentEpisode);
                boolean isPlayingCurrent= isCurrent && (currentState==PlaybackState.BUFFERING || currentState==PlaybackState.PLAYING);

                Log.d(TAG,"bind: type= "+type+"; "+ episode.getInfo().title+"; playFinished="+episode.isPlayFinished()+"; item="+episode);
                // A listed download file makes bind ask the service to check that episode's
                // download.
                if (episode.hasDownloadFile()) BackgroundService.checkEpisodeDownload(episode.getPodcastId(), episode.getEpisodeId());

                CardView  cvItem = itemView.findViewById(R.id.episode_item);
                if (cvItem !=null) {
                    // Card color priority: finished first, then the current player episode, then
                    // normal.
                    cvItem.setCardBackgroundColor(UiHelper.getThemeColor(finished?R.attr.colorCardDisabled:(isCurrent?R.attr.colorCardActivated:R.attr.colorCardNormal)));
                }
                TextView datetext = itemView.findViewById(R.id.pub_date);
                ImageView podcastIcon=itemView.findViewById(R.id.podcast_icon);

                if (type!=2) { // Not the playlist: show the pub date
                    podcastIcon.setVisibility(View.GONE);
                    String txt;
                    // Without a publication date, the uppercased first letter of the title is
                    // shown.
                    if (episode.getInfo().pubDate!=null) txt=dateFormat.format(episode.getInfo().pubDate);
                    else txt=episode.getInfo().title.toUpperCase().charAt(0)+"";

                    GradientDrawable shape=(GradientDrawable)datetext.getBackground().mutate();     // Mutate so the shared background is not changed
                    shape.setColor(DateUtils.colorFromText(txt,0.5f,0.4f,3));
                    shape.setAlpha(textAlpha);
                    datetext.setText(txt);

                } else {
                    if (isNewBind) {    // Reused holder shows another episode, reload the podcast icon
                        PodcastItem p = DbCache.getInstance().getPodcast(episode.getPodcastId());
                        if (p!=null) {
                            datetext.setVisibility(View.GONE);
                            int size=DateUtils.getDimension(R.dimen.podcast_icon);
                            // Clears the old bitmap first, so the previous episode's icon is not
                            // left in place while the new one loads.
                            podcastIcon.setImageBitmap(null);
                            ImageLoader.getInstance().loadImage(p.info.imageUrl, podcastIcon, size, size, ImageLoader.CacheMode.MEMORY_AND_DISK, p.info.title.charAt(0));
                        }
                    }
                }

                TextView titleView = itemView.findViewById(R.id.name);
                titleView.setText(episode.getInfo().title);
                titleView.setTextColor(UiHelper.getColor(finished ? R.color.textSecondary : R.color.textPrimary));

                String dur_str;
                // Label is "done", "new" or a percentage. Example: position 1500 and duration 6000
                // give 1500*100/6000 = 25, shown as "25%"; multiplying first keeps the integer
                // division from truncating to 0.
                if (episode.isPlayFinished()) dur_str=DateUtils.getString(R.string.play_progress_done);
                else if (!episode.isResumable()) dur_str=DateUtils.getString(R.string.play_progress_new);
                else {
                    // Playing progress
                    int percent=(episode.getPlayPosition()*100/ episode.getDuration());
                    dur_str =Integer.toString(percent)+"%";
                }
                // Accent color only for unfinished episodes of podcasts in the database.
                int colorText=( episode.isPlayFinished() || !podcast.isInDb()) ? R.color.textSecondary : R.color.accent; // Accented item color

                Button playBtn = itemView.findViewById(R.id.btn_play);
                // Play is offered for downloaded files or for podcasts outside the database
                // (streamed); the pause icon shows while this episode plays or buffers.
                if (episode.hasDownloadFile() || !podcast.isInDb()) {
                    playBtn.setText(dur_str);
                    playBtn.setCompoundDrawablesWithIntrinsicBounds(null, isPlayingCurrent ? UiHelper.getTintedDrawable(R.attr.ic_pause, colorText) : UiHelper.getTintedDrawable(R.attr.ic_play, colorText), null, null);
                    UiHelper.setCompoundDrawable(playBtn, 1, colorText);
                    playBtn.setVisibility(View.VISIBLE);
                } else playBtn.setVisibility(View.INVISIBLE);

                Button download_btn = itemView.findViewById(R.id.btn_download);
                // Download is offered only for database podcasts whose episode is not already in
                // the download tab, with the same progress label.
                if (!episode.isInDownloadTab() && podcast.isInDb()) {
                    UiHelper.setCompoundDrawable(download_btn, 1, colorText);
                    download_btn.setText(dur_str);
                    download_btn.setVisibility(View.VISIBLE);
                } else download_btn.setVisibility(View.INVISIBLE);

                Button cancel_btn = itemView.findViewById(R.id.btn_cancel);
                ProgressBar pb = itemView.findViewById(R.id.progress_bar);
                // While a download is pending, the cancel button shows the bytes so far. The bar
                // stays indeterminate until some bytes arrive, then uses the episode's declared
                // size as its maximum.
                if (episode.isPendingDownload()) {
                    UiHelper.setCompoundDrawable(cancel_btn, 1, R.color.textSecondary);
                    cancel_btn.setVisibility(View.VISIBLE);

                    cancel_btn.setText(DateUtils.formatSize(episode.getDownloadedSize()));
                    pb.setVisibility(View.VISIBLE);
                    if (episode.getDownloadedSize() > 0) {
                        pb.setIndeterminate(false);
                        pb.setMax((int) episode.getInfo().size);
                        pb.setProgress((int) episode.getDownloadedSize());
                    } else pb.setIndeterminate(true); // Infinity progress
                } else {
                    cancel_btn.setVisibility(View.INVISIBLE);
                    pb.setVisibility(View.GONE);
                }
            }
        }
    }

}
