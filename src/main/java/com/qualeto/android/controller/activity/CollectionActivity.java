/*
 * Shows the articles a user has collected, either for one folder or, when folderId is null, for
 * all of them, and lets the owner remove or move selected items. The inner LoadCollectionsTask
 * fills the adapter's reader module from a per-folder cache file or from an HTTP request, and the
 * list's refresh and load-more gestures run that same task again in another mode. Manage mode has
 * no flag of its own: it is on whenever bottomBar is shown, and while it is on, taps change the
 * adapter's position-to-id selection map instead of opening an article. Removals, moves and
 * article results change the module in place, rewrite or rely on the cache, and report RESULT_OK
 * to the caller.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.CollectionListAdapter;
import com.qualeto.android.controller.task.MoveCollectionItemsTask;
import com.qualeto.android.controller.task.RemoveCollectionsTask;
import com.qualeto.android.controller.task.SaveFile;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class CollectionActivity extends FlingGestureRoboActivity{

    /**
     * Directory name for cached modules; joined with getFolderName(), so the all-articles view and
     * each folder get separate cache files.
     */
    public static final String COLLECTION_MODULE_FOLDERNAME = "collection_modules";
    @Inject private UserService userService;
    @Inject private ActivityService activityService;
    @Inject private ArticlePageFactory articlePageFactory;
    @Inject private NetworkHelper networkHelper;
    @Inject private FileHelper fileHelper;
    @Inject private ImageLoader imageLoader;

    /**
     * Made visible whenever the adapter is empty after a load or a removal.
     */
    @InjectView(R.id.empty_content)
    private TextView emptyView;
    
    @InjectView(R.id.top_bar_title)
    private TextView titleView;
    @InjectView(R.id.manage)
    private Button manageButton;
    @InjectView(R.id.bottom_bar)
    private LinearLayout bottomBar;
    @InjectView(R.id.remove_layout)
    private LinearLayout removeLayout;
    @InjectView(R.id.move_layout)
    private LinearLayout moveLayout;
    @InjectView(R.id.remove)
    private TextView remove;
    @InjectView(R.id.move)
    private TextView move;
    @InjectView(R.id.list_view)
    private XListView listView;
    @InjectResource(R.anim.slide_out_to_bottom)
    private Animation slideOutToBottom;
    @InjectResource(R.anim.slide_from_bottom)
    private Animation slideFromBottom;
    
    private CollectionListAdapter collectionListAdapter;
    private LoadCollectionsTask loadCollectionsTask;
    /**
     * Null means the all-articles view. The value is also the cache file key through
     * getFolderName() and the folder argument of every task.
     */
    private String folderId;
    /**
     * Owner of the collection. Compared with the logged-in user's screen name to decide whether
     * the manage button is shown and whether the cache is read or written.
     */
    private String screenName;
    /**
     * Both colours are chosen once in onCreate from the day or night theme and then applied by
     * updateBottomBar.
     */
    private int textEnabledColor;
    private int textDisabledColor;
    
    /**
     * Blocks a second ArticleActivity launch from quick repeated taps; it is cleared in
     * onActivityResult when the article request returns RESULT_OK.
     */
    private boolean showingArticle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        
        // The keys read here are the same ones onSaveInstanceState writes, so both values survive
        // recreation of the activity.
        Bundle extras = Utils.getExtras(savedInstanceState, this);
        screenName = extras.getString("screenName");
        folderId = extras.getString("folderId");
        
        titleView.setText(getFolderName());
        // The manage button appears only when someone is logged in and the logged-in screen name
        // equals screenName, so other users' collections stay read-only.
        manageButton.setVisibility(userService.isLoggedIn() && userService.getLoginUserInfo().getUser().getScreenName().equals(screenName)?View.VISIBLE:View.GONE);
        
        collectionListAdapter = new CollectionListAdapter(this,imageLoader);
        collectionListAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
        listView.setAdapter(collectionListAdapter);
        
        // Refresh and load-more reuse the one task, changing only its mode; fn and sn stay as set
        // by the first execute(folderId, screenName) call.
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            public void onRefresh() {
                loadCollectionsTask.execute(LoadMode.REFRESH);
            }
        });
        listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            public void onLoadMore() {
                loadCollectionsTask.execute(LoadMode.LOADMORE);
            }
        });
        
        // Bottom padding equal to the bar's height is added only after the slide-in ends, so the
        // last rows are not hidden behind the bar; exitManageMode resets it to 0.
        slideFromBottom.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                listView.setPadding(0, 0, 0, bottomBar.getHeight());
                bottomBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        
        loadCollectionsTask = new LoadCollectionsTask(this);
        // The two-argument execute sets RELOAD mode, the only mode in which call() may answer from
        // the cache file.
        loadCollectionsTask.execute(folderId,screenName);

        if (themeMode.isDayMode()) {
            textDisabledColor = getResources().getColor(R.color.collection_bottom_bar_text_disabled);
            textEnabledColor = getResources().getColor(R.color.collection_bottom_bar_text_enabled);
        } else {
            textDisabledColor = getResources().getColor(R.color.collection_bottom_bar_text_disabled_night);
            textEnabledColor = getResources().getColor(R.color.collection_bottom_bar_text_enabled_night);
        }
    }

    @Override
    protected int getNightTheme() {
        return R.style.CollectionActivityNight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("screenName", screenName);
        outState.putString("folderId", folderId);
        super.onSaveInstanceState(outState);
    }

    /**
     * bottomBar.isShown() serves as the manage-mode flag here, in viewFullArticle and in
     * onBackPressed.
     */
    public void clickOnManage(View v) {
        if (bottomBar.isShown()) {
            exitManageMode();
        } else {
            enterManageMode();
        }
    }
    
    public void clickOnBack(View v) {
        finish();
    }
    
    private String getFolderName(){
        // A null folderId gives a fixed label, used both as the title and as the cache file name
        // for the all-articles view.
        return folderId==null?"全部文章":folderId;
    }
    public void viewFullArticle(View itemView){
        // In manage mode a tap toggles selection: a first tap on position 3 stores that entry's
        // item id under key 3, and a second tap removes it, so the title count goes 0, 1, 0.
        if(bottomBar.isShown()){
            Map<Integer,String> seletedPositionToItemIds = collectionListAdapter.getSeletedPositionToItemIds();
            final int position = (Integer)itemView.getTag();
            if(seletedPositionToItemIds.containsKey(position)){
                seletedPositionToItemIds.remove(position);
            }else{
                seletedPositionToItemIds.put(position,collectionListAdapter.getReaderModule().getItemEntries().get(position).getItem().getId());
            }
            collectionListAdapter.updateItemBackground(itemView,position);
            updateBottomBar();
            titleView.setText(getString(R.string.title_topbar_collection, seletedPositionToItemIds.size()));
        } else {
            // Outside manage mode the tapped entry is opened; the index is sent with the intent
            // and comes back in onActivityResult to find the entry to drop.
            if (!showingArticle) {
                showingArticle = true;
                final int index = (Integer) itemView.getTag();
                ArticleInfo articleInfo = new ArticleInfo(collectionListAdapter.getReaderModule().getItemEntries().get(index));
                // The page factory is loaded with the article before the activity starts, using
                // the same ArticleInfo the intent carries.
                articlePageFactory.get().load(articleInfo);
                Intent intent = ArticleActivity.createDefaultIntent(activityService.getRootActivity(), articleInfo);
                intent.putExtra("isFromCollectionPage", true);
                intent.putExtra("fn", folderId);
                intent.putExtra("index", index);
                startActivityForResult(intent, R.id.request_code_article_activity);
            }
        }
    }
    
    public void clickOnRemove(View v){
        // The ids are a view of the selection map's values; removeItemFromCurrentFolder reads the
        // same map's keys on success.
        Collection<String> ids = collectionListAdapter.getSeletedPositionToItemIds().values();
        new RemoveCollectionsTask(this){
            @Override
            protected void onSuccess(Void t) throws Exception {
                removeItemFromCurrentFolder();
                super.onSuccess(t);
            }
        }.execute(folderId, ids);
    }
    
    /**
     * Opens folder selection; the chosen target folderId comes back in onActivityResult under the
     * move request code.
     */
    public void clickOnMove(View v) {
        Intent intent = new Intent(this, CollectionFolderSelectionActivity.class);
        intent.putExtra("selectFolder", true);
        intent.putExtra("screenName", screenName);
        startActivityForResult(intent, R.id.request_code_collection_folder_selection_activity);
    }
    
    /**
     * Entries are gathered by position first and removed together, because removing by index one
     * at a time would shift later positions: with 1 and 3 selected, removing index 1 first would
     * move the old index 3 to index 2.
     */
    private void removeItemFromCurrentFolder() {
        List<MobileReaderItemEntry> toBeRemoved = new ArrayList<>();
        for (int position : collectionListAdapter.getSeletedPositionToItemIds().keySet()) {
            toBeRemoved.add(collectionListAdapter.getReaderModule().getItemEntries().get(position));
        }
        collectionListAdapter.getReaderModule().getItemEntries().removeAll(toBeRemoved);
        // Must follow the collection step, since exitManageMode clears the selection map that
        // supplies the positions.
        exitManageMode();
        if (collectionListAdapter.isEmpty())
            emptyView.setVisibility(View.VISIBLE);
        // Rewrites the cache file that LoadCollectionsTask reads, so a later cached reload does
        // not bring the removed items back.
        new SaveFile<MobileReaderModule>(fileHelper, FileHelper.filePath(COLLECTION_MODULE_FOLDERNAME, getFolderName())).save(collectionListAdapter.getReaderModule());

        setResult(RESULT_OK);
    }
    
    private void updateBottomBar(){
        Map<Integer,String> seletedItems = collectionListAdapter.getSeletedPositionToItemIds();
        // Selection changes one item at a time, so only the 0 and 1 counts need handling: reaching
        // 1 enables both actions, later counts keep them enabled, and falling back to 0 disables
        // them.
        if(seletedItems.size()==0){
            removeLayout.setEnabled(false);
            moveLayout.setEnabled(false);

            remove.setCompoundDrawablesWithIntrinsicBounds(themeMode.isDayMode() ? R.drawable.ic_remove_collection_disabled : R.drawable.ic_remove_collection_disabled_night, 0, 0, 0);
            remove.setTextColor(textDisabledColor);
            move.setCompoundDrawablesWithIntrinsicBounds(themeMode.isDayMode() ? R.drawable.ic_move_collection_disabled : R.drawable.ic_move_collection_disabled_night, 0, 0,0);
            move.setTextColor(textDisabledColor);
        } else if(seletedItems.size()==1){
            removeLayout.setEnabled(true);
            moveLayout.setEnabled(true);

            remove.setCompoundDrawablesWithIntrinsicBounds(themeMode.isDayMode() ? R.drawable.ic_remove_collection_enabled : R.drawable.ic_remove_collection_enabled_night, 0, 0, 0);
            remove.setTextColor(textEnabledColor);
            move.setCompoundDrawablesWithIntrinsicBounds(themeMode.isDayMode() ? R.drawable.ic_move_collection_enabled : R.drawable.ic_move_collection_enabled_night, 0, 0,0);
            move.setTextColor(textEnabledColor);
        }
    }
    
    /**
     * The title starts at a count of 0 to match the empty selection. Pull-to-refresh is turned off
     * so the list is not reloaded while positions are held as keys. The bar becomes VISIBLE only
     * in the slide-in listener.
     */
    private void enterManageMode(){
        titleView.setText(getString(R.string.title_topbar_collection, "0"));
        manageButton.setText(R.string.complete);
        listView.enablePullRefresh(false);
        updateBottomBar();
        bottomBar.startAnimation(slideFromBottom);
    }
    
    /**
     * Clearing the selection and calling notifyDataSetChanged redraws every row without its
     * selected background; the bar is hidden before its slide-out animation plays.
     */
    private void exitManageMode(){
        titleView.setText(getFolderName());
        manageButton.setText(R.string.manage);
        collectionListAdapter.getSeletedPositionToItemIds().clear();
        collectionListAdapter.notifyDataSetChanged();
        listView.setPadding(0, 0, 0, 0);
        listView.enablePullRefresh(true);
        bottomBar.setVisibility(View.INVISIBLE);
        bottomBar.startAnimation(slideOutToBottom);
    }
    
    @Override
    public void onBackPressed() {
        // Back first leaves manage mode and only finishes the activity when the bar is not shown.
        if(bottomBar.isShown()){
            exitManageMode();
        }else{
            super.onBackPressed();
        }
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            switch (requestCode) {
            case R.id.request_code_collection_folder_selection_activity:
                // In the all-articles view moved items are still listed, so only manage mode is
                // left; inside a folder they are removed locally and the cache is rewritten.
                new MoveCollectionItemsTask(this){
                    @Override
                    protected void onSuccess(Void t) throws Exception {
                        if(CollectionActivity.this.folderId==null){
                            exitManageMode();
                        }else{
                          removeItemFromCurrentFolder();
                        }
                        super.onSuccess(t);
                    }
                }.execute(folderId,collectionListAdapter.getSeletedPositionToItemIds().values(),data.getStringExtra("folderId"));
                break;
            case R.id.request_code_article_activity:
                showingArticle = false;
                int flags = data.getFlags();
                // Bit 4 is checked before bit 2, so when both are set only the first branch runs.
                // In that branch the entry at the returned index is dropped locally only when a
                // specific folder is shown, and no task is started.
                if(Utils.isBitOn(flags, 4)){
                    if (folderId != null) {
                        int index = data.getIntExtra("index", -1);
                        collectionListAdapter.getReaderModule().getItemEntries().remove(index);
                        collectionListAdapter.notifyDataSetChanged();
                    }
                    setResult(RESULT_OK);
                }else if(Utils.isBitOn(flags, 2)){
                    // The entry is dropped locally when index is below the list size, and
                    // RemoveCollectionsTask then runs for itemId in this folder; RESULT_OK is set
                    // only after that task succeeds.
                    String itemId = data.getStringExtra("itemId");
                    int index = data.getIntExtra("index", -1);
                    List<MobileReaderItemEntry> itemEntries = collectionListAdapter.getReaderModule().getItemEntries();
                    if(itemEntries.size()>index){
                        itemEntries.remove(index);
                        collectionListAdapter.notifyDataSetChanged();
                    }
                    new RemoveCollectionsTask(this){
                        @Override
                        protected void onSuccess(Void t) throws Exception {
                            super.onSuccess(t);
                            CollectionActivity.this.setResult(RESULT_OK);
                        }
                    }.execute(folderId,itemId);
                    
                }
                break;
            }
        }
    }


    /**
     * A single instance handles the first load, refreshes and load-more. Its hooks run as
     * onPreExecute, then call, then onSuccess or processOwnException, then onFinally, and each
     * hook reads the loadMode set by the execute overload that started it.
     */
    private class LoadCollectionsTask extends QualetoAsyncTask<MobileReaderModule> {

        @Inject private HttpHelper httpHelper;

        @Inject private ArticleBatchDownloadService articleBatchDownloadService;
        /**
         * fn and sn are set only by execute(String, String) and are kept for every later run.
         */
        private String fn;
        private String sn;
        private LoadMode loadMode;
        private MobileReaderModule cachedModule;

        protected LoadCollectionsTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            // Only the first load shows the list's loading state; refresh and load-more use the
            // list's own pull and footer indicators.
            if (loadMode == LoadMode.RELOAD) {
                listView.showLoadingState();
            }
        }

        public MobileReaderModule call() throws Exception {
            // if module in cache, use it
            if (userService.isLoggedIn() && screenName.equals(userService.getLoginUserInfo().getUser().getScreenName())
                    && loadMode == LoadMode.RELOAD
                    && (isFileCacheValid() || !networkHelper.isConnected())
                    ) {
                // A cached module is returned only when it has at least one entry and the first
                // entry has big image ids; an empty cache file, for example, falls through to the
                // network request.
                cachedModule = fileHelper.read(FileHelper.filePath(COLLECTION_MODULE_FOLDERNAME, getFolderName()), MobileReaderModule.class);
                if(!cachedModule.getItemEntries().isEmpty() && cachedModule.getItemEntries().get(0).getObBigImageIds() != null){
                    return cachedModule;
                }
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("fn", fn);
            params.put("sn", sn);
            // pageMark comes from the module already held by the adapter, so each load-more asks
            // for the page after the last one appended.
            if (loadMode == LoadMode.LOADMORE) {
                params.put("pageMark", collectionListAdapter.getReaderModule().getNextPageMark());
            }
            MobileReaderModule readerModule = httpHelper.get("collection/items", params, new TypeReference<MobileReaderModule>() {
            }, "readerModule");
            
            //if not load-more data and the current user is the logged-in user, cache it
            if(loadMode!=LoadMode.LOADMORE&&userService.isLoggedIn()&&screenName.equals(userService.getLoginUserInfo().getUser().getScreenName()))
                fileHelper.write(readerModule, FileHelper.filePath(COLLECTION_MODULE_FOLDERNAME, getFolderName()));

            return readerModule;
        }

        @Override
        protected void onSuccess(MobileReaderModule newModule) throws Exception {
            // LOADMORE appends the new page to the adapter's module; RELOAD and REFRESH replace
            // its contents through update.
            MobileReaderModule module = collectionListAdapter.getReaderModule();
            if (loadMode == LoadMode.LOADMORE) {
                module.append(newModule);
            } else {
                module.update(newModule);
            }
            // cachedModule is set whenever the cache file was read, even if it was then rejected, and
            // it is never cleared. So preloading runs only while this task has not read the cache.
            if (cachedModule == null) {
                articleBatchDownloadService.preload(Utils.transformList(newModule.getItemEntries(),
                        new Utils.Transformer<MobileReaderItemEntry, String>() {
                            public String transform(MobileReaderItemEntry itemInfo) {
                                return itemInfo.getItem().getId();
                            }
                        }));
            }
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(context.getString(R.string.load_item_infos_error, getFolderName()), Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Whichever indicator started the load is completed. After a reload or refresh the
            // list scrolls back to the first row.
            if(loadMode == LoadMode.LOADMORE){
                listView.onLoadMoreComplete();
            }else{
                listView.onRefreshComplete();
                listView.setSelection(0);
            }
            // Load-more stays enabled only while the module reports a next page, and the empty
            // view follows the adapter's contents.
            listView.enableLoadMore(collectionListAdapter.getReaderModule().hasNext());
            emptyView.setVisibility(collectionListAdapter.isEmpty()?View.VISIBLE:View.GONE);
        }

        public void execute(String fn, String sn) {
            this.fn = fn;
            this.sn = sn;
            loadMode = LoadMode.RELOAD;
            execute();
        }

        public void execute(LoadMode loadMode) {
            this.loadMode = loadMode;
            execute();
        }
        
        private String getFileName() {
            return FileHelper.filePath(COLLECTION_MODULE_FOLDERNAME, getFolderName());
        }

        /**
         * A cache is valid for 12 hours, which is 1000 × 60 × 60 × 12 = 43,200,000 ms. A file
         * written 13 hours ago is stale and is used only when the network is down; a missing file
         * gives a null time and counts as invalid.
         */
        private boolean isFileCacheValid() {
            Date lastModifiedTime = fileHelper.getFileLastModifiedTime(getFileName(), false);
            return lastModifiedTime != null && (System.currentTimeMillis() - lastModifiedTime.getTime()) < (1000 * 60 * 60 * 12);
        }
    }
}
