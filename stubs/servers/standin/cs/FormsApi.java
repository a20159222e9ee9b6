// Stand-in for the customer-service HTTP API of the complaint, feedback and report screens
// (advise, advise/history, advise/reply/{replyId}, advise/reply/feedback/{adviseId}/{replyId},
// report, report/history, appeal, appeal/{id}, appeal/history, appeal/tag). It keeps in memory
// what is submitted and answers from it: each advice gets an agent reply quoting it, a complaint
// without a safe-box amount asks for more information (re-complaint), a rating is kept on its reply.
package standin.cs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormsApi {
    public final List<JSONObject> advises = new ArrayList<>();
    public final List<JSONObject> reports = new ArrayList<>();
    public final List<JSONObject> appeals = new ArrayList<>();
    /** While set, appeal/tag fails (a test's command). */
    public volatile boolean tagsDown;
    private int nextId = 1;

    /** Adds the endpoints to the chat stand-in's HTTP API. */
    public static FormsApi install(HttpApi http) {
        FormsApi api = new FormsApi();
        for (String path : new String[] {"advise", "report", "appeal"}) {
            HttpApi.Handler handler = r -> api.answer(r.method, r.path.split("/"), r.params,
                    new String(r.body, StandardCharsets.UTF_8)).toString();
            http.route(path, handler);
            http.route(path + "/*", handler);
        }
        return api;
    }

    public synchronized JSONObject answer(String method, String[] path, Map<String, String> query, String body) throws Exception {
        JSONObject ok = HttpApi.ok();
        long now = System.currentTimeMillis() / 1000;
        String kind = path[0];
        if (path.length == 2 && path[1].equals("history")) {
            return ok.put("data", history(kind.equals("advise") ? advises : kind.equals("report") ? reports : appeals, query));
        }
        if (kind.equals("appeal") && path.length == 2 && path[1].equals("tag")) {
            if (tagsDown) {
                throw new IllegalStateException("appeal/tag is down");
            }
            return ok.put("data", new JSONObject().put("status1", "申诉已受理，请耐心等待")
                    .put("status3", "资料不全，请点击补充资料")
                    .put("status5", "已为您追回#0筹码至账号#1"));
        }
        JSONObject in = new JSONObject(body);
        if (kind.equals("advise") && path.length == 1) {
            JSONObject advise = record(in, now);
            String text = "已收到您的留言：" + in.optString("content");
            advise.put("replies", new JSONArray().put(reply(advise.getInt("id"), text, now, 0)));
            advise.put("reply", text);
            advises.add(advise);
        } else if (kind.equals("advise") && path.length == 5 && path[2].equals("feedback")) {
            JSONObject target = find(advises, Integer.parseInt(path[3]));
            for (int i = 0; i < target.getJSONArray("replies").length(); i++) {
                JSONObject r = target.getJSONArray("replies").getJSONObject(i);
                if (r.getInt("id") == Integer.parseInt(path[4])) {
                    r.put("rating", in.getInt("rating")).put("is_resolved", in.getInt("is_resolved"));
                }
            }
        } else if (kind.equals("advise") && path.length == 3) {
            find(advises, in.getInt("advise_id")).getJSONArray("replies")
                    .put(reply(in.getInt("advise_id"), in.getString("reply"), now, in.optInt("from_client")));
        } else if (kind.equals("report")) {
            JSONObject report = record(in, now).put("reply", "");
            reports.add(report);
        } else if (kind.equals("appeal")) {
            JSONObject appeal = path.length == 2 ? find(appeals, Integer.parseInt(path[1])) : null;
            if (appeal == null) {
                appeal = record(in, now);
                appeals.add(appeal);
            } else {
                for (java.util.Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    appeal.put(key, in.get(key));
                }
            }
            boolean complete = in.optLong("bank") != 0;
            appeal.put("reply", "").put("status", complete ? "1" : "3").put("err_info", complete ? "" : "bank");
        } else {
            return new JSONObject().put("code", 404).put("desc", "unknown path");
        }
        return ok;
    }

    private JSONObject record(JSONObject in, long now) throws Exception {
        JSONObject record = new JSONObject(in.toString()).put("id", nextId++).put("clock", now);
        record.remove("client_info");
        return record;
    }

    private JSONObject reply(int adviseId, String text, long now, int fromClient) throws Exception {
        return new JSONObject().put("id", nextId++).put("advise_id", adviseId).put("reply", text)
                .put("clock", now).put("from_client", fromClient);
    }

    private static JSONObject find(List<JSONObject> records, int id) {
        for (JSONObject record : records) {
            if (record.optInt("id") == id) {
                return record;
            }
        }
        return null;
    }

    private static JSONArray history(List<JSONObject> records, Map<String, String> query) {
        JSONArray data = new JSONArray();
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        for (JSONObject record : records) {
            if (record.optString("gid").equals(query.get("gid"))
                    && record.optString("client_id").equals(query.get("client_id"))) {
                data.put(record);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < data.length() && i < start + limit; i++) {
            page.put(data.opt(i));
        }
        return page;
    }
}
