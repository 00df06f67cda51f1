/*
 * Part of the stand-in for the app's backend (see StubServer): reading an article and what its
 * screens do with it. The article screen loads an article's content and its info (likes, the users
 * who like it, its channel, the folders that hold it, related articles) and its images; it likes
 * and unlikes (the LIKED and VIEWED actions go through ReaderPaths' "record", "delete" takes an
 * action back) and moves it between folders. A link in an article is converted into an article
 * when it is one; a link shared from another app is liked or collected as an article of its own.
 * It also keeps the first-action prompts a user has seen (AddPromptTask).
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import com.qualeto.model.domain.mobile.MobilePrivacy;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ArticlePaths implements Paths {
    /**
     * The related articles an article's info lists.
     */
    static final int RELATED_ITEMS = 3;

    @Override
    public void register(StubServer server) {
        final Store store = server.store();
        final String address = server.address();

        // LoadArticleContentTask, ArticleBatchDownloadService: the contents of articles by id, each
        // under its id; unknown ids are left out.
        server.get("batch/item/contents/v4", request -> {
            Map<String, Object> contents = new LinkedHashMap<String, Object>();
            for (String id : request.params("itemId[]")) {
                Store.Article article = store.article(id);
                if (article != null) {
                    contents.put(id, json("itemContent", content(article, address), "bigImageIds", article.bigImageIds));
                }
            }
            return contents;
        });

        // LoadArticleInfoTask (R.string.http_path_article_info): what the page shows under the
        // article; the app reads isLikedByLoginUser, commentCount and weiboCommentCount.
        server.get("item/info/{id}", request -> {
            Store.Article article = store.article(request.pathParam("id"));
            if (article == null) {
                return new StubServer.Answer(404, "No article " + request.pathParam("id"));
            }
            String owner = request.session() == null ? null : request.owner();
            List<String> likers = store.owners(article.id, "LIKED");
            List<Object> likeItUsers = new ArrayList<Object>();
            for (String liker : likers) {
                Store.User user = store.userById(liker);
                if (user != null) {
                    likeItUsers.add(user.user);
                }
            }
            List<Object> folders = new ArrayList<Object>();
            for (Store.Folder folder : store.foldersWith(article.id)) {
                Store.User user = store.userById(folder.owner);
                if (user != null && folder.privacy == MobilePrivacy.PUBLIC && !Store.READ_IT_LATER.equals(folder.name)) {
                    folders.add(json("folderName", folder.name, "screenName", user.user.getScreenName()));
                }
            }
            // Related: the newest others of its channel (a shared page has none).
            List<Object> related = new ArrayList<Object>();
            for (Store.Article other : store.articles(article.channelId)) {
                if (store.channel(article.channelId) != null && !other.id.equals(article.id)
                        && related.size() < RELATED_ITEMS) {
                    related.add(json("id", other.id, "title", other.title));
                }
            }
            return json("isLikedByLoginUser", owner != null && store.hasRecord(owner, article.id, "LIKED"),
                    "commentCount", store.comments(article.id).size(),
                    "weiboCommentCount", store.weiboComments(article.id).size(),
                    "likeCount", article.likes + likers.size(),
                    "likeItUsers", likeItUsers,
                    "subscription", store.channel(article.channelId),
                    "collectionFolders", folders,
                    "relatedItems", related);
        });

        // LikeArticleTask on a liked article: the action (LIKED) taken back.
        server.post("delete", request -> {
            String itemId = request.param("id");
            if (store.article(itemId) == null) {
                return new StubServer.Answer(404, "No article " + itemId);
            }
            store.deleteRecord(request.owner(), itemId, request.param("action"));
            return json("success", true);
        });

        // MoveCollectionItemsTask: articles from one folder of the owner into another.
        server.post("collection/item/move", request -> {
            String owner = request.owner();
            Store.Folder from = store.folder(owner, request.param("fromFolder"));
            Store.Folder to = store.folder(owner, request.param("toFolder"));
            if (from == null || to == null) {
                return new StubServer.Answer(404, "No folder " + (from == null ? request.param("fromFolder")
                        : request.param("toFolder")));
            }
            List<String> itemIds = request.params("obItemIds[]");
            store.removeFromFolder(from, itemIds);
            store.addToFolder(to, itemIds);
            return json("success", true);
        });

        // The images of the articles (Utils image addresses): a picture of the asked width (w; with
        // none or 0, of the server's choice), in a colour of its own.
        server.get("image/{id}", request -> {
            int asked = request.intParam("w", 0);
            int width = asked > 0 ? Math.min(asked, 1080) : 640;
            return new StubServer.Bytes("image/png", png(request.pathParam("id"), width, width * 5 / 8));
        });

        // The address of an article on the web (its source link, the link a share sends).
        server.get("item/{id}", request -> {
            Store.Article article = store.article(request.pathParam("id"));
            if (article == null) {
                return new StubServer.Answer(404, "No article " + request.pathParam("id"));
            }
            String page = "<html><head><meta charset=\"utf-8\"><title>" + escape(article.title)
                    + "</title></head><body>" + content(article, address) + "</body></html>";
            return new StubServer.Bytes("text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        });

        // ShowLinkContentTask: the article a link leads to (an article's web address, or a page
        // shared into the app), or no item.
        server.get("url/convert", request -> {
            Store.Article article = linkedArticle(store, address, request.param("url"));
            return json("item", article == null ? null : CommentPaths.item(article));
        });

        // ShareFromAppTask: a web page shared from another app, liked...
        server.post("like", request -> {
            String owner = request.owner();
            store.record(owner, sharedArticle(store, address, request).id, "LIKED");
            return json("success", true);
        });

        // ...or collected into the owner's read-later folder.
        server.post("collection/save", request -> {
            String owner = request.owner();
            List<String> itemIds = new ArrayList<String>();
            itemIds.add(sharedArticle(store, address, request).id);
            store.addToFolder(store.folder(owner, Store.READ_IT_LATER), itemIds);
            return json("success", true);
        });

        // AddPromptTask: the login user has seen this prompt; the user's details list it.
        server.post("prompt/add", request -> {
            store.addPrompt(request.user().user.getId(), MobilePrompt.valueOf(request.param("prompt")));
            return null;
        });
    }

    /**
     * An article's page: its title, its source (a link to its web address) and time, then its
     * html, in which an image is <img id="imageId" ...>.
     */
    static String content(Store.Article article, String address) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(article.displayTime);
        return "<h1 class=\"title\">" + escape(article.title) + "</h1><p class=\"meta\">"
                + (article.websiteName == null ? ""
                        : "<a class=\"source\" href=\"" + address + "item/" + article.id + "\">"
                                + escape(article.websiteName) + "</a> ")
                + "<span class=\"time\">" + time + "</span></p>" + article.content;
    }

    private static Store.Article linkedArticle(Store store, String address, String url) {
        String articleAddress = address + "item/";
        return url == null ? null
                : url.startsWith(articleAddress) ? store.article(url.substring(articleAddress.length()))
                        : store.linkArticle(url);
    }

    /**
     * The article a shared link (url, title) leads to, made on its first share.
     */
    private static Store.Article sharedArticle(Store store, String address, Request request) {
        String url = request.param("url");
        String title = request.param("title");
        Store.Article article = linkedArticle(store, address, url);
        return article != null ? article
                : store.addLinkArticle(url, title,
                        "<p><a href=\"" + escape(url) + "\">" + escape(title) + "</a></p>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] png(String id, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (id.hashCode() & 0xbfbfbf);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
