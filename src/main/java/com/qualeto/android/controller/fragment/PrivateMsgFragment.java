/*
 * Shows the logged-in user's private message conversations in a pull-to-refresh list; a tap opens
 * a conversation and a long press offers to delete it. Loading goes through the list's refresh
 * callback: updateChatInfoList fakes a pull, onRefresh runs LoadChatInfoTask, and that task fills
 * the adapter. It then resets the app-wide unread message count and tells the host activity. A
 * long press opens ChatInfoPopupDialog, which remembers the chosen row and runs DeleteChatTask for
 * it, and the delete task removes the row from the adapter only after the server call succeeds.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbsMainApplication;
import com.qualeto.android.controller.activity.DataChangeListener;
import com.qualeto.android.controller.adapter.ChatInfosListAdapter;
import com.qualeto.android.controller.adapter.PopupDialogAdapter;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupDialog;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsgChatInfo;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;

public class PrivateMsgFragment extends RoboFragment {
	@Inject
	private EventManager eventManager;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private UserService userService;
	private TextView noMsg;
	private ChatInfosListAdapter chatInfoListAdapter;
	private LoadChatInfoTask loadChatInfosTask;
	private XListView chatInfoListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_private_msg, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateMsgList();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			updateMsgList();
		}
	}
	
	/**
	 * Loads on the first call, when no task exists yet. After that it loads only when the
	 * application reports more than zero unread messages, so showing the fragment again with none
	 * unread keeps the current list.
	 */
	private void updateMsgList() {
		if (loadChatInfosTask == null
				|| ((AbsMainApplication) getActivity().getApplication()).getUnreadNotificationCount().getNumMsg() > 0) {
			if (loadChatInfosTask == null) {
				loadChatInfosTask = new LoadChatInfoTask(getActivity());
			}
			updateChatInfoList();
		}
	}
	
	public void updateChatInfoList() {
		// Triggers the list's refresh listener rather than calling the task, so loading runs
		// through onRefresh and the list shows its refresh state.
		chatInfoListView.fakePullRefresh();
	}
	
	private void initViews() {
		String loginUserScreenName = userService.getLoginUserInfo().getUser().getScreenName();
		chatInfoListAdapter = new ChatInfosListAdapter(getActivity(), loginUserScreenName, imageLoader);
		chatInfoListView = (XListView) getView().findViewById(R.id.chat_info_list);
		chatInfoListView.setAdapter(chatInfoListAdapter);
		chatInfoListView.setOnRefreshListener(new XListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadChatInfosTask.execute();
			}
		});
		
		chatInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with a negative id are ignored, and the id, not the position, is used as
				// the index into the chat list.
				if (id >= 0) {
					MobilePrivateMsgChatInfo chatInfo = chatInfoListAdapter.getChatInfos().get((int) id);
					MobileUser messageUser = chatInfoListAdapter.getMessageUser(chatInfo);
					Bundle bundle = new Bundle();
					bundle.putString("screenName", messageUser.getScreenName());
					// Fragments only accept request codes that fit in the lower 16 bits
					startActivityForResult(Utils.createIntent(getActivity(), R.string.uri_message_detail_component, bundle),
									(short) R.id.request_code_message_detail_activity);
				}
			}
		});
		// The popup dialog is created on the first long press and reused for later ones.
		chatInfoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			private ChatInfoPopupDialog popupDialog;
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (id >= 0) {
					if (popupDialog == null) {
						popupDialog = new ChatInfoPopupDialog();
					}
					popupDialog.show((int) id);
				}
				
				return true;
			}
		});
		
		noMsg = (TextView) getView().findViewById(R.id.empty_content);
		noMsg.setText(R.string.no_private_msg);
	}
	
	private class LoadChatInfoTask extends QualetoAsyncTask<List<MobilePrivateMsgChatInfo>> {
		protected LoadChatInfoTask(Context context) {
			// The context argument is ignored, and the fragment's activity is passed instead.
			super(PrivateMsgFragment.this.getActivity());
		}
		
		@Override
		public List<MobilePrivateMsgChatInfo> call() throws Exception {
			return httpHelper.get("message", Collections.<String, Object> emptyMap(),
							new TypeReference<ArrayList<MobilePrivateMsgChatInfo>>() {
							}, "chatInfos");
		}
		
		@Override
		protected void onSuccess(List<MobilePrivateMsgChatInfo> chatInfos) throws Exception {
			// An empty result shows the empty notice and leaves the adapter's previous list in
			// place.
			if (!chatInfos.isEmpty()) {
				noMsg.setVisibility(View.GONE);
				chatInfoListAdapter.setChatInfos(chatInfos);
			} else {
				noMsg.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onFinally() throws RuntimeException {
			// Runs on success and on failure alike. It ends the refresh, scrolls to the top, sets
			// the unread message count to zero and notifies the host activity, which must
			// implement DataChangeListener for the cast to work.
			chatInfoListView.onRefreshComplete();
			chatInfoListView.setSelection(0);
			UnreadNotificationCount unreadNotificationCount = ((AbsMainApplication) getActivity().getApplication())
							.getUnreadNotificationCount();
			unreadNotificationCount.setNumMsg(0);
			((DataChangeListener) getActivity()).onDataChanged();
		}
		
		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.load_chat_infos_error, Toast.LENGTH_SHORT);
		}
	}
	
	private class DeleteChatTask extends ProgressWithLoginAccessTask<Void> {
		/**
		 * Set by execute(int) before the task starts and read by both call and onSuccess, so a
		 * later execute(int) replaces it.
		 */
		private int position;
		
		private DeleteChatTask(Context context) {
			super(context);
		}
		
		public void execute(int position) {
			this.position = position;
			execute();
		}
		
		@Override
		public Void call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			// Looks up the conversation partner by position when call runs, and the server request
			// names the chat by that user's screen name in parameter u.
			MobilePrivateMsgChatInfo info = chatInfoListAdapter.getChatInfos().get(position);
			String screenName = chatInfoListAdapter.getMessageUser(info).getScreenName();
			httpParams.put("u", screenName);
			httpHelper.post("message/chat/delete", httpParams);
			return null;
		}
		
		@Override
		protected void onSuccess(Void t) throws Exception {
			// The row is removed only after the server reports success, and when the last row goes
			// the empty notice is shown.
			chatInfoListAdapter.delete(position);
			if (chatInfoListAdapter.getChatInfos().isEmpty()) {
				noMsg.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_delete_error, Toast.LENGTH_SHORT);
		}
	}
	
	private class ChatInfoPopupDialog extends ListPopupDialog<Integer> {
		/**
		 * Index of the chat the popup acts on, set by show before the dialog opens.
		 */
		private int chatPosition;
		private DeleteChatTask deleteChatTask;
		
		public ChatInfoPopupDialog() {
			super(PrivateMsgFragment.this.getActivity(), PrivateMsgFragment.this.eventManager);
		}
		
		@Override
		protected PopupDialogAdapter<Integer> createAdapter() {
			List<Integer> itemResIds = new ArrayList<Integer>();
			itemResIds.add(R.string.list_popup_item_name_delete_chat);
			itemResIds.add(R.string.list_popup_item_name_cancel);
			
			return new PopupDialogAdapter<Integer>(getContext(), itemResIds, R.layout.list_popup_item) {
				
				@Override
				protected String displayText(int position) {
					// Each item text is formatted with the chosen chat partner's screen name as
					// its argument, read through chatPosition.
					return getString(getItem(position),
									chatInfoListAdapter.getMessageUser(chatInfoListAdapter.getChatInfos().get(chatPosition)).getScreenName());
				}
			};
		}
		
		@Override
		protected void onPopupItemClicked(View item, int position) {
			int res = (Integer) getTagContent(item);
			// Only the delete item acts; the cancel item does nothing here. The delete task is
			// created once and reused.
			if (res == R.string.list_popup_item_name_delete_chat) {
				if (deleteChatTask == null) {
					deleteChatTask = new DeleteChatTask(getContext());
				}
				
				deleteChatTask.execute(chatPosition);
			}
		}
		
		public void show(int chatPosition) {
			this.chatPosition = chatPosition;
			// Refreshes the item texts so they name the partner of the newly chosen chat before
			// the dialog is displayed.
			notifyDataSetChanged();
			super.show();
		}
	}
}
