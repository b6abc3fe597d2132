/*
 * Part of the backend stand-in (see Backend): background jobs: online time, logs, updates, shares (issue: background).
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class SystemEndpoints implements Backend.Module {

    /** Crash reports the app sent (debugBack): {debug, body}. */
    public static final List<JSONObject> crashReports = new CopyOnWriteArrayList<>();
    /** Log files uploaded to the backup host: {username, log}. */
    public static final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    @Override
    public void register(Backend b) {
        b.on("/apps/core/debugBack.php", req -> {
            JSONObject report = new JSONObject();
            report.put("debug", req.intParam("debug", 0));
            report.put("body", req.param("body", ""));
            crashReports.add(report);
            return null;
        });
        b.on("/im_api/log_upload.php", req -> {
            byte[] log = req.files.get("log");
            if (log == null || log.length == 0) {
                throw new Backend.Fail(400, "no log");
            }
            JSONObject upload = new JSONObject();
            upload.put("username", req.param("username", ""));
            // the app sends the log's tail gzipped (ZipUtils.copyMediaToCache)
            if (log.length > 2 && (log[0] & 0xff) == 0x1f && (log[1] & 0xff) == 0x8b) {
                log = new GZIPInputStream(new ByteArrayInputStream(log)).readAllBytes();
            }
            upload.put("log", new String(log, StandardCharsets.UTF_8));
            logs.add(upload);
            return null;
        });
    }

    @Override
    public void reset() {
        crashReports.clear();
        logs.clear();
    }
}
