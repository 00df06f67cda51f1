/*
 * Shows one item's comments in a pull-to-refresh list, choosing between site comments and Weibo
 * comments by the CommentListType it is given. newInstance packs the type and item id into the
 * arguments. onCreate reads them back, and onSaveInstanceState writes them again so a recreated
 * fragment keeps them. onActivityCreated builds the matching adapter and LoadCommentsTask and
 * connects refresh, load-more and the first load to that task. The getters expose these objects to
 * other classes.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.controller.adapter.SiteCommentListAdapter;
import com.qualeto.android.controller.adapter.WeiboCommentListAdapter;
import com.qualeto.android.controller.task.LoadCommentsTask;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class CommentListFragment extends RoboFragment {
    /**
     * This key and the literal "itemId" are used for both the arguments and the saved state, so
     * all three places must use the same keys.
     */
    private static final String EXTRA_COMMENT_LIST_TYPE = "commentListType";

    @Inject
    private UserService userService;
    @Inject
    private ImageLoader imageLoader;

    private CommentListType commentListType;
    private String itemId;

    @InjectView(R.id.list_view)
    private XListView listView;
    @InjectView(R.id.empty_content)
    private TextView noCommentHint;

    private LoadCommentsTask<?, ?> loadCommentsTask;
    private CommentListAdapter<?> commentListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle comes from Utils.getExtras with the saved state and this fragment; the values
        // read must have been written by newInstance or onSaveInstanceState.
        Bundle extras = Utils.getExtras(savedInstanceState, this);
        commentListType = (CommentListType) extras.getSerializable(EXTRA_COMMENT_LIST_TYPE);
        itemId = extras.getString("itemId");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_COMMENT_LIST_TYPE, commentListType);
        outState.putString("itemId", itemId);

        super.onSaveInstanceState(outState);
    }

    public static CommentListFragment newInstance(CommentListType commentListType, String itemId) {
        CommentListFragment commentListFragment = new CommentListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_COMMENT_LIST_TYPE, commentListType);
        bundle.putString("itemId", itemId);
        commentListFragment.setArguments(bundle);

        return commentListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.comment_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every type other than QUALETO is treated as Weibo comments.
        if (commentListType == CommentListType.QUALETO) {
            // Only site comments get a clickable empty hint, which opens CommentActivity for this
            // item.
            noCommentHint.setText(getString(R.string.empty_comment_hint));
            noCommentHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentActivity.startFrom(getActivity(), itemId);
                }
            });
            // The screen name is passed only when a user is logged in; otherwise the adapter gets
            // null.
            commentListAdapter = new SiteCommentListAdapter(getActivity(),
                    userService.isLoggedIn() ? userService.getLoginUserInfo().getUser().getScreenName() : null,
                    imageLoader);
            listView.setAdapter(commentListAdapter);

            // The request URL is the type's URL with the item id appended, e.g. "u/" and "42" give
            // "u/42". The TypeReference decides the element type the response is parsed into.
            loadCommentsTask = new LoadCommentsTask<>(getActivity(), commentListType.getUrl() + itemId, listView, noCommentHint, new TypeReference<List<MobileCommentDetail>>() {
            });
        } else {
            noCommentHint.setText(getString(R.string.empty_weibo_comment_hint));
            commentListAdapter = new WeiboCommentListAdapter(getActivity(), imageLoader);
            listView.setAdapter(commentListAdapter);

            loadCommentsTask = new LoadCommentsTask<>(getActivity(), commentListType.getUrl() + itemId, listView, noCommentHint, new TypeReference<List<MobileSinaComment>>() {
            });
        }
        // One task object serves refresh, load-more and the first load; only the arguments passed
        // to execute differ.
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCommentsTask.execute(true);
            }
        });
        listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadCommentsTask.execute(false);
            }
        });
        // The loading state is shown before the first load starts.
        listView.showLoadingState();
        loadCommentsTask.execute(Order.HOT_DESC, false);
    }

    /**
     * Returns null until onActivityCreated has run; the same holds for getCommentListAdapter.
     */
    public LoadCommentsTask<?, ?> getLoadCommentsTask() {
        return loadCommentsTask;
    }

    public CommentListAdapter<?> getCommentListAdapter() {
        return commentListAdapter;
    }

    public XListView getListView() {
        return listView;
    }

    public TextView getNoCommentHint() {
        return noCommentHint;
    }
}
