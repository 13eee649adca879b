/*
 * Forwards schedule commands to a remote server over HTTP instead of running them locally. Each
 * public operation becomes a GET to the controller page carrying an action name and the schedule
 * id, and the JSON reply is parsed into a JSONObject. handleRequest builds the URL, sendRequest
 * opens the connection, checks the status and closes it, and handleResponse reads the body. Any
 * failure along this path is logged and becomes a null result, so callers see an empty list, an
 * empty password or nothing at all instead of an exception.
 */
package bof.scheduletask.runneragent;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.scheduletask.IRunnerAgent;
import bof.scheduletask.ISchedule;
import bof.scheduletask.schedule.ScheduleBO;
import bof.scheduletask.schedule.TimeScheduleBO;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteRunnerAgent implements IRunnerAgent {
    private static Log _log = LogFactory.getLog(RemoteRunnerAgent.class);

    /**
     * Base address that path is appended to; since the agent is one shared instance, a setter call
     * changes it for every later request.
     */
    private String remoteServer = "http://localhost:8080/freequery";

    private static String path = "/taskSchedule/controller.jsp";

    private static RemoteRunnerAgent _instance = null;

    private RemoteRunnerAgent() {
    }

    public static synchronized RemoteRunnerAgent getInstance() {
        if (_instance == null) {
            _instance = new RemoteRunnerAgent();
        } //end if()
        return _instance;
    }

    @Override
    public void init() {

    }

    public String getRemoteServer() {
        return remoteServer;
    }

    public void setRemoteServer(String remoteServer) {
        this.remoteServer = remoteServer;
    }

    @Override
    public List<ISchedule> getScheduleList() {
        ArrayList<ISchedule> result = new ArrayList<ISchedule>();

        // No schedule is passed, so the id sent is the text null.
        JSONObject ret = handleRequest(null, "ShowAll");
        if (ret != null) {
            JSONArray schedules = ret.getJSONArray("scheduleList");
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject obj = (JSONObject) schedules.get(i);
                // Only entries whose type is TIME become TimeScheduleBO; entries of any other type
                // are left out of the result.
                if ("TIME".equals(obj.getString("type"))) {
                    result.add(new TimeScheduleBO(obj));
                }
            }
        } //end if()
        return result;
    }

    @Override
    public void activateSchedule(ISchedule schedule) {
        handleRequest(schedule, "Active");
    }

    @Override
    public void deactivateSchedule(ISchedule schedule) {
        handleRequest(schedule, "DeActive");
    }

    @Override
    public void reactivateSchedule(ISchedule schedule) {
        handleRequest(schedule, "ReActive");
    }

    @Override
    public void runNow(ISchedule schedule) {
        handleRequest(schedule, "RunAtOnce");
    }

    public String getPassword() {
        // Stays empty when the request fails and handleRequest returns null.
        String result = "";
        JSONObject ret = handleRequest(null, "GetPassword");
        if (ret != null) {
            result = ret.getString("passwordString");
        } //end if()
        return result;
    }

    /**
     * 根据action和id生成url 并把这个url传输给远程服务器
     *
     * @param schedule
     * @param action
     */
    private JSONObject handleRequest(ISchedule schedule, String action) {
        // A non-null schedule must be a ScheduleBO or the cast throws ClassCastException; e.g.
        // action Active with id 42 ends the URL in ?action=Active&id=42.
        String id = schedule == null ? "null" : ((ScheduleBO) schedule).getId();
        JSONObject result = sendRequest(remoteServer + path + "?action=" + action +
                "&id=" + id);
        if (result != null)
            _log.info("远程服务器访问成功，返回信息： " + result.getString("detailMessage"));
        return result;
    }

    private JSONObject sendRequest(String urlString) {
        HttpURLConnection conn = null;
        JSONObject result = null;
        try {
            URL remoteURL = new URL(urlString);
            conn = (HttpURLConnection) remoteURL.openConnection();
            conn.setRequestProperty("Content-type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestMethod("GET");
            conn.connect();

            // Only status 200 reads the body; any other code is logged and leaves result null.
            int ret = conn.getResponseCode();
            if (ret == HttpURLConnection.HTTP_OK) {
                result = handleResponse(conn);
            } else {
                _log.info("远程服务器访问失败，返回码 " + ret);
            }
        } catch (Exception e) {
            // Catches any exception from building the URL, connecting, reading or parsing, so this
            // method returns null instead of throwing.
            _log.error("远程调度异常：" + e);
        } finally {
            if (conn != null)
                conn.disconnect();
        } //end try()
        return result;
    }

    private JSONObject handleResponse(HttpURLConnection conn) throws IOException {
        String result = null;
        InputStream inputStream = conn.getInputStream();
        int length = conn.getContentLength();
        if (length < 0) {
            // 对于一些web server让使用者无法取得 content-length
            // 使用 -1 做为 return code, 此时读到流结束为止.
            Reader reader = new InputStreamReader(inputStream);
            // set BUF_SIZE to 1024
            int BUF_SIZE = 1024;
            char[] buffer = new char[BUF_SIZE];
            StringBuffer stringBuffer = new StringBuffer(BUF_SIZE);

            while (true) {
                int count = reader.read(buffer, 0, BUF_SIZE);
                if (-1 == count) {
                    result = stringBuffer.toString();
                    break;
                }
                // Appends only count chars, because a read may fill the buffer partly; e.g. a
                // 2500-char body could arrive as 1024, 1024 and 452.
                stringBuffer.append(buffer, 0, count);
            }
        } else {
            // With a known length exactly that many bytes are read; readFully throws EOFException
            // if the stream ends early, and sendRequest catches and logs it.
            byte[] buff = new byte[length];
            new DataInputStream(inputStream).readFully(buff);
            // Both branches decode with the platform default charset, since neither the reader nor
            // this String constructor names one.
            result = new String(buff);
        }

        return JSONObject.fromString(result);
    }

}
