/*
 * Part of the backend stand-in (see Backend): dynamics, topics, papers, comments, albums and uploads.
 *
 * Posts are kept per kind: "dynamic" (dataId), "coterie" (topic papers, paperId), "paper" (contributed papers,
 * paperId) and the album kinds "photo", "video", "sound" (albumId). A publish with media goes in steps: step 1
 * hands out a draft id and the upload URL with its token, the app uploads each file there, then the last step
 * sends the post with the uploaded URLs; a text-only post is one step.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CommunityEndpoints implements Backend.Module {

    static final int PAGE = 20;
    static final String UPLOAD_PATH = "/apps/upload/stream.php";
    /** User keys the app reads from a "userInfo" object. */
    static final String[] USER_KEYS = {"uid", "nickName", "headerUrl", "sex", "level", "expValue", "birthday",
            "realStatus", "sysAuth", "payNum", "userQuality", "beeCome", "onlineStatus", "loginAt", "vipGrade",
            "vipLevel", "vipYear", "vipStatus"};

    Backend b;
    /** Posts by kind, newest first. */
    final Map<String, List<JSONObject>> posts = new ConcurrentHashMap<>();
    /** Comments by kind, newest first. */
    final Map<String, List<JSONObject>> comments = new ConcurrentHashMap<>();
    /** "kind:id" -> users who praised it; "collect:kind:id" -> users who collected it. */
    final Map<String, Set<Long>> marks = new ConcurrentHashMap<>();
    /** "kind:id" -> user -> the vote option index chosen. */
    final Map<String, Map<Long, Integer>> votes = new ConcurrentHashMap<>();
    /** The topic types ("coteries"), which the settings hand out (ConfigEndpoints). */
    static final JSONArray COTERIES = JSON.parseArray("[{\"id\":1,\"title\":\"Travel\"},{\"id\":2,\"title\":\"Food\"},{\"id\":3,\"title\":\"Music\"}]");
    /** Topics, each of a topic type (coterieId). */
    final List<JSONObject> topics = Collections.synchronizedList(new ArrayList<>());
    /** Upload tokens handed out -> {uid, draft}. */
    final Map<String, long[]> uploadTokens = new ConcurrentHashMap<>();
    /** Reports received: {type, source, key, content, uid}. */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void register(Backend b) {
        this.b = b;
        current = this;
        b.on(UPLOAD_PATH, this::upload);
        // dynamics
        b.on("/apps/dynamic/publish.php", req -> publish(req, "dynamic"));
        b.on("/apps/dynamic/getList.php", this::dynamicList);
        // the app asks it only for my collections' dynamics (model UserDynamic, no key)
        b.on("/apps/user/getDynamicList.php", this::collection);
        b.on("/apps/dynamic/getInfo.php", req -> info(req, "dynamic"));
        b.on("/apps/dynamic/setPraise.php", req -> praise(req, "dynamic", req.decodedLong("dataId", 0)));
        b.on("/apps/dynamic/getComment.php", req -> commentList(req, "dynamic", req.decodedLong("dataId", 0)));
        b.on("/apps/dynamic/comment.php", req -> comment(req, "dynamic", req.decodedLong("dataId", 0)));
        b.on("/apps/dynamic/setVote.php", req -> vote(req, "dynamic", req.decodedLong("dataId", 0)));
        b.on("/apps/dynamic/setPaperTop.php", this::setTop);
        // topic papers
        b.on("/apps/coterie/publish.php", req -> publish(req, "coterie"));
        b.on("/apps/coterie/getPaperList.php", this::paperList);
        b.on("/apps/coterie/getTopicPaperList.php", this::topicPaperList);
        b.on("/apps/coterie/getInfo.php", req -> info(req, "coterie"));
        b.on("/apps/coterie/setPraise.php", req -> praise(req, "coterie", req.decodedLong("paperId", 0)));
        b.on("/apps/coterie/getComment.php", req -> commentList(req, "coterie", req.decodedLong("paperId", 0)));
        b.on("/apps/coterie/comment.php", req -> comment(req, "coterie", req.decodedLong("paperId", 0)));
        b.on("/apps/coterie/setVote.php", req -> vote(req, "coterie", req.decodedLong("paperId", 0)));
        b.on("/apps/coterie/getPraiseUser.php", req -> praiseUsers(req, "coterie", req.decodedLong("paperId", 0)));
        // topics
        b.on("/apps/coterie/getTopicList.php", this::topicList);
        b.on("/apps/coterie/getJoinTopicList.php", this::joinTopicList);
        b.on("/apps/coterie/createTopic.php", this::createTopic);
        b.on("/apps/coterie/getTopicIndex.php", this::topicIndex);
        b.on("/apps/coterie/setFollow.php", this::followTopic);
        b.on("/apps/coterie/getTopicHotUserList.php", this::topicHotUsers);
        // contributed papers
        b.on("/apps/paper/delivery.php", req -> publish(req, "paper"));
        b.on("/apps/paper/getInfo.php", req -> info(req, "paper"));
        b.on("/apps/paper/setPraise.php", req -> praise(req, "paper", req.decodedLong("paperId", 0)));
        b.on("/apps/paper/getComment.php", req -> commentList(req, "paper", req.decodedLong("paperId", 0)));
        b.on("/apps/paper/comment.php", req -> comment(req, "paper", req.decodedLong("paperId", 0)));
        b.on("/apps/paper/getThinkUser.php", req -> praiseUsers(req, "paper", req.decodedLong("paperId", 0)));
        b.on("/webs/paper/detail.php", req -> page(req, "paper"));
        b.on("/webs/coterie/detail.php", req -> page(req, "coterie"));
        // albums
        b.on("/apps/album/publishPhoto.php", this::publishAlbum);
        b.on("/apps/album/getPhotoList.php", req -> albumList(req, "photo"));
        b.on("/apps/album/getVideoList.php", req -> albumList(req, "video"));
        b.on("/apps/album/getAlbumDetial.php", req -> albumDetail(req));
        b.on("/apps/album/closeAlbumItem.php", this::closeAlbumItem);
        b.on("/apps/album/setPraise.php", req -> praise(req, req.param("method", "photo"), req.decodedLong("albumId", 0)));
        b.on("/apps/album/getComment.php", req -> commentList(req, req.param("method", "photo"), req.decodedLong("albumId", 0)));
        b.on("/apps/album/comment.php", req -> comment(req, req.param("method", "photo"), req.decodedLong("albumId", 0)));
        b.on("/apps/album/getAlbumUser.php", req -> praiseUsers(req, req.param("method", "photo"), req.decodedLong("albumId", 0)));
        // the user's own: collect, delete, report
        b.on("/apps/user/setCollection.php", this::collect);
        b.on("/apps/user/getCollection.php", this::collection);
        b.on("/apps/user/getPublishList.php", this::publishList);
        b.on("/apps/user/closePublishItem.php", this::closePublishItem);
        b.on("/apps/core/userReport.php", this::report);
    }

    @Override
    public void reset() {
        posts.clear();
        comments.clear();
        marks.clear();
        votes.clear();
        topics.clear();
        uploadTokens.clear();
        reports.clear();
    }

    /* ---- stored state, for the answers and for tests ---- */

    public List<JSONObject> posts(String kind) {
        return posts.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public List<JSONObject> comments(String kind) {
        return comments.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public JSONObject post(String kind, long id) {
        synchronized (posts(kind)) {
            for (JSONObject p : posts(kind)) {
                if (p.getLongValue("id") == id) {
                    return p;
                }
            }
        }
        return null;
    }

    public Set<Long> mark(String key) {
        return marks.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
    }

    /** The option each user chose in the vote of a post: uid to option index. */
    public Map<Long, Integer> votes(String kind, long id) {
        return votes.getOrDefault(kind + ":" + id, Collections.emptyMap());
    }

    /** The module, for tests to read and seed what it stores. */
    public static CommunityEndpoints get() {
        Backend.get();
        return current;
    }

    static CommunityEndpoints current;

    /** A new post of the kind, by the user, stored as the app would have published it. */
    public JSONObject add(String kind, long uid, JSONObject fields) {
        JSONObject p = new JSONObject();
        long now = System.currentTimeMillis() / 1000;
        p.put("id", b.ids.incrementAndGet());
        p.put("uid", uid);
        p.put("createAt", now);
        p.put("updateAt", now);
        p.put("status", 1);
        p.put("praiseNum", 0);
        p.put("commentNum", 0);
        p.put("collectionNum", 0);
        if (fields != null) {
            p.putAll(fields);
        }
        posts(kind).add(0, p);
        return p;
    }

    public JSONObject addTopic(long uid, String title, long coterieId) {
        JSONObject t = new JSONObject();
        long now = System.currentTimeMillis() / 1000;
        t.put("id", b.ids.incrementAndGet());
        t.put("uid", uid);
        t.put("coterieId", coterieId);
        t.put("title", title);
        t.put("resume", "");
        t.put("icoUrl", "");
        t.put("createAt", now);
        t.put("updateAt", now);
        t.put("status", 1);
        topics.add(0, t);
        return t;
    }

    public List<JSONObject> topics() {
        return topics;
    }

    public JSONObject topic(long id) {
        synchronized (topics) {
            for (JSONObject t : topics) {
                if (t.getLongValue("id") == id) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The keys of a user the app reads under "userInfo". */
    JSONObject userInfo(long uid) {
        JSONObject info = new JSONObject();
        JSONObject u = b.users.get(uid);
        if (u != null) {
            for (String k : USER_KEYS) {
                if (u.containsKey(k)) {
                    info.put(k, u.get(k));
                }
            }
            info.put("level", u.getIntValue("level"));
            info.put("expValue", u.getIntValue("expValue"));
        }
        info.put("uid", uid);
        return info;
    }

    /** A post as the app reads it: the stored fields, its counters, the author and the topic. */
    JSONObject view(String kind, JSONObject p) {
        JSONObject v = new JSONObject(new LinkedHashMap<>(p));
        String key = kind + ":" + p.getLongValue("id");
        v.put("praiseNum", mark(key).size());
        v.put("thinkNum", mark(key).size());
        v.put("collectionNum", mark("collect:" + key).size());
        int count = 0;
        synchronized (comments(kind)) {
            for (JSONObject c : comments(kind)) {
                if (c.getLongValue("target") == p.getLongValue("id")) {
                    count++;
                }
            }
        }
        v.put("commentNum", count);
        JSONArray voteList = p.getJSONArray("voteList");
        if (voteList != null) {
            JSONArray counted = new JSONArray();
            Map<Long, Integer> chosen = votes.getOrDefault(key, Collections.emptyMap());
            for (int i = 0; i < voteList.size(); i++) {
                JSONObject o = new JSONObject();
                o.put("text", voteList.getJSONObject(i).getString("text"));
                o.put("count", Collections.frequency(chosen.values(), i));
                counted.add(o);
            }
            v.put("voteList", counted);
            v.put("isVote", chosen.isEmpty() ? 0 : 1);
        }
        v.put("userInfo", userInfo(p.getLongValue("uid")));
        if (p.containsKey("topicId") && topic(p.getLongValue("topicId")) != null) {
            v.put("topicInfo", topic(p.getLongValue("topicId")));
        }
        return v;
    }

    static long offset(Req req) {
        return Math.max(0, req.decodedLong("offset", 0));
    }

    /** One page from the offset the app sends (the count of items it shows). */
    static JSONObject page(List<?> items, long offset) {
        List<Object> rest = new ArrayList<>(items.subList((int) Math.min(offset, items.size()), items.size()));
        JSONObject r = Backend.list(rest, 1, PAGE);
        r.getJSONObject("reckon").put("count", r.getJSONArray("list").size());
        return r;
    }

    List<JSONObject> views(String kind, List<JSONObject> src) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (src) {
            for (JSONObject p : src) {
                out.add(view(kind, p));
            }
        }
        return out;
    }

    /* ---- uploads ---- */

    /** Step 1 of a publish with media: a draft id, the upload URL and its token. */
    JSONObject ticket(long uid) {
        long draft = b.ids.incrementAndGet();
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + draft;
        uploadTokens.put(token, new long[]{uid, draft});
        JSONObject r = new JSONObject();
        r.put("id", draft);
        r.put("server", "https://" + b.host() + UPLOAD_PATH);
        r.put("token", token);
        r.put("maxTime", 7200);
        return r;
    }

    /** Stores an uploaded file, serves it under /files/, and answers its URL (and an image's size). */
    Object upload(Req req) throws Exception {
        JSONObject user = b.requireUser(req);
        long[] owner = uploadTokens.get(req.param("token", ""));
        if (owner == null || owner[0] != user.getLongValue("uid")) {
            throw new Backend.Fail(403, "upload token not valid");
        }
        if (!String.valueOf(owner[1]).equals(req.decodedUser("appId"))) {
            throw new Backend.Fail(403, "upload is not for this draft");
        }
        List<byte[]> files = new ArrayList<>();
        for (Map.Entry<String, byte[]> f : req.files.entrySet()) {
            files.add(f.getValue());
        }
        if (files.isEmpty()) {
            throw new Backend.Fail(400, "no file");
        }
        JSONObject r = new JSONObject();
        for (byte[] data : files) {
            long fileId = b.ids.incrementAndGet();
            String path = "/files/" + fileId;
            b.on(path, x -> data);
            r.put("fileId", fileId);
            r.put("url", "https://" + b.host() + path);
            r.put("size", data.length);
            try {
                java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) {
                    r.put("width", img.getWidth());
                    r.put("height", img.getHeight());
                    r.put("type", "image");
                }
            } catch (Exception | Error ignored) {
                // not an image
            }
        }
        return r;
    }

    /* ---- publish ---- */

    /** Dynamic, topic post and paper: step 1 ticket; 2 the post with media under the draft id; 3 text only. */
    Object publish(Req req, String kind) throws Exception {
        JSONObject user = b.requireUser(req);
        long uid = user.getLongValue("uid");
        int step = req.intParam("step", 0);
        if (step == 1) {
            return ticket(uid);
        }
        if (step != 2 && step != 3) {
            throw new Backend.Fail(400, "unknown step");
        }
        String content = req.param("content", "");
        String title = req.param("title", "");
        if (kind.equals("dynamic") ? content.trim().isEmpty() && req.param("imageList") == null && req.param("mediaInfo") == null
                : title.trim().isEmpty()) {
            throw new Backend.Fail(400, "nothing to publish");
        }
        JSONObject f = new JSONObject();
        f.put("content", content);
        if (!title.isEmpty()) {
            f.put("title", title);
        }
        for (String k : new String[]{"location", "address", "userBirthday", "coverUrl", "videoUrl", "soundUrl"}) {
            if (req.param(k) != null) {
                f.put(k, req.param(k));
            }
        }
        if (req.param("la") != null) {
            f.put("la", Double.parseDouble(req.param("la")));
            f.put("lo", Double.parseDouble(req.param("lo")));
        }
        f.put("isAnonym", req.intParam("isAnonym", 0));
        f.put("goRecomm", req.intParam("goRecomm", 0));
        for (String k : new String[]{"imageList", "mediaInfo", "voteList"}) {
            if (req.param(k) != null) {
                f.put(k, JSON.parseArray(req.param(k)));
            }
        }
        if (kind.equals("coterie")) {
            long topicId = req.decodedLong("topicId", 0);
            if (topic(topicId) == null) {
                throw new Backend.Fail(400, "no such topic");
            }
            f.put("topicId", topicId);
            f.put("original", req.intParam("original", 0));
            if (req.param("coverUrl") != null) {
                f.put("coverList", JSON.parseArray(req.param("coverUrl")));
            }
            f.put("resume", resume(content));
        }
        if (kind.equals("paper")) {
            f.put("cate", req.decodedLong("cate", 0));
            f.put("resume", content.length() > 60 ? content.substring(0, 60) : content);
        }
        JSONObject p = add(kind, uid, f);
        if (step == 2) {
            long[] draft = null;
            for (long[] t : uploadTokens.values()) {
                if (t[1] == req.decodedLong("id", -1) && t[0] == uid) {
                    draft = t;
                }
            }
            if (draft == null) {
                posts(kind).remove(p);
                throw new Backend.Fail(400, "no such draft");
            }
            p.put("id", draft[1]);
        }
        req.putRoot("msg", "Published");
        JSONObject r = new JSONObject();
        r.put("id", p.getLongValue("id"));
        return r;
    }

    /** A topic post's body is a JSON list of text and media blocks; the resume is its text. */
    static String resume(String content) {
        try {
            StringBuilder sb = new StringBuilder();
            JSONArray blocks = JSON.parseArray(content);
            for (int i = 0; i < blocks.size(); i++) {
                String body = blocks.getJSONObject(i).getString("body");
                if (body != null) {
                    sb.append(body);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return content;
        }
    }

    /* ---- lists ---- */

    Object dynamicList(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        String model = req.param("model", "new");
        List<JSONObject> all = new ArrayList<>(posts("dynamic"));
        List<JSONObject> picked = new ArrayList<>();
        Set<Long> follows = followed(me.getLongValue("uid"));
        for (JSONObject p : all) {
            boolean keep;
            switch (model) {
                case "follow":
                    keep = follows.contains(p.getLongValue("uid"));
                    break;
                case "user":
                    keep = p.getLongValue("uid") == req.decodedLong("key", 0);
                    break;
                case "comm":
                    keep = p.getIntValue("goRecomm") == 1 || p.getIntValue("isRecomm") == 1;
                    break;
                default:
                    keep = true;
            }
            if (keep) {
                picked.add(p);
            }
        }
        return refreshOrPage(req, "dynamic", picked);
    }

    /** Offset 0 with a dateTime asks for what is newer than that item; otherwise one page from the offset. */
    JSONObject refreshOrPage(Req req, String kind, List<JSONObject> picked) {
        long since = 0;
        try {
            since = Long.parseLong(req.param("dateTime", "0"));
        } catch (NumberFormatException ignored) {
            // no cursor
        }
        long offset = offset(req);
        if (offset == 0 && since > 0) {
            List<JSONObject> newer = new ArrayList<>();
            for (JSONObject p : picked) {
                if (p.getLongValue("updateAt") > since) {
                    newer.add(p);
                }
            }
            picked = newer;
        }
        return page(views(kind, picked), offset);
    }

    Object paperList(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        String model = req.param("model", "new");
        List<JSONObject> picked = new ArrayList<>();
        Set<Long> followedTopics = new java.util.HashSet<>();
        synchronized (topics) {
            for (JSONObject t : topics) {
                if (mark("follow:" + t.getLongValue("id")).contains(me.getLongValue("uid"))) {
                    followedTopics.add(t.getLongValue("id"));
                }
            }
        }
        for (JSONObject p : views("coterie", posts("coterie"))) {
            boolean keep = model.equals("follow") ? followedTopics.contains(p.getLongValue("topicId"))
                    : model.equals("user") ? p.getLongValue("uid") == me.getLongValue("uid")
                    : !model.equals("hot") || p.getIntValue("praiseNum") + p.getIntValue("commentNum") > 0;
            if (keep) {
                picked.add(p);
            }
        }
        if (model.equals("hot")) {
            picked.sort((x, y) -> (y.getIntValue("praiseNum") + y.getIntValue("commentNum")) - (x.getIntValue("praiseNum") + x.getIntValue("commentNum")));
        }
        return page(picked, offset(req));
    }

    Object topicPaperList(Req req) throws Exception {
        b.requireUser(req);
        long topicId = req.decodedLong("topicId", 0);
        List<JSONObject> picked = new ArrayList<>();
        for (JSONObject p : posts("coterie")) {
            if (p.getLongValue("topicId") == topicId) {
                picked.add(p);
            }
        }
        if ("hot".equals(req.param("model"))) {
            picked.sort((x, y) -> mark("coterie:" + y.getLongValue("id")).size() - mark("coterie:" + x.getLongValue("id")).size());
        }
        return refreshOrPage(req, "coterie", picked);
    }

    Object info(Req req, String kind) throws Exception {
        b.requireUser(req);
        JSONObject p = post(kind, req.decodedLong("id", 0));
        if (p == null || p.getIntValue("status") != 1) {
            throw new Backend.Fail(404, "This post was deleted");
        }
        p.put("readNum", p.getIntValue("readNum") + 1);
        return view(kind, p);
    }

    /** The web page of a paper or topic post: its title and text. */
    Object page(Req req, String kind) {
        JSONObject p = post(kind, req.decodedLong("id", 0));
        String body = p == null ? "Not found" : p.getString("title") + "\n" + resume(p.getString("content"));
        return ("<html><body><pre>" + body.replace("<", "&lt;") + "</pre></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /* ---- praise, vote, top, comments ---- */

    Object praise(Req req, String kind, long id) throws Exception {
        JSONObject me = b.requireUser(req);
        long commId = req.decodedLong("commId", 0);
        boolean on = Boolean.parseBoolean(req.param("status", "false"));
        String key;
        if (commId > 0) {
            if (comment(kind, commId) == null) {
                throw new Backend.Fail(404, "This comment was deleted");
            }
            key = "comment:" + kind + ":" + commId;
        } else {
            if (post(kind, id) == null) {
                throw new Backend.Fail(404, "This post was deleted");
            }
            key = kind + ":" + id;
        }
        if (on) {
            mark(key).add(me.getLongValue("uid"));
        } else {
            mark(key).remove(me.getLongValue("uid"));
        }
        return null;
    }

    Object vote(Req req, String kind, long id) throws Exception {
        JSONObject me = b.requireUser(req);
        JSONObject p = post(kind, id);
        int index = req.intParam("index", -1);
        if (p == null || p.getJSONArray("voteList") == null) {
            throw new Backend.Fail(404, "No such vote");
        }
        if (index < 0 || index >= p.getJSONArray("voteList").size()) {
            throw new Backend.Fail(400, "No such option");
        }
        Map<Long, Integer> chosen = votes.computeIfAbsent(kind + ":" + id, k -> new ConcurrentHashMap<>());
        if (chosen.putIfAbsent(me.getLongValue("uid"), index) != null) {
            throw new Backend.Fail(400, "You have voted already");
        }
        return null;
    }

    /** Sets one of the user's own dynamics on top of their list (and takes the old one down). */
    Object setTop(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        JSONObject p = post("dynamic", req.decodedLong("dataId", 0));
        if (p == null || p.getLongValue("uid") != me.getLongValue("uid")) {
            throw new Backend.Fail(403, "Only your own dynamic can be set on top");
        }
        boolean on = Boolean.parseBoolean(req.param("status", "false"));
        synchronized (posts("dynamic")) {
            for (JSONObject o : posts("dynamic")) {
                if (o.getLongValue("uid") == me.getLongValue("uid")) {
                    o.put("isUserTop", 0);
                }
            }
        }
        p.put("isUserTop", on ? 1 : 0);
        return null;
    }

    JSONObject comment(String kind, long id) {
        synchronized (comments(kind)) {
            for (JSONObject c : comments(kind)) {
                if (c.getLongValue("id") == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** A comment: step 1 (with pictures) hands out a ticket, step 2 sends the text's id with the picture list, 3 text only. */
    Object comment(Req req, String kind, long target) throws Exception {
        JSONObject me = b.requireUser(req);
        if (post(kind, target) == null) {
            throw new Backend.Fail(404, "This post was deleted");
        }
        int step = req.intParam("step", 3);
        String content = req.param("content", "");
        if (step == 2) {
            JSONObject c = comment(kind, req.decodedLong("id", 0));
            if (c == null || c.getLongValue("uid") != me.getLongValue("uid")) {
                throw new Backend.Fail(400, "no such draft");
            }
            JSONArray pics = new JSONArray();
            for (Object o : JSON.parseArray(req.param("mediaList", "[]"))) {
                JSONObject pic = new JSONObject();
                pic.put("url", o instanceof JSONObject ? ((JSONObject) o).getString("url") : String.valueOf(o));
                pics.add(pic);
            }
            c.put("picList", pics);
            c.put("status", 1);
            return null;
        }
        if (content.replaceAll("[\\s\u00A0]", "").isEmpty()) {
            throw new Backend.Fail(400, "Say something");
        }
        JSONObject c = new JSONObject();
        long id = b.ids.incrementAndGet();
        long now = System.currentTimeMillis() / 1000;
        c.put("id", id);
        c.put("commId", id);
        c.put("target", target);
        c.put(kind.equals("dynamic") ? "dataId" : "paperId", target);
        c.put("uid", me.getLongValue("uid"));
        c.put("content", content);
        c.put("createAt", now);
        c.put("updateAt", now);
        c.put("isAnonym", req.intParam("isAnonym", 0));
        c.put("status", step == 1 ? 0 : 1);
        long pid = req.decodedLong("pid", 0);
        if (pid > 0) {
            JSONObject parent = comment(kind, pid);
            if (parent == null) {
                throw new Backend.Fail(404, "This comment was deleted");
            }
            c.put("pid", pid);
        }
        comments(kind).add(0, c);
        JSONObject r = step == 1 ? ticket(me.getLongValue("uid")) : new JSONObject();
        if (step == 1) {
            // the comment itself is the draft: its id comes back with the pictures in step 2
            uploadTokens.get(r.getString("token"))[1] = id;
            r.put("id", id);
        }
        r.put("commId", id);
        return r;
    }

    Object commentList(Req req, String kind, long target) throws Exception {
        JSONObject me = b.requireUser(req);
        List<JSONObject> out = new ArrayList<>();
        synchronized (comments(kind)) {
            for (JSONObject c : comments(kind)) {
                if (c.getLongValue("target") == target && (c.getIntValue("status") == 1 || c.getLongValue("uid") == me.getLongValue("uid"))) {
                    out.add(commentView(kind, c));
                }
            }
        }
        if ("hot".equals(req.param("model"))) {
            out.sort((x, y) -> y.getIntValue("praiseNum") - x.getIntValue("praiseNum"));
        }
        return page(out, offset(req));
    }

    JSONObject commentView(String kind, JSONObject c) {
        JSONObject v = new JSONObject(new LinkedHashMap<>(c));
        v.put("praiseNum", mark("comment:" + kind + ":" + c.getLongValue("id")).size());
        JSONObject post = post(kind, c.getLongValue("target"));
        v.put("isMaster", post != null && post.getLongValue("uid") == c.getLongValue("uid") ? 1 : 0);
        v.put("userInfo", userInfo(c.getLongValue("uid")));
        if (c.containsKey("pid") && comment(kind, c.getLongValue("pid")) != null) {
            JSONObject parent = new JSONObject(new LinkedHashMap<>(comment(kind, c.getLongValue("pid"))));
            parent.put("userInfo", userInfo(parent.getLongValue("uid")));
            v.put("parent", parent);
        }
        return v;
    }

    /** Users who praised a post (newest of the set first), each with the time and "userInfo". */
    Object praiseUsers(Req req, String kind, long id) throws Exception {
        b.requireUser(req);
        List<JSONObject> out = new ArrayList<>();
        for (Long uid : mark(kind + ":" + id)) {
            JSONObject o = new JSONObject();
            o.put("uid", uid);
            o.put("updateAt", System.currentTimeMillis() / 1000);
            o.put("userInfo", userInfo(uid));
            out.add(o);
        }
        return page(out, offset(req));
    }

    /* ---- topics ---- */

    /** The users the user follows (the relations that setRelationUser.php stores). */
    Set<Long> followed(long uid) {
        Set<Long> out = new java.util.HashSet<>();
        for (Map.Entry<Long, JSONObject> e : ProfileEndpoints.relations.getOrDefault(uid, Map.of()).entrySet()) {
            if (e.getValue().getBooleanValue("follow")) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    JSONObject topicView(JSONObject t) {
        JSONObject v = new JSONObject(new LinkedHashMap<>(t));
        long id = t.getLongValue("id");
        v.put("followNum", mark("follow:" + id).size());
        int papers = 0;
        synchronized (posts("coterie")) {
            for (JSONObject p : posts("coterie")) {
                if (p.getLongValue("topicId") == id) {
                    papers++;
                }
            }
        }
        v.put("paperNum", papers);
        return v;
    }

    /** Topics of a coterie type ("coterie"), the user's own ("user") or all the community's ("comm"). */
    Object topicList(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        String model = req.param("model", "comm");
        long coterieId = req.decodedLong("coterieId", 0);
        List<JSONObject> out = new ArrayList<>();
        synchronized (topics) {
            for (JSONObject t : topics) {
                boolean keep = model.equals("coterie") ? t.getLongValue("coterieId") == coterieId
                        : model.equals("user") ? mark("follow:" + t.getLongValue("id")).contains(me.getLongValue("uid"))
                        || t.getLongValue("uid") == me.getLongValue("uid") : true;
                if (keep) {
                    out.add(topicView(t));
                }
            }
        }
        if (model.equals("user") && out.isEmpty()) {
            throw new Backend.Fail(800007, "Follow a topic first");
        }
        return page(out, offset(req));
    }

    /** Topics a user (key) follows. */
    Object joinTopicList(Req req) throws Exception {
        b.requireUser(req);
        long uid = req.decodedLong("key", 0);
        List<JSONObject> out = new ArrayList<>();
        synchronized (topics) {
            for (JSONObject t : topics) {
                if (mark("follow:" + t.getLongValue("id")).contains(uid)) {
                    out.add(topicView(t));
                }
            }
        }
        return page(out, offset(req));
    }

    /** Step 1 (an icon to upload): ticket; step 2 the topic with the icon URL; step 3 without icon. */
    Object createTopic(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        long uid = me.getLongValue("uid");
        int step = req.intParam("step", 3);
        String title = req.param("title", "").trim();
        if (title.isEmpty()) {
            throw new Backend.Fail(400, "Name the topic");
        }
        synchronized (topics) {
            for (JSONObject t : topics) {
                if (t.getString("title").equals(title)) {
                    throw new Backend.Fail(400, "This topic exists already");
                }
            }
        }
        if (step == 1) {
            return ticket(uid);
        }
        JSONObject t = addTopic(uid, title, req.decodedLong("coterieId", 0));
        t.put("resume", req.param("resume", ""));
        if (step == 2) {
            t.put("icoUrl", req.param("icoUrl", ""));
        }
        mark("follow:" + t.getLongValue("id")).add(uid);
        req.putRoot("msg", "Topic created");
        JSONObject r = new JSONObject();
        r.put("id", t.getLongValue("id"));
        return r;
    }

    Object topicIndex(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        JSONObject t = topic(req.decodedLong("topicId", 0));
        if (t == null) {
            throw new Backend.Fail(404, "No such topic");
        }
        JSONObject v = topicView(t);
        v.put("isFollow", mark("follow:" + t.getLongValue("id")).contains(me.getLongValue("uid")) ? 1 : 0);
        JSONArray top = new JSONArray();
        Map<Long, Integer> counts = new HashMap<>();
        synchronized (posts("coterie")) {
            for (JSONObject p : posts("coterie")) {
                if (p.getLongValue("topicId") == t.getLongValue("id")) {
                    if (p.getIntValue("isTop") == 1) {
                        top.add(view("coterie", p));
                    }
                    counts.merge(p.getLongValue("uid"), 1, Integer::sum);
                }
            }
        }
        v.put("topList", top);
        JSONArray hot = new JSONArray();
        for (Long uid : counts.keySet()) {
            hot.add(userInfo(uid));
        }
        v.put("hotUserList", hot);
        return v;
    }

    Object followTopic(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        long id = req.decodedLong("topicId", 0);
        if (topic(id) == null) {
            throw new Backend.Fail(404, "No such topic");
        }
        if (Boolean.parseBoolean(req.param("status", "false"))) {
            mark("follow:" + id).add(me.getLongValue("uid"));
        } else {
            mark("follow:" + id).remove(me.getLongValue("uid"));
        }
        return null;
    }

    /** The users who posted most in a topic, with their counts in this cycle. */
    Object topicHotUsers(Req req) throws Exception {
        b.requireUser(req);
        long id = req.decodedLong("topicId", 0);
        Map<Long, Integer> counts = new LinkedHashMap<>();
        Map<Long, Long> latest = new HashMap<>();
        synchronized (posts("coterie")) {
            for (JSONObject p : posts("coterie")) {
                if (p.getLongValue("topicId") == id) {
                    counts.merge(p.getLongValue("uid"), 1, Integer::sum);
                    latest.merge(p.getLongValue("uid"), p.getLongValue("createAt"), Math::max);
                }
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            JSONObject o = new JSONObject();
            o.put("id", e.getKey());
            o.put("uid", e.getKey());
            o.put("cyclePaperNum", e.getValue());
            o.put("updateAt", latest.get(e.getKey()));
            o.put("userInfo", userInfo(e.getKey()));
            out.add(o);
        }
        out.sort((x, y) -> y.getIntValue("cyclePaperNum") - x.getIntValue("cyclePaperNum"));
        return page(out, offset(req));
    }

    /* ---- albums ---- */

    /** Step 1: ticket (and the charge settings); step 2: the item with its media URL; step 3: only the charge settings. */
    Object publishAlbum(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        long uid = me.getLongValue("uid");
        int step = req.intParam("step", 0);
        if (step == 1) {
            JSONObject r = ticket(uid);
            JSONObject draft = new JSONObject();
            draft.put("isCharge", "true".equals(req.param("isCharge")) ? 1 : 0);
            draft.put("money", req.intParam("money", 0));
            draft.put("title", req.param("content", ""));
            drafts.put(r.getLongValue("id"), draft);
            return r;
        }
        if (step == 2) {
            long id = req.decodedLong("id", 0);
            JSONObject draft = drafts.remove(id);
            String url = req.param("mediaUrl", "");
            if (draft == null || url.isEmpty()) {
                throw new Backend.Fail(400, "no such draft");
            }
            String kind = url.endsWith(".mp4") || "video".equals(req.param("method")) ? "video" : "photo";
            draft.put("mediaUrl", url);
            draft.put("remark", req.param("content", draft.getString("title")));
            JSONObject p = add(kind, uid, draft);
            p.put("id", id);
            JSONObject r = new JSONObject();
            r.put("id", id);
            return r;
        }
        if (step == 3) {
            long id = req.decodedLong("id", 0);
            for (String kind : new String[]{"photo", "video", "sound"}) {
                JSONObject p = post(kind, id);
                if (p != null && p.getLongValue("uid") == uid) {
                    p.put("isCharge", "true".equals(req.param("isCharge")) ? 1 : 0);
                    p.put("money", req.intParam("money", 0));
                    return null;
                }
            }
            throw new Backend.Fail(404, "No such album item");
        }
        throw new Backend.Fail(400, "unknown step");
    }

    final Map<Long, JSONObject> drafts = new ConcurrentHashMap<>();

    Object albumList(Req req, String kind) throws Exception {
        b.requireUser(req);
        long uid = req.decodedLong("key", 0);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : views(kind, posts(kind))) {
            if (p.getLongValue("uid") == uid) {
                out.add(p);
            }
        }
        return page(out, offset(req));
    }

    Object albumDetail(Req req) throws Exception {
        b.requireUser(req);
        String kind = req.param("method", "photo");
        JSONObject p = post(kind, req.decodedLong("id", 0));
        if (p == null) {
            throw new Backend.Fail(404, "This album item was deleted");
        }
        p.put("readNum", p.getIntValue("readNum") + 1);
        return view(kind, p);
    }

    Object closeAlbumItem(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        String kind = req.param("method", "photo");
        JSONObject p = post(kind, req.decodedLong("albumId", 0));
        if (p == null || p.getLongValue("uid") != me.getLongValue("uid")) {
            throw new Backend.Fail(403, "Only your own album items can be deleted");
        }
        posts(kind).remove(p);
        return null;
    }

    /* ---- collect, own list, delete, report ---- */

    static String kindOf(String model) {
        switch (model) {
            case "UserDynamic":
                return "dynamic";
            case "CotericePaper":
                return "coterie";
            default:
                return "paper";
        }
    }

    Object collect(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        String kind = kindOf(req.param("model", ""));
        long id = req.decodedLong("dataId", 0);
        if (post(kind, id) == null) {
            throw new Backend.Fail(404, "This post was deleted");
        }
        Set<Long> set = mark("collect:" + kind + ":" + id);
        if (Boolean.parseBoolean(req.param("status", "false"))) {
            set.add(me.getLongValue("uid"));
        } else {
            set.remove(me.getLongValue("uid"));
        }
        return null;
    }

    /** The user's collected posts of a model, each under "paperList". */
    Object collection(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        String kind = kindOf(req.param("model", ""));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : views(kind, posts(kind))) {
            if (mark("collect:" + kind + ":" + p.getLongValue("id")).contains(me.getLongValue("uid"))) {
                JSONObject w = new JSONObject();
                w.put("paperList", p);
                out.add(w);
            }
        }
        return page(out, offset(req));
    }

    /** The user's own posts of a model. */
    Object publishList(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        String kind = kindOf(req.param("model", ""));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : views(kind, posts(kind))) {
            if (p.getLongValue("uid") == me.getLongValue("uid")) {
                out.add(p);
            }
        }
        return page(out, offset(req));
    }

    /** Deletes the user's own post or comment; the method names the model. */
    Object closePublishItem(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        String method = req.param("method", "");
        long key = Long.parseLong(req.decodedUser("key"));
        String kind = method.startsWith("UserDynamic") ? "dynamic" : method.startsWith("Coterice") ? "coterie"
                : method.startsWith("Album") ? method.replace("AlbumPhoto", "photo").replace("AlbumVideo", "video").replace("AlbumSound", "sound")
                : "paper";
        boolean isComment = method.endsWith("Comment");
        kind = kind.replace("Comment", "");
        List<JSONObject> list = isComment ? comments(kind) : posts(kind);
        JSONObject item = isComment ? comment(kind, key) : post(kind, key);
        if (item == null) {
            throw new Backend.Fail(404, "Already deleted");
        }
        JSONObject owner = isComment ? post(kind, item.getLongValue("target")) : null;
        if (item.getLongValue("uid") != me.getLongValue("uid") && (owner == null || owner.getLongValue("uid") != me.getLongValue("uid"))) {
            throw new Backend.Fail(403, "Only your own can be deleted");
        }
        list.remove(item);
        return null;
    }

    Object report(Req req) throws Exception {
        JSONObject me = b.requireUser(req);
        int step = req.intParam("step", 3);
        if (step == 2) {
            // the pictures of a report sent at step 1: the app names its id and the uploads
            long id = req.decodedLong("id", 0);
            synchronized (reports) {
                for (JSONObject r : reports) {
                    if (r.getLongValue("id") == id && r.getLongValue("uid") == me.getLongValue("uid")) {
                        r.put("mediaList", req.param("mediaList"));
                        JSONObject out = new JSONObject();
                        out.put("id", id);
                        return out;
                    }
                }
            }
            throw new Backend.Fail(404, "no such report");
        }
        if (req.param("content", "").trim().isEmpty()) {
            throw new Backend.Fail(400, "Tell us what is wrong");
        }
        JSONObject out = step == 1 ? ticket(me.getLongValue("uid")) : new JSONObject();
        JSONObject r = new JSONObject();
        r.put("id", step == 1 ? out.getLongValue("id") : b.ids.incrementAndGet());
        r.put("uid", me.getLongValue("uid"));
        r.put("type", req.intParam("type", 0));
        r.put("source", req.decodedLong("source", 0));
        r.put("key", req.decodedLong("key", 0));
        r.put("content", req.param("content"));
        r.put("phone", req.param("phone"));
        reports.add(r);
        out.put("id", r.getLongValue("id"));
        req.putRoot("msg", "Thank you, we will look into it");
        return out;
    }
}
