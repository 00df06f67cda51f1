/*
 * Pages comments from a URL into the adapter behind an XListView, 20 per request, in the order
 * given by an Order. execute(Order, boolean) starts a new ordering at page 0, execute(boolean)
 * reloads page 0 or loads the next page, and every execute cancels a running load first. page
 * advances only after a successful load, so page 0 replaces the list while later pages extend it;
 * onFinally ends either the refresh or the load-more state to match. The server total is kept for
 * callers and can be shifted locally.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class LoadCommentsTask<T extends CommentListAdapter<U>, U> extends QualetoAsyncTask<JsonNode> {

    private static final int PAGE_SIZE = 20;

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;

    /**
     * True when the current load is for page 0; onFinally uses it to choose between ending refresh
     * and ending load-more.
     */
    private boolean refresh;
    private boolean showCustomHint;

    private TextView noCommentHint;
    private XListView listView;
    private TypeReference<List<U>> commentDetailsType;
    private Order ord;
    private int page;
    private long total;

    private String url;

    public LoadCommentsTask(Context context, String url, XListView listView, TextView noCommentHint, TypeReference<List<U>> commentDetailsType) {
        super(context, new Handler());
        this.url = url;
        this.listView = listView;
        this.noCommentHint = noCommentHint;
        this.commentDetailsType = commentDetailsType;
    }

    @Override
    protected void onPreExecute() throws Exception {
        // Set here as well because onFinally runs even when the request fails and onSuccess never
        // sets it.
        refresh = page == 0;
        // ord must already be set when the hint is shown, since its description goes into the
        // header text.
        if (showCustomHint) {
            this.listView.setHeaderRuntimeLoadingHint(context.getString(R.string.xlist_view_header_hint_custom_loading, ord.getDescription()));
            this.listView.showLoadingState();
        }
    }

    @Override
    public JsonNode call() throws Exception {
        long start = System.currentTimeMillis();
        final Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("ord", ord);
        httpParams.put("page", page);
        httpParams.put("num", PAGE_SIZE);
        JsonNode rootNode = httpHelper.get(url, httpParams);
        long elapse = System.currentTimeMillis() - start;
        // With the custom hint a request takes at least one second: a 300 ms response is followed
        // by a 700 ms sleep.
        if (showCustomHint && elapse < 1000) {
            Thread.sleep(1000 - elapse);
        }
        return rootNode;
    }

    @Override
    protected void onSuccess(JsonNode rootNode) throws Exception {
        List<U> commentDetails = jacksonMapper.fromJson(rootNode, commentDetailsType, "comments");
        refresh = page == 0;
        ((T) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).setCommentList(commentDetails, !refresh);
        total = jacksonMapper.fromJson(rootNode, Long.class, "total").longValue();
        // Load-more stays on while the total exceeds what has been loaded: total 45 on page 1 with
        // 20 received gives 45 > 40, on; page 2 with 5 received gives 45 > 45, off.
        listView.enableLoadMore(total > page * PAGE_SIZE + commentDetails.size());
        if (total != 0) {
            noCommentHint.setVisibility(View.GONE);
        } else {
            // The empty hint appears after 400 ms through the handler made in the constructor.
            handler.postDelayed(new Runnable() { 
                @Override
                public void run() {
                    noCommentHint.setVisibility(View.VISIBLE);
                }
            }, 400);
        }
        // Advanced only on success, so after a failure the next load asks for the same page.
        page++;
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        if (refresh) {
            listView.onRefreshComplete();
            listView.setSelection(0);
            listView.setHeaderRuntimeLoadingHint(null);
        } else {
            listView.onLoadMoreComplete();
        }
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Ignored Interrupted.");
    }
    
    public long getTotal() {
        return total;
    }

    /**
     * Shifts the kept total by a signed delta with no request; a negative delta lowers it.
     */
    public void updateTotalBy(int deltaTotal) {
        this.total += deltaTotal;
    }

    public Order getOrd() {
        return this.ord;
    }

    /**
     * Cancels any running load first; an UnsupportedOperationException from cancel is swallowed so
     * the new load still starts.
     */
    public void execute() {
        try {
            this.cancel(true);
        } catch (UnsupportedOperationException uoe) {
            // is not cancelable, ignore
        }
        super.execute();
    }

    public void execute(Order ord, boolean showCustomHint) {
        this.ord = ord;
        this.showCustomHint = showCustomHint;
        this.page = 0;
        execute();
    }

    /**
     * Without forceUpdate the page after the last one loaded is fetched, keeping the current
     * order.
     */
    public void execute(boolean forceUpdate) {
        this.showCustomHint = false;
        if (forceUpdate) {
            this.page = 0;
        }
        execute();
    }
}
