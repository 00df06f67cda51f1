/*
 * Shows collection folders. Outside folder-selection mode, setFolderInfos puts an aggregate entry
 * with a null id at index 0, and its count is the sum of every folder's count. The lookup methods
 * scan from index 1. removeFolder and clearReadLaterFolder subtract from that aggregate to keep it
 * in step. Each row's settings icon and divider show only for folders owned by the logged-in user
 * when not selecting, and the row container and settings icon both carry a FolderTag describing
 * the folder.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileCollectionFolderInfo;
import com.qualeto.model.domain.mobile.MobilePrivacy;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class CollectionFoldersAdapter extends BaseAdapter {

    /**
     * This thumbnail is passed into the aggregate entry when it is built, and it is also what
     * getView draws for any row whose id is null.
     */
    private static final String ALL_FOLDER_THUMBNAIL_URL = "http://static.example/resources/images/app/all_collections.png";
    private final ImageLoader imageLoader;
	/**
	 * When true, setFolderInfos adds no aggregate entry and every settings icon is hidden.
	 */
	private boolean selectFolder;
	private Resources resources;
	private LayoutInflater mInflater;
	private List<MobileCollectionFolderInfo> folderInfos;
	private MobileUser loginUser;

    public CollectionFoldersAdapter(Context context, ImageLoader imageLoader,
                                    boolean selectFolder, MobileUser loginUser) {
        this.imageLoader = imageLoader;
        this.selectFolder = selectFolder;
        this.loginUser = loginUser;
        this.resources = context.getResources();
        mInflater = LayoutInflater.from(context);
        folderInfos = new ArrayList<MobileCollectionFolderInfo>();
    }

    /**
     * Does not call notifyDataSetChanged. For example, folders with counts 3 and 5 give an
     * aggregate of 8, placed at index 0 ahead of both. The aggregate's null owner makes it
     * non-updatable in getView.
     */
    public void setFolderInfos(List<MobileCollectionFolderInfo> fInfos) {
        folderInfos.clear();

        if (!selectFolder) {
            int allCollectionCount = 0;
            for (MobileCollectionFolderInfo info : fInfos) {
                allCollectionCount += info.getCollectionCount();
            }
            MobileCollectionFolderInfo allFolderInfo = new MobileCollectionFolderInfo(null, "全部文章", null,
                    MobilePrivacy.PUBLIC, ALL_FOLDER_THUMBNAIL_URL, null, allCollectionCount);
            folderInfos.add(allFolderInfo);
        }

        folderInfos.addAll(fInfos);
    }

    public void updateFolderInfo(String folderId, String newFolderName, MobilePrivacy newPrivacy) {
        // Starts at index 1 to pass over position 0, which holds the aggregate outside selection
        // mode.
        for (int i = 1; i < folderInfos.size(); i++) {
            MobileCollectionFolderInfo mfolder = folderInfos.get(i);
            // The folder name is matched against folderId, consistent with FolderTag, which uses
            // the name as folderId for real folders. Only the first match is changed.
            if (mfolder.getFolderName().equals(folderId)) {
                mfolder.setFolderName(newFolderName);
                mfolder.setPrivacy(newPrivacy);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appended after every existing entry, and the aggregate count is left as it was.
     */
    public void addFolderInfo(MobileCollectionFolderInfo folderInfo) {
        folderInfos.add(folderInfo);
        notifyDataSetChanged();
    }

    /**
     * The removed folder's count is subtracted from the aggregate first. For example, an aggregate
     * of 8 minus a removed folder of 3 leaves 5. If nothing matches, only the notify runs.
     */
    public void removeFolder(String folderId) {
        for (int i = 1; i < folderInfos.size(); i++) {
            MobileCollectionFolderInfo mfolder = folderInfos.get(i);
            if (mfolder.getFolderName().equals(folderId)) {
                updateAllCollectionCount(mfolder.getCollectionCount());
                folderInfos.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Treats position 1 as the read-later folder, which requires the aggregate at 0. It zeroes
     * that folder's count, clears its image id and lowers the aggregate by the old count.
     * getItem(1) throws if there are fewer than two entries.
     */
    public void clearReadLaterFolder() {
        MobileCollectionFolderInfo readLaterFolderInfo = getItem(1);
        long deletedNum = readLaterFolderInfo.getCollectionCount();
        readLaterFolderInfo.setCollectionCount(0L);
        readLaterFolderInfo.setObImageId(null);
        updateAllCollectionCount(deletedNum);
        notifyDataSetChanged();
    }

    /**
     * Always adjusts index 0, so every caller relies on the aggregate being there.
     */
    private void updateAllCollectionCount(long deletedNum) {
        MobileCollectionFolderInfo allFolderInfo = folderInfos.get(0);
        allFolderInfo.setCollectionCount(allFolderInfo.getCollectionCount() - deletedNum);
    }

    @Override
    public int getCount() {
        return folderInfos.size();
    }

    @Override
    public MobileCollectionFolderInfo getItem(int position) {
        return folderInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder vholder = null;
        if (view == null) {
            // Inflated with a null parent, so the XML root's layout parameters are not applied
            // against the list.
            view = mInflater.inflate(R.layout.collection_folders_list_item, null);
            vholder = new ViewHolder(view);
            view.setTag(vholder);
        } else {
            vholder = (ViewHolder) view.getTag();
        }
        MobileCollectionFolderInfo folderInfo = getItem(position);
        // A folder with no owner, such as the aggregate, is never updatable. Otherwise loginUser's
        // id must be non-null for equals.
        boolean updatable = (folderInfo.getOwner() != null) && loginUser.getId().equals(folderInfo.getOwner().getId());
        vholder.displayFolder(folderInfo, imageLoader, resources,
                updatable,
                selectFolder);
        return view;
    }

    /**
     * Row description placed on both the container and the settings icon, so code handling either
     * view can read the folder's name, privacy and folderId. The private constructor means only
     * this adapter creates instances.
     */
    public static final class FolderTag {
        private String folderId;
        private String folderName;
        private MobilePrivacy privacy;

        private FolderTag(String folderId, String folderName, MobilePrivacy privacy) {
            this.folderId = folderId;
            this.folderName = folderName;
            this.privacy = privacy;
        }

        public String getFolderId() {
            return folderId;
        }

        public String getFolderName() {
            return folderName;
        }
        
        public MobilePrivacy getPrivacy() {
            return privacy;
        }
    }

    private static final class ViewHolder {
        private RelativeLayout container;
        private ImageView image;
        private TextView folderName;
        private TextView artilceNum;
        private ImageView setting;
        private ImageView line;

        public ViewHolder(View convertView) {
            container = (RelativeLayout) convertView.findViewById(R.id.container);
            image = (ImageView) convertView.findViewById(R.id.icon);
            folderName = (TextView) convertView.findViewById(R.id.folder_name);
            artilceNum = (TextView) convertView.findViewById(R.id.article_num);
            setting = (ImageView) convertView.findViewById(R.id.setting);
            line = (ImageView) convertView.findViewById(R.id.line);
        }

        /**
         * Every view state is set on each call because the holder is reused across positions.
         */
        private void displayFolder(MobileCollectionFolderInfo folderInfo,
                                   ImageLoader imageLoader,
                                   Resources resources,
                                   boolean updatable,
                                   boolean selectFolder) {
            MobilePrivacy privacy = folderInfo.getPrivacy();
            folderName.setText(folderInfo.getFolderName());

            // Private folders get a lock drawable at the end of the name, in a day or night
            // variant. Every other privacy value clears the drawable so a recycled row drops a
            // stale lock.
            if (privacy == MobilePrivacy.PRIVATE) {
                folderName.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, ((ThemeContext)container.getContext()).themeMode().isDayMode() ?
                                R.drawable.collection_folder_lock : R.drawable.collection_folder_lock_night, 0);
            } else {
                folderName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            artilceNum.setText(resources.getString(
                    R.string.collection_folder_des, folderInfo.getCollectionCount()));

            setting.setVisibility(updatable && !selectFolder ? View.VISIBLE : View.GONE);
            // The divider line shares the settings icon's visibility.
            line.setVisibility(setting.getVisibility());

            String folderName = folderInfo.getFolderName();
            // The aggregate (null id) gets a null folderId, while real folders use their name.
            // This matches how updateFolderInfo and removeFolder look folders up.
            FolderTag folderTag = new FolderTag(folderInfo.getId() == null ? null : folderName, folderName, privacy);
            container.setTag(folderTag);
            setting.setTag(folderTag);
            // Real folders build a thumbnail URL from their image id with the thumbnail operator;
            // the null-id entry uses the fixed URL.
            if (folderInfo.getId() != null) {
                imageLoader.displayRoundCornerImage(Utils.getItemImageUrl(
                        folderInfo.getObImageId(), ImageOperator.THUMBNAIL_ITEM, null, 0, 0), image);
            } else {
                imageLoader.displayRoundCornerImage(ALL_FOLDER_THUMBNAIL_URL, image);
            }
        }
    }
}
