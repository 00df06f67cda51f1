/*
 * Loads a channel's reader module, its list of item entries, into the list adapter from a memory
 * cache, a per-channel file cache that stays valid for 12 hours, or the server.
 * execute(ChannelItem) selects a channel and reloads it; execute(LoadMode) then refreshes, loads
 * more or guesses on that channel. onPreExecute picks the progress UI and, for RELOAD, whether the
 * memory entry may be used; call() returns that entry, the file cache, or a server result, storing
 * non-empty first pages in both caches. onSuccess replaces or extends the adapter's module and
 * preloads articles, and onFinally stops every progress indicator.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ShakeLoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.GuessDialog;
import com.qualeto.android.view.XListView;
import com.qualeto.android.view.animation.LoadingAnimation;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class LoadReaderItemsTask extends QualetoAsyncTask<MobileReaderModule> {

    /**
     * File-cache folder for every channel except READ_IT_LATER, which uses collection_modules.
     */
    public static final String READER_MODULE_FOLDERNAME = "reader_modules";

    /**
     * RELOAD may be served from the caches; REFRESH and GUESS replace the module from the server,
     * GUESS sending refresh=true; LOADMORE asks for the next page mark and appends.
     */
    public enum LoadMode {
        REFRESH, RELOAD, LOADMORE, GUESS
    }

    @Inject
    private HttpHelper httpHelper;
    @Inject
    protected FileHelper fileHelper;
    @Inject
    protected PreferencesHelper prefHelper;
    @Inject
    protected NetworkHelper networkHelper;
    @Inject
    private AudioManager audioManager;
    @Inject
    private ArticleBatchDownloadService articleBatchDownloadService;

    private XListView listView;
    private ImageView topBarProgressView;
    private GuessDialog guessDialog;

    protected ItemInfoListBaseAdapter adapter;
    /**
     * Synchronized because call() writes it on the worker thread while onPreExecute reads it on
     * the UI thread.
     */
    private Map<ChannelItem, MobileReaderModule> moduleCache;
    private SoundPool soundPool;
    private int soundId;

    protected ChannelItem channel;
    /**
     * Non-null during a run only when the memory cache served it; onSuccess then skips preloading,
     * and onFinally clears it.
     */
    private MobileReaderModule cachedModule;
    protected LoadMode loadMode;

    public LoadReaderItemsTask(Activity activity, XListView listView, ImageView topBarProgressView, GuessDialog guessDialog) {
        super(activity);
        this.listView = listView;
        this.topBarProgressView = topBarProgressView;
        this.guessDialog = guessDialog;
        // The list must already carry its header-wrapped adapter when this task is built.
        adapter = (ItemInfoListBaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        moduleCache = Collections.synchronizedMap(new HashMap<ChannelItem, MobileReaderModule>());
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundId = soundPool.load(context, R.raw.shake_guess, 0);
    }

    private void showGuessDialog() {
        guessDialog.showGuessing();
        // The sound plays only in OPEN_WITH_VOICE mode; with no stored preference the mode is
        // CLOSE_SHAKE.
        if (prefHelper.get(ShakeLoadMode.class, R.id.shake_setting_mode, ShakeLoadMode.CLOSE_SHAKE) == ShakeLoadMode.OPEN_WITH_VOICE) {
            float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            float streamVolumnMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 4;
            // Volume is the ring level over four times its maximum: level 4 of max 7 gives 4/28,
            // about 0.14, so it never exceeds a quarter.
            float volumn = streamVolumeCurrent / streamVolumnMax;
            soundPool.play(soundId, volumn, volumn, 0, 0, 1);
        }
    }

    private void showTopBarProgress() {
        // The first call attaches the animation; later calls restart that same one.
        if (topBarProgressView.getAnimation() == null) {
            topBarProgressView.startAnimation(new LoadingAnimation());
        } else {
            ((LoadingAnimation) topBarProgressView.getAnimation()).start();
        }
    }

    /**
     * A null modification time counts as an invalid cache.
     */
    private boolean isFileCacheValid(ChannelItem channel) {
        Date lastModifiedTime = fileHelper.getFileLastModifiedTime(FileHelper.filePath(moduleCacheFolderName(channel), channel.getName()),
                isPrivateFileCache(channel));
        // cache stays valid for 12 hours
        return lastModifiedTime != null && (System.currentTimeMillis() - lastModifiedTime.getTime() < 43200000L);
    }

    private String moduleCacheFolderName(ChannelItem channel) {
        return ChannelItem.READ_IT_LATER.equals(channel) ? "collection_modules" : READER_MODULE_FOLDERNAME;
    }

    /**
     * GUESS and READ_IT_LATER caches live in private storage; each read, write and delete passes
     * this same flag.
     */
    private boolean isPrivateFileCache(ChannelItem channel) {
        return ChannelItem.GUESS.equals(channel) || ChannelItem.READ_IT_LATER.equals(channel);
    }

    public void clearMemoryCaches() {
        moduleCache.clear();
    }

    /**
     * Deletes on a new thread so the caller is not blocked; the memory cache is left as is.
     */
    public void clearFileCache(final ChannelItem channel) {
        new Thread() {
            public void run() {
                fileHelper.delete(FileHelper.filePath(moduleCacheFolderName(channel), channel.getName()), isPrivateFileCache(channel));
            }
        }.start();
    }

    @Override
    protected void onPreExecute() throws Exception {
        // Cleared first so an earlier run's module cannot be reused by this one.
        cachedModule = null;
        adapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
        if (loadMode == LoadMode.RELOAD) {
            // For RELOAD with a valid file cache or no network, the memory-cache entry, if any,
            // becomes cachedModule, and call() returns it without I/O.
            if (isFileCacheValid(channel) || !networkHelper.isConnected()) {
                cachedModule = moduleCache.get(channel);
                listView.resetAutoLoadMoreState();
            } else {
                listView.showLoadingState();
                showTopBarProgress();
            }
        } else if (loadMode == LoadMode.REFRESH) {
            showTopBarProgress();
        } else if (networkHelper.isConnected() && loadMode == LoadMode.GUESS && !guessDialog.isShowing()) {
            showGuessDialog();
        }
    }

    @Override
    public MobileReaderModule call() throws Exception {
        // This run's channel, mode and module: the next run sets the fields while this one may
        // still load.
        ChannelItem channel = this.channel;
        LoadMode loadMode = this.loadMode;
        MobileReaderModule cachedModule = this.cachedModule;
        // A memory-cache hit picked in onPreExecute skips all I/O.
        if (cachedModule != null) {
            return cachedModule;
        }

        // The cache and network test is repeated because the memory cache may have held no entry;
        // a broken file is logged and treated as absent.
        if (loadMode == LoadMode.RELOAD && (isFileCacheValid(channel) || !networkHelper.isConnected())) {
            try {
                cachedModule = fileHelper
                        .read(FileHelper.filePath(moduleCacheFolderName(channel), channel.getName()), MobileReaderModule.class);
            } catch (JacksonMapper.JacksonException je) {
                logger.w("ReaderModule cache file is broken!");
            }
            // An empty cached module is not used and the server is asked instead.
            if (cachedModule != null && !cachedModule.getItemEntries().isEmpty()) {
                moduleCache.put(channel, cachedModule);
                return cachedModule;
            }
        }

        final Map<String, Object> httpParams = new HashMap<String, Object>();
        // READ_IT_LATER is addressed by fn and every other channel by sid, both with the channel
        // id.
        httpParams.put(channel == ChannelItem.READ_IT_LATER ? "fn" : "sid", channel.getId());

        if (loadMode == LoadMode.GUESS) {
            httpParams.put("refresh", true);
        } else if (loadMode == LoadMode.LOADMORE) {
            // The page mark comes from the module already in the adapter, so LOADMORE needs an
            // earlier load.
            httpParams.put("pageMark", adapter.getReaderModule().getNextPageMark());
        }

        MobileReaderModule readerModule = httpHelper.get(
                channel == ChannelItem.READ_IT_LATER ? "collection/items" : "reader/get", httpParams,
                new TypeReference<MobileReaderModule>() {
                }, "readerModule");
        // Only non-empty first pages are cached; appended pages are never written, so both caches
        // hold a first page alone.
        if (loadMode != LoadMode.LOADMORE && !readerModule.getItemEntries().isEmpty()) {
            moduleCache.put(channel, readerModule);
            fileHelper.write(readerModule,
                    FileHelper.filePath(moduleCacheFolderName(channel), channel.getName()), isPrivateFileCache(channel));
        }

        return readerModule;
    }

    @Override
    protected void onSuccess(MobileReaderModule newModule) throws Exception {
        MobileReaderModule module = adapter.getReaderModule();
        if (loadMode == LoadMode.LOADMORE) {
            module.append(newModule);
        } else {
            module.update(newModule);
            if (loadMode != LoadMode.GUESS) {
                // If ending the refresh did not update the list, the change is signalled directly;
                // either way the list scrolls to the top.
                if(!listView.onRefreshComplete()) {
                    listView.notifyDataSetChanged();
                }
                listView.setSelection(0);
            }
        }
        listView.enableLoadMore(module.hasNext());
      //预下载
        if(cachedModule==null) {
            articleBatchDownloadService.preload(Utils.transformList(newModule.getItemEntries(  ), new Utils.Transformer<MobileReaderItemEntry, String>(){

                @Override
                public String transform(MobileReaderItemEntry itemInfo) {
                    return itemInfo.getItem().getId();
                }
               
            }));
        }
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Interrupted while loading reader module for " + channel.getName());
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // Stops the top-bar animation whatever the mode, since REFRESH and RELOAD may have started
        // it.
        if (topBarProgressView.getAnimation() != null) {
            ((LoadingAnimation) topBarProgressView.getAnimation()).stop();
        }
        // The guess dialog is stopped after every mode, not only GUESS.
        guessDialog.stopGuessing(false);
        if (loadMode == LoadMode.LOADMORE) {
            listView.onLoadMoreComplete();
        } else if (loadMode != LoadMode.GUESS) {
            listView.onRefreshComplete();
        }
        // Cleared so a later run starts with no memory hit unless its own onPreExecute finds one.
        cachedModule = null;
    }

    /**
     * Every channel switch starts with RELOAD, so the caches are tried first.
     */
    public void execute(ChannelItem channel) {
        this.channel = channel;
        loadMode = LoadMode.RELOAD;
        execute();
    }

    /**
     * Ignored until a channel has been chosen; a GUESS while one is still in progress is dropped.
     */
    public void execute(LoadMode loadMode) {
        if (channel == null) {
            logger.w("LoadReaderItemsTask::execute(channel) needs to be call before this method.");
        } else if (loadMode == LoadMode.GUESS && guessDialog.isGuessing()) {
            // ignore
        } else {
            this.loadMode = loadMode;
            execute();
        }
    }
}
