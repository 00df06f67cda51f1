/*
 * Part of the stand-in for the app's backend (see StubServer): a user's collection folders. It
 * lists the folders of a user (another user sees the public ones), and creates, renames (and sets
 * the privacy of), deletes and clears the owner's folders. The folders' articles and putting
 * articles into them or out of them are the reader's (ReaderPaths).
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import com.qualeto.model.domain.mobile.MobileCollectionFolderInfo;
import com.qualeto.model.domain.mobile.MobilePrivacy;

import java.util.ArrayList;
import java.util.List;

public final class CollectionPaths implements Paths {
    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // BaseCollectionFoldersActivity: the folders of the user sn, read later first.
        server.get("collection/folders", request -> {
            String viewer = request.owner();
            Store.User user = store.userByScreenName(request.param("sn"));
            if (user == null) {
                return new StubServer.Answer(404, "No user " + request.param("sn"));
            }
            List<MobileCollectionFolderInfo> infos = new ArrayList<MobileCollectionFolderInfo>();
            for (Store.Folder folder : store.folders(user.user.getId(), viewer)) {
                List<Store.Article> articles = store.folderArticles(folder);
                String imageId = articles.isEmpty() || articles.get(0).bigImageIds.isEmpty() ? null
                        : articles.get(0).bigImageIds.get(0);
                infos.add(new MobileCollectionFolderInfo(folder.id, folder.name, user.user, folder.privacy, imageId,
                        folder.lastUpdateTime, articles.size()));
            }
            return json("collectionFolderInfos", infos);
        });

        // CollectionFolderEditActivity. Create and rename answer nothing when done, else the
        // reason, which the app shows.
        server.post("collection/folder/new", request -> {
            String owner = request.owner();
            String name = request.param("fn");
            if (name == null || name.isEmpty()) {
                return "收藏夹名称不能为空";
            }
            if (store.folder(owner, name) != null) {
                return "已有同名收藏夹“" + name + "”";
            }
            store.updateFolder(store.addFolder(owner, name), name, MobilePrivacy.valueOf(request.param("pv")));
            return "";
        });

        server.post("collection/folder/update", request -> {
            String owner = request.owner();
            Store.Folder folder = store.folder(owner, request.param("fn"));
            String newName = request.param("newName");
            if (folder == null) {
                return new StubServer.Answer(404, "No folder " + request.param("fn"));
            }
            if (newName == null || newName.isEmpty()) {
                return "收藏夹名称不能为空";
            }
            if (!newName.equals(folder.name) && store.folder(owner, newName) != null) {
                return "已有同名收藏夹“" + newName + "”";
            }
            store.updateFolder(folder, newName, MobilePrivacy.valueOf(request.param("pv")));
            return "";
        });

        server.post("collection/folder/remove", request -> {
            Store.Folder folder = store.folder(request.owner(), request.param("fn"));
            if (folder == null) {
                return new StubServer.Answer(404, "No folder " + request.param("fn"));
            }
            store.removeFolder(folder);
            return null;
        });

        // Empties the read-later folder.
        server.post("collection/folder/clear", request -> {
            Store.Folder folder = store.folder(request.owner(), Store.READ_IT_LATER);
            store.removeFromFolder(folder, new ArrayList<String>(folder.itemIds));
            return null;
        });
    }
}
