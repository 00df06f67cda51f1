/*
 * Builds a tabbed pager with one page per CommunityTimeType value, each page holding a list filled
 * by a background load task. When the pager instantiates a page, it asks the subclass for a list
 * adapter and a LoadHotItemsTask, stores the task by page position in loadItemsTasks and starts it
 * with the time type at that same index. The task reads a per-time-type cache file when offline,
 * or otherwise fetches over HTTP and rewrites the cache, then refreshes the adapter. reload reruns
 * the stored task of the visible page, so page positions must line up with
 * CommunityTimeType.values() order.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.inject.Inject;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.IndicatorTabAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.CommunityTimeType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public abstract class BaseCommunityHotFragment<T, S extends BaseAdapter> extends RoboFragment
    implements Reloadable {
  @Inject
  protected DisplayMetrics displayMetrics;

  protected SparseArray<LoadHotItemsTask> loadItemsTasks;

  @InjectView(R.id.indicator)
  private TabPageIndicator indicator;

  @InjectView(R.id.view_pager)
  protected ViewPager viewPager;
  
  private HotPagerAdapter hotPagerAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_community_hot, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Keyed by page position; entries are added in instantiateItem and dropped in destroyItem, so
    // only pages the pager currently holds have a task.
    loadItemsTasks = new SparseArray<BaseCommunityHotFragment<T, S>.LoadHotItemsTask>();
    // Each tab is a third of the screen width, for example 360 px on a 1080 px screen, and there
    // is one tab per time type.
    IndicatorTabAdapter tabAdapter =
        new IndicatorTabAdapter(getActivity(), new LinearLayout.LayoutParams(
            displayMetrics.widthPixels / 3, LinearLayout.LayoutParams.WRAP_CONTENT),
            CommunityTimeType.values().length);

    indicator.setTabAdapter(tabAdapter);
    hotPagerAdapter = new HotPagerAdapter(getActivity());

    viewPager.setAdapter(hotPagerAdapter);
    indicator.setViewPager(viewPager);
  }

  @Override
  public void reload() {
    int currentIndex = viewPager.getCurrentItem();
    LoadHotItemsTask task = loadItemsTasks.get(currentIndex);
    // The page index doubles as the enum index, so the task reloads the same time type its page
    // first loaded.
    task.execute(CommunityTimeType.values()[currentIndex]);
  }
  
  public int getCurrentItem() {
    return viewPager.getCurrentItem();
  }

  protected class HotPagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;

    public HotPagerAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return CommunityTimeType.values().length;
    }

    @Override
    public String getPageTitle(int position) {
      return CommunityTimeType.values()[position].getDisplayName();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The view is inflated without a parent and added to the container by hand below; it is also
      // returned as the page key, which isViewFromObject compares by identity.
      View view = mInflater.inflate(R.layout.community_hot_list, null);
      ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
      View reloadView = view.findViewById(R.id.reload);
      ListView listView = (ListView) view.findViewById(R.id.list_view);
      Utils.disableOverScroll(listView);

      S adapter = BaseCommunityHotFragment.this.createListAdapter();
      listView.setAdapter(adapter);

      LoadHotItemsTask task =
          BaseCommunityHotFragment.this.createLoadHotItemsTask(BaseCommunityHotFragment.this
              .getActivity(), adapter, progressBar, reloadView);
      // The task is stored before it starts so that reload can find it while the first load is
      // still running.
      loadItemsTasks.put(position, task);

      task.execute(CommunityTimeType.values()[position]);

      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      loadItemsTasks.remove(position);
      container.removeView((View) object);
    }
  }

  /**
   * Each run shows the progress bar and hides the reload view, then loads data and finally hides
   * the progress bar and refreshes the adapter, whether the load succeeded or failed.
   */
  protected abstract class LoadHotItemsTask extends QualetoAsyncTask<T> {
    @Inject
    protected NetworkHelper networkHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private HttpHelper httpHelper;

    private ProgressBar progressBar;
    private View reloadView;

    private String cacheFileName;
    private String url;

    private S adapter;
    protected CommunityTimeType timeType;

    private TypeReference<T> typeReference;
    /**
     * Replaced with an empty map in every onPreExecute, so addParam must only be called after that
     * point and parameters never carry over between runs.
     */
    private Map<String, Object> httpParams;
    private String fieldName;
    /**
     * Holds whatever the offline cache read returned, which may be null when no cache file exists.
     */
    protected T cachedItemInfos;

    protected LoadHotItemsTask(Context context, S adapter, ProgressBar progressBar, View reloadView,
        String cacheFileName, String url, String fieldName, TypeReference<T> typeReference) {
      super(context);
      this.progressBar = progressBar;
      this.reloadView = reloadView;
      this.cacheFileName = cacheFileName;
      this.url = url;
      this.adapter = adapter;
      this.typeReference = typeReference;
      this.fieldName = fieldName;
    }

    @Override
    protected void onPreExecute() throws Exception {
      httpParams = new HashMap<String, Object>();
      progressBar.setVisibility(View.VISIBLE);
      reloadView.setVisibility(View.GONE);
    }

    @Override
    public T call() throws Exception {
      // Offline: use the cached copy if there is one
      if (!networkHelper.isConnected()) {
        cachedItemInfos = fileHelper.read(getCacheFileName(), typeReference);
        if (cachedItemInfos != null) {
          return cachedItemInfos;
        }
      }
      T result = httpHelper.get(url, httpParams, typeReference, fieldName);
      fileHelper.write(result, getCacheFileName(), false);
      return result;
    }

    @Override
    protected void onSuccess(T t) throws Exception {
      // The base class does not hand the result to the adapter; it only asks the list to redraw.
      adapter.notifyDataSetChanged();
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
      contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
      // Showing the reload view lets the user retry the failed page.
      reloadView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinally() throws RuntimeException {
      progressBar.setVisibility(View.GONE);
      adapter.notifyDataSetChanged();
    }

    /**
     * Sets timeType before starting because getCacheFileName depends on it; calling the plain
     * execute() instead reuses whatever time type was set before.
     */
    protected void execute(CommunityTimeType timeType) {
      this.timeType = timeType;
      execute();
    }

    private String getCacheFileName() {
      // Gives each subclass and time type its own cache file: a cacheFileName of "posts" yields
      // filePath("community_hot/posts", <time type name>).
      return FileHelper.filePath("community_hot/" + cacheFileName, timeType.name());
    }
    
    protected void addParam(String key, Object value) {
      httpParams.put(key, value);
    }
    
    protected S getAdapter() {
      return adapter;
    }
  }

  protected abstract S createListAdapter();

  protected abstract LoadHotItemsTask createLoadHotItemsTask(Context context, S adapter,
      ProgressBar progressBar, View reloadView);
}
