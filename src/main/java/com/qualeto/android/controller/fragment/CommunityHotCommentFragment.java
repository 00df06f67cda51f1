/*
 * Shows the hot comments list for the logged-in user and keeps it in step with like and delete
 * actions. onCreate builds the adapter and a single LoadHotCommentTask, onActivityCreated starts
 * that task and attaches the adapter, and reload starts the same task again. The task fetches the
 * list from the server when online and caches it to a file, or reads that file when offline, then
 * hands the list to the adapter. The CommentHandler callbacks edit the adapter's list in place and
 * redraw it.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.HotCommentListAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class CommunityHotCommentFragment extends RoboFragment implements ArticleInfoCreator, Reloadable {
	@InjectView(R.id.list_view)
	private ListView listView;
	@InjectView(R.id.progress_bar)
	private ProgressBar progressBar;
	@InjectView(R.id.reload)
	private RelativeLayout reload;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	@Inject
	private UserService userService;
	@Inject
	private EventManager eventManager;
	private LoadHotCommentTask loadHotCommentTask;
	private CommentHandler commentHandler;
	private HotCommentListAdapter commentListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the logged-in user's screen name, so login info must be present before this
		// fragment is created.
		commentListAdapter = new HotCommentListAdapter(getActivity(), imageLoader, userService.getLoginUserInfo().getUser().getScreenName());
		loadHotCommentTask = new LoadHotCommentTask(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.community_hot_list, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starting the task before the adapter is attached still works because onSuccess runs
		// later and fills this same adapter object.
		loadHotCommentTask.execute();
		listView.setAdapter(commentListAdapter);
	}
	
	@Override
	public ArticleInfo createArticleInfo(int position) {
		// Maps a row position to the article that the comment at that position belongs to.
		return new ArticleInfo(commentListAdapter.getItem(position).getComment().getItem());
	}
	
	public CommentHandler getCommentHandler() {
		// Built on the first call and reused after that. Its callbacks hold the adapter, so both
		// edits below change the list the view is showing.
		if (commentHandler == null) {
			commentHandler = new CommentHandler(getActivity(), userService, eventManager, loadUserDetailInfoTask, new BaseCommentHandler.BaseCommentOperationCallback() {
				
				@Override
				public void onCommentLiked(MobileCommentDetail commentDetail) {
					List<MobileCommentDetail> items = commentListAdapter.getCommentDetails();
					boolean isLikedByLogin = commentDetail.isLikedByLogin();
					// The detail passed in carries the state from before the toggle. For example,
					// liked with 5 likes becomes not liked with 4, and unliked with 5 becomes
					// liked with 6. Only the first item with the same comment id is updated.
					long likeCount = isLikedByLogin ? commentDetail.getLikeCount() - 1 : commentDetail.getLikeCount() + 1;
					String commentId = commentDetail.getComment().getId();
					for (MobileCommentDetail item : items) {
						if (item.getComment().getId().equals(commentId)) {
							item.setLikeCount(likeCount);
							item.setLikedByLogin(!isLikedByLogin);
							break;
						}
					}
					
					commentListAdapter.notifyDataSetChanged();
				}
				
				@Override
				public void onCommentDeleted(String commentId) {
					List<MobileCommentDetail> items = commentListAdapter.getCommentDetails();
					for (MobileCommentDetail item : items) {
						if (item.getComment().getId().equals(commentId)) {
							// Removing from the list while iterating over it works here only
							// because the loop breaks right after the removal.
							commentListAdapter.getCommentDetails().remove(item);
							break;
						}
					}
					
					commentListAdapter.notifyDataSetChanged();
				}
			});
		}
		
		return commentHandler;
	}
	
	private class LoadHotCommentTask extends QualetoAsyncTask<List<MobileCommentDetail>> {
		@Inject
		private FileHelper fileHelper;
		@Inject
		private HttpHelper httpHelper;
		@Inject
		private NetworkHelper networkHelper;
		private TypeReference<List<MobileCommentDetail>> typeRef = new TypeReference<List<MobileCommentDetail>>() {
		};
		
		private LoadHotCommentTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExecute() throws Exception {
			progressBar.setVisibility(View.VISIBLE);
			reload.setVisibility(View.GONE);
		}
		
		@Override
		protected void onFinally() throws RuntimeException {
			progressBar.setVisibility(View.GONE);
		}
		
		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// A failed load reveals the reload view, and onPreExecute hides it again on the next
			// attempt.
			reload.setVisibility(View.VISIBLE);
		}
		
		@Override
		public List<MobileCommentDetail> call() throws Exception {
			String fileName = FileHelper.filePath("community_hot", "hot_comments");
			List<MobileCommentDetail> commentDetails = null;
			// Online, the result overwrites the cache file. Offline, the cache is read instead, so
			// the offline list is whatever the last successful online load wrote.
			if (networkHelper.isConnected()) {
				commentDetails = httpHelper.get("comment/hot", Collections.<String, Object> emptyMap(), typeRef, "commentDetails");
				fileHelper.write(commentDetails, fileName);
			} else {
				commentDetails = fileHelper.read(fileName, typeRef);
			}
			
			return commentDetails;
		}
		
		@Override
		protected void onSuccess(List<MobileCommentDetail> items) {
			commentListAdapter.setCommentList(items);
		}
	}
	
	@Override
	public void reload() {
		loadHotCommentTask.execute();
	}
}
