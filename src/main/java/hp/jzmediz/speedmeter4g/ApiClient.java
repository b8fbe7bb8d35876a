/*
 * Fetches configuration from the app's remote HTTP endpoints, turns the JSON replies into server
 * addresses, flags and counters, and posts measurement results back. postInit posts an init
 * request, retrying once against failoverUrl, and returns the reply text. That text is the data
 * string the parse and count methods read. parseUserServers uses it to rebuild a ServerEntry2
 * list, and fills in the built-in defaults when the reply has no user servers or cannot be parsed.
 * Each post method builds its own OkHttp client, sends a form-encoded POST and returns the body
 * text, or a sentinel ("error" or an empty string) on failure. All members are static, and the
 * only shared state is the URL fields.
 */
package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    /**
     * The URL fields are public and not final, so other code can reassign them. The post methods
     * read them at call time, and postInit compares its target against failoverUrl.
     */
    public static String statsUrl = "https://stats.netprobe.example/api/gateway";
    public static String ipUrl = "http://bhv.netprobe.example/ip.php?version";
    public static String apiUrl = "https://www.netprobe.example/api/android_light/";
    public static String failoverUrl = "https://failover.netprobe.example/api/android_light/";
    public static String androidUrl = "https://android.netprobe.example/api/gateway";
    public static String mobileResultUrl = "https://www.ratecheck.example/api/gateway";

    /**
     * With useServer -1 the host and port come from the top-level serverLatency fields. Otherwise
     * "latency" is read from entry useServer of userServers and of userServersPort. A missing
     * entry, or an index past the end, makes the method restart with -1. A parse failure is
     * printed and leaves the fresh ServerAddress as built.
     */
    public static ServerAddress parseLatencyServer(String data, int useServer) {
        ServerAddress result = new ServerAddress();
        try {
            JSONObject json = new JSONObject(data);
            if (useServer==-1) {
                if (!json.isNull("serverLatency")) result.setHost(json.optString("serverLatency",""));
                if (!json.isNull("serverLatencyPort")) result.setPort(json.optInt("serverLatencyPort",8080));
            } else {
                // When userServers is absent for a non-negative index, there is no fallback to the
                // top-level fields, and the result keeps the host and port a new ServerAddress
                // starts with.
                if (!json.isNull("userServers"))  {
                    JSONArray userServers = json.optJSONArray("userServers");
                    if (userServers.length() > (useServer)) {
                        JSONObject jsonServer = userServers.optJSONObject(useServer);
                        if (jsonServer!=null && (!jsonServer.isNull("latency"))) {
                            result.setHost(jsonServer.optString("latency",""));
                            // If userServersPort is absent, the host read above is kept and the
                            // port is never set, with no fallback to the top-level port.
                            if (!json.isNull("userServersPort"))  {
                                JSONArray userServerPorts = json.optJSONArray("userServersPort");
                                if (userServerPorts.length() > (useServer)) {
                                    jsonServer = userServerPorts.optJSONObject(useServer);
                                    if (jsonServer!=null && (!jsonServer.isNull("latency"))) result.setPort(jsonServer.optInt("latency",8080));
                                    else result = parseLatencyServer(data, -1);
                                } else result = parseLatencyServer(data, -1);
                            }
                        } else result = parseLatencyServer(data, -1);
                    } else result = parseLatencyServer(data, -1);
                }
            }
        } catch(Exception e) { e.printStackTrace(); }
        return result;
    }

    /**
     * sessionServer is zero-based, but the keys of serversDownload and serversDownloadPort are
     * one-based strings. For example, with keys "1" to "3", sessionServer 1 reads key "2".
     * sessionServer 5 exceeds the length, so a random key from "1" to "3" is used instead. A
     * non-negative useServer selects a user server the same way parseLatencyServer does, with -1
     * as the fallback.
     */
    public static ServerAddress parseDownloadServer(String data, int sessionServer, int useServer) {
        ServerAddress result = new ServerAddress();

        try {
            JSONObject json = new JSONObject(data);
            if (useServer==-1) {
                if (!json.isNull("serversDownload")) {
                    JSONObject serversDownload = json.getJSONObject("serversDownload");

                    // The random key is drawn before the range check. An empty serversDownload
                    // object makes nextInt(0) throw, and the catch then returns the unfilled
                    // result.
                    int randomKey = new Random().nextInt(serversDownload.length()) + 1;

                    if (serversDownload.length() > (sessionServer)) result.setHost(serversDownload.optString(Integer.toString(sessionServer+1),""));
                    else result.setHost(serversDownload.optString(Integer.toString(randomKey),""));

                    // getJSONObject throws when serversDownloadPort is missing. The catch then
                    // keeps the host already set and leaves the port untouched.
                    JSONObject serversDownloadPort = json.getJSONObject("serversDownloadPort");
                    // The random-key branch calls optInt with no default, so a missing key yields
                    // 0 rather than 8080.
                    if (serversDownloadPort.length() > (sessionServer)) result.setPort(serversDownloadPort.optInt(Integer.toString(sessionServer+1),8080));
                    else result.setPort(serversDownloadPort.optInt(Integer.toString(randomKey)));

                }

            } else {
                if (!json.isNull("userServers"))  {
                    JSONArray userServers = json.optJSONArray("userServers");
                    if (userServers.length() > (useServer)) {
                        JSONObject jsonServer = userServers.optJSONObject(useServer);
                        if (jsonServer!=null && (!jsonServer.isNull("download"))) {
                            result.setHost(jsonServer.optString("download",""));
                            if (!json.isNull("userServersPort"))  {
                                JSONArray userServerPorts = json.optJSONArray("userServersPort");
                                if (userServerPorts.length() > (useServer)) {
                                    jsonServer = userServerPorts.optJSONObject(useServer);
                                    if (jsonServer!=null && (!jsonServer.isNull("download"))) result.setPort(jsonServer.optInt("download",8080));
                                    else result = parseDownloadServer(data, sessionServer, -1);
                                } else result = parseDownloadServer(data, sessionServer, -1);
                            }
                        } else result = parseDownloadServer(data, sessionServer, -1);
                    } else result = parseDownloadServer(data, sessionServer, -1);
                }
            }
        } catch(Exception e) { e.printStackTrace(); }

        return result;
    }

    /**
     * Follows parseDownloadServer step for step, but reads serversUpload, serversUploadPort and
     * the "upload" field of each user-server entry. The same zero-based index, random fallback and
     * empty-object behaviour apply.
     */
    public static ServerAddress parseUploadServer(String data, int sessionServer, int useServer) {
        ServerAddress result = new ServerAddress();

        try {
            JSONObject json = new JSONObject(data);
            if (useServer==-1) {
                if (!json.isNull("serversUpload")) {
                    JSONObject serversUpload = json.getJSONObject("serversUpload");

                    int randomKey = new Random().nextInt(serversUpload.length()) + 1;

                    if (serversUpload.length() > (sessionServer)) result.setHost(serversUpload.optString(Integer.toString(sessionServer+1),""));
                    else result.setHost(serversUpload.optString(Integer.toString(randomKey),""));

                    // A missing serversUploadPort throws here, so the host survives and the port
                    // stays unset.
                    JSONObject serversUploadPort = json.getJSONObject("serversUploadPort");
                    if (serversUploadPort.length() > (sessionServer)) result.setPort(serversUploadPort.optInt(Integer.toString(sessionServer+1),8080));
                    else result.setPort(serversUploadPort.optInt(Integer.toString(randomKey)));
                }
            } else {
                if (!json.isNull("userServers"))  {
                    JSONArray userServers = json.optJSONArray("userServers");
                    if (userServers.length() > (useServer)) {
                        JSONObject jsonServer = userServers.optJSONObject(useServer);
                        if (jsonServer!=null && (!jsonServer.isNull("upload"))) {
                            result.setHost(jsonServer.optString("upload",""));
                            if (!json.isNull("userServersPort"))  {
                                JSONArray userServerPorts = json.optJSONArray("userServersPort");
                                if (userServerPorts.length() > (useServer)) {
                                    jsonServer = userServerPorts.optJSONObject(useServer);
                                    if (jsonServer!=null && (!jsonServer.isNull("upload"))) result.setPort(jsonServer.optInt("upload",8080));
                                    else result = parseUploadServer(data, sessionServer, -1);
                                } else result = parseUploadServer(data, sessionServer, -1);
                            }
                        } else result = parseUploadServer(data, sessionServer, -1);
                    } else result = parseUploadServer(data, sessionServer, -1);
                }
            }
        } catch(Exception e) { e.printStackTrace(); }

        return result;
    }

    /**
     * Returns "-" when the reply has no ip field or is not valid JSON, so callers can always
     * display the result. parseIsp and parseOrg below behave the same way for their keys.
     */
    public static String parseIp(String data) {
        String result = "-";
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("ip")) {
                result = json.getString("ip");
            }
        } catch(Exception e) { e.printStackTrace(); }
        return  result;
    }

    public static String parseIsp(String data) {
        String result = "-";
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("isp")) {
                result = json.getString("isp");
            }
        } catch(Exception e) { e.printStackTrace(); }
        return  result;
    }

    public static String parseOrg(String data) {
        String result = "-";
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("org")) {
                result = json.getString("org");
            }
        } catch(Exception e) { e.printStackTrace(); }
        return result;
    }

    /**
     * Both a missing "startbaner" key and unparsable data leave the value at 1, so the banner is
     * shown by default. Any value other than 1 hides it.
     */
    public static boolean showStartBanner(String data) {
        int startBanner = 1;
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("startbaner"))  startBanner = json.getInt("startbaner");
        } catch(Exception e) { e.printStackTrace(); }
        return startBanner == 1;
    }

    /**
     * Defaults to 0 when the key is absent or the JSON fails to parse. parseSmartAdsFirst uses the
     * same default.
     */
    public static int parseSmartAdsRemove(String data) {
        int smartAdsRemove = 0;
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("smartadsremove"))  smartAdsRemove = json.getInt("smartadsremove");
        } catch(Exception e) { e.printStackTrace(); }
        return smartAdsRemove;
    }

    public static int parseSmartAdsFirst(String data) {
        int smartAdsFirst = 0;
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("smartadsfirst"))  smartAdsFirst = json.getInt("smartadsfirst");
        } catch(Exception e) { e.printStackTrace(); }
        return smartAdsFirst;
    }


    /**
     * Falls back to 3 when voteinterval is absent or the data fails to parse.
     */
    public static int parseVoteInterval(String data) {
        int result = 3;
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("voteinterval")) {
                result = json.getInt("voteinterval");
            }
        } catch(Exception e) { e.printStackTrace(); }
        return result;
    }
    /**
     * Falls back to 1 when sockettimeout is absent or the data fails to parse. getDouble also
     * accepts a numeric string value.
     */
    public static double parseSocketTimeout(String data) {
        double timeout = 1;
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("sockettimeout")) {
                timeout = json.getDouble("sockettimeout");
            }
        } catch(Exception e) { e.printStackTrace(); }
        return timeout;
    }

    /**
     * Stops at the first entry whose isSelected is true. An empty list returns false.
     */
    public static boolean hasBuiltInServer(ArrayList<ServerEntry2> servers) {
        boolean result = false;
        for (int i=0; i<servers.size(); i++) {
            ServerEntry2 se = servers.get(i);
            if (se.isSelected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Accepts only one or more ASCII digits, with no sign, space or decimal point. A null argument
     * throws inside the try and yields false, and an empty string fails the pattern.
     */
    public static boolean isNumeric(String str) {
        boolean result = false;
        try {
            if (str.matches("[0-9]+")) result = true;
        }catch(Exception e) {}
        return result;
    }

    /**
     * "42" gives 42 and "-1" gives -1. "-5" and "abc" fail both checks and stay at -1.
     * "99999999999" passes the digit check but overflows int, and the caught NumberFormatException
     * also leaves -1.
     */
    public static int parseIntOrDefault(String val) {
        int result = -1;
        try {
            if (isNumeric(val) || val.equals("-1")) result = Integer.valueOf(val);
        }catch(NumberFormatException  e) { }
        return result;
    }

    /**
     * Counts the keys of the serversDownload object, or returns 0 if it is absent or the data does
     * not parse.
     */
    public static int countDownloadServers(String data) {
        int result = 0;
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("serversDownload")) result = json.getJSONObject("serversDownload").length();
        } catch(Exception e) { e.printStackTrace(); }
        return result;
    }

    public static int countUploadServers(String data) {
        int result = 0;
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("serversUpload")) result = json.getJSONObject("serversUpload").length();
        } catch(Exception e) { e.printStackTrace(); }
        return result;
    }

    /**
     * In the default mode, each of download (non-empty), upload (non-empty) and latency adds 1.
     * For example, a reply with two download servers, an empty upload object and a serverLatency
     * value gives 2. For a chosen user server the answer is always 3, without looking at the data.
     */
    public static int countAvailableTests(String data, int useServer) {
        int result = 0;
        try {
            JSONObject json = new JSONObject(data);

            if (useServer == -1) {
                if ((!json.isNull("serversDownload")) && (json.getJSONObject("serversDownload").length() > 0)) result++;
                if ((!json.isNull("serversUpload")) && (json.getJSONObject("serversUpload").length() > 0)) result++;
                if (!json.isNull("serverLatency")) result++;
            } else {
                result = 3;
            }
        } catch(Exception e) { e.printStackTrace(); }
        return result;
    }

    /**
     * Concatenates every report field in a fixed order, with no separators, then appends a
     * constant and digests the whole string with Utils.md5. Because nothing separates the fields,
     * mode "ab" with ccode "c" builds the same text as mode "a" with ccode "bc". Reordering the
     * appends, or changing how a double or long is printed, changes every digest.
     */
    public static String computeRequestHash(
            String mode,
            String ccode,
            double longitude,
            double latitude,
            double accuracy,
            int coordinatesMode,
            long started,
            int src,
            int result,
            long data,
            boolean legacy,
            int threads,
            String osVersion,
            int appVersion,
            String misc,
            int offline) {
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.nullToEmpty(mode));
        sb.append(Utils.nullToEmpty(ccode));
        sb.append(longitude);
        sb.append(latitude);
        sb.append(accuracy);
        sb.append(coordinatesMode);
        sb.append(started);
        sb.append(src);
        sb.append(result);
        sb.append(data);
        // The boolean goes in as 1 or 0, matching the "legacy" form field that postTestReport
        // sends.
        sb.append(legacy ? 1 : 0);
        sb.append(threads);
        sb.append(Utils.nullToEmpty(osVersion));
        sb.append(appVersion);
        sb.append(Utils.nullToEmpty(misc));
        sb.append(offline);
        sb.append("YOUR_HASH_SALT");
        return Utils.md5(sb.toString());
    }

    /**
     * Posts coordinates and app, latency, download and upload figures to statsUrl. It returns the
     * body text on HTTP 200 with a non-empty body, and "error" otherwise.
     */
    public static String postAndroidStats(
            double longitude,
            double latitude,
            double accuracy,
            int coordinatesMode,
            int app,
            int latency,
            int download,
            int upload,
            String misc,
            String ccode,
            boolean isSocket) {

        String socket = isSocket ? "1" : "0";

        // A new client per call, with 3-second connect, write and read timeouts. A pool with zero
        // idle connections means no connection is kept alive after the call.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("action", "android")
                .add("longitude", Double.toString(longitude))
                .add("latitude", Double.toString(latitude))
                .add("accuracy", Double.toString(accuracy))
                .add("coordinates_mode", Integer.toString(coordinatesMode))
                .add("app", Integer.toString(app))
                .add("download", Integer.toString(download))
                .add("upload", Integer.toString(upload))
                .add("latency", Integer.toString(latency))
                .add("misc", misc)
                .add("ccode", ccode)
                .add("socket", socket)
                .build();

        Request request = new Request.Builder()
                .url(statsUrl)
                .post(requestBody)
                .build();


        String result;
        try {
            // execute() blocks until the reply arrives or a timeout fires, so this must run off
            // the Android main thread.
            Response response = client.newCall(request).execute();
            try {
                result = response.body().string();
                // The early return still passes through the finally block, so the body is closed
                // on every path that got a response.
                if (!(response.code() == 200 && (!TextUtils.isEmpty(result)))) return "error";
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            result = "error";
        }

        return result;
    }

    /**
     * Sends the full test report to androidUrl, together with a hash computed from the same
     * arguments. Its timeouts are 60 seconds against 3 for the other posts. The reply handling is
     * the same: body text on success, "error" otherwise.
     */
    public static String postTestReport(
            String mode,
            String ccode,
            double longitude,
            double latitude,
            double accuracy,
            int coordinatesMode,
            long started,
            int src,
            int result,
            long data,
            boolean legacy,
            int threads,
            String osVersion,
            int appVersion,
            String misc,
            int offline) {

        String legacyString = legacy ? "1" : "0";

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();

        // The hash argument list must stay in the same order as computeRequestHash's parameters.
        // The form fields themselves can be reordered freely, but the digest input cannot.
        FormBody.Builder formBodyBuilder = new FormBody.Builder()
                .add("action", "android")
                .add("mode", mode)
                .add("ccode", ccode)
                .add("longitude", Double.toString(longitude))
                .add("latitude", Double.toString(latitude))
                .add("accuracy", Double.toString(accuracy))
                .add("coordinates_mode", Integer.toString(coordinatesMode))
                .add("started", Long.toString(started))
                .add("src", Integer.toString(src))
                .add("result", Integer.toString(result))
                .add("data", Long.toString(data))
                .add("legacy", legacyString)
                .add("threads", Integer.toString(threads))
                .add("os_version", osVersion)
                .add("app_version", Integer.toString(appVersion))
                .add("misc", misc)
                .add("offline", Integer.toString(offline))
                .add("hash", computeRequestHash(
                        mode,
                        ccode,
                        longitude,
                        latitude,
                        accuracy,
                        coordinatesMode,
                        started,
                        src,
                        result,
                        data,
                        legacy,
                        threads,
                        osVersion,
                        appVersion,
                        misc,
                        offline));

        FormBody requestBody = formBodyBuilder.build();

        Request request = new Request.Builder()
                .url(androidUrl)
                .post(requestBody)
                .build();

        String reply;
        try {
            Response response = client.newCall(request).execute();
            try {
                reply = response.body().string();
                if (!(response.code() == 200 && (!TextUtils.isEmpty(reply)))) return "error";
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            reply = "error";
        }

        return reply;
    }

    /**
     * True only when the data is a JSON object whose status field is exactly "OK". Empty data,
     * invalid JSON or a missing status all compare "-" and give false.
     */
    public static boolean isStatusOk(String data) {
        String result = "-";
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                if (!json.isNull("status")) {
                    result = json.getString("status");
                }
            }
        } catch(Exception e) { e.printStackTrace(); }
        return result.equals("OK");
    }

    /**
     * Posts an init request to server. A transport error, a non-200 code, an empty body, or a body
     * whose status is not "OK" makes it call itself once with failoverUrl. The failover call gets
     * no further retry, because its server equals failoverUrl, and it returns "error" on the same
     * failures.
     */
    public static String postInit(String server, String ccode, String version) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("action", "init")
                .add("ccode", ccode)
                .add("version", version)
                .build();

        Request request = new Request.Builder()
                .url(server)
                .post(requestBody)
                .build();

        String reply;
        try {
            Response response = client.newCall(request).execute();
            try {
                reply = response.body().string();
                if (!(response.code() == 200 && !TextUtils.isEmpty(reply))) {
                    if (!server.equals(failoverUrl)) {
                        // The recursive call runs inside the try, so the first response's body
                        // stays open until the failover call returns and the finally block
                        // executes.
                        return postInit(failoverUrl, ccode, version);
                    } else return "error";
                } else {
                    // An HTTP 200 reply is still rejected unless isStatusOk accepts it, so an
                    // error status from the first server also triggers failover.
                    if (!isStatusOk(reply)) {
                        if (!server.equals(failoverUrl)) {
                            return postInit(failoverUrl, ccode, version);
                        } else  return "error";
                    }
                }
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            if (!server.equals(failoverUrl)) {
                // After an IOException the failover result is assigned to reply rather than
                // returned, and reaches the caller through the final return.
                reply = postInit(failoverUrl, ccode, version);
            } else return "error";
        }

        return reply;
    }

    /**
     * Replaces the list contents with 14 fixed entries whose ids run from 0 to 13. Every entry
     * passes true as its fourth constructor argument, whereas entries built in parseUserServers
     * pass false.
     */
    public static void fillDefaultServers(ArrayList<ServerEntry2> serversList) {
        serversList.clear();

        serversList.add(new ServerEntry2(0, "PL - Warsaw 1, OVH", new ServerAddress("http://waw1.ovh.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(1, "PL - Warsaw 2, OVH", new ServerAddress("http://waw2.ovh.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(2, "PL - Warsaw 3, OVH", new ServerAddress("http://waw3.ovh.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(3, "PL - Poznan, Orange", new ServerAddress("http://poz-s1.speedtest.orange.pl/b-speed/speedtest.php", 443),true));
        serversList.add(new ServerEntry2(4, "PL - Warsaw, Orange", new ServerAddress("http://war-s1.speedtest.orange.pl/b-speed/speedtest.php", 443),true));
        serversList.add(new ServerEntry2(5, "US - Washington", new ServerAddress("http://lw.us.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(6, "US - San Francisco", new ServerAddress("http://sfo.us.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(7, "IN - New Delhi", new ServerAddress("http://delhi.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(8, "IN - Kolkata", new ServerAddress("http://kolkata.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(9, "BR - Sao Paulo", new ServerAddress("http://br.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(10, "FR - Strasburg", new ServerAddress("http://gigate.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(11, "RU - Moscow", new ServerAddress("http://ru2.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(12, "NL - Amsterdam", new ServerAddress("http://lw.nl.netprobe.example/vtester/speedtest.php", 8080),true));
        serversList.add(new ServerEntry2(13, "CN - Hongkong", new ServerAddress("http://hkg.netprobe.example/vtester/speedtest.php", 8080),true));
    }

    /**
     * Rebuilds serversList from the userServers array in data, or from the defaults when that
     * array is absent or anything throws. It returns true only when the array's text differs from
     * the stored copy and both preference writes report success. An unchanged list therefore
     * returns false, even though the list is still rebuilt.
     */
    public static boolean parseUserServers(Context context,String data, ArrayList<ServerEntry2> serversList) {
        boolean result = false;
        try {
            JSONObject json = new JSONObject(data);

            if (!json.isNull("userServers")) {
                serversList.clear();

                JSONArray userServers = json.optJSONArray("userServers");

                // The array text and the whole init reply are stored together. The && stops
                // setInitData from running if setUserServersData fails.
                if (!TextUtils.isEmpty(userServers.toString()) && (!userServers.toString().equals(Prefs.getUserServersData(context)))) {
                    if (Prefs.setUserServersData(context, userServers.toString()) && Prefs.setInitData(context,data)) result = true;
                }

                // Null slots are skipped but i still advances. Each entry's id therefore equals
                // its array index, which is the index parseLatencyServer uses to find its address.
                for (int i=0;i<userServers.length(); i++)
                    if (!userServers.isNull(i)) {
                        // A slot that is not a JSON object yields null here, and the resulting
                        // exception sends control to the catch, which replaces the list with the
                        // defaults.
                        JSONObject jo = userServers.optJSONObject(i);
                        serversList.add(new ServerEntry2(i, jo.optString("name",""), parseLatencyServer(data, i),false));
                    }
            } else fillDefaultServers(serversList);

        } catch(Exception e) {
            // The list is already cleared by this point, so refilling it keeps callers from being
            // left with a partial or empty list.
            fillDefaultServers(serversList);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts one measurement as string fields with action "mresult" to apiUrl, plus socket as 1 or
     * 0. It returns the body text on HTTP 200 with a non-empty body, and "error" otherwise.
     */
    public static String postResult(
            String download,
            String upload,
            String latency,
            String dt,
            String dc,
            String ut,
            String uc,
            String lt,
            String type,
            String network,
            String netType,
            String version,
            boolean socket) {

        String socketString = socket ? "1" : "0";

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("action", "mresult")
                .add("download", download)
                .add("upload", upload)
                .add("latency", latency)
                .add("dt", dt)
                .add("dc", dc)
                .add("ut", ut)
                .add("uc", uc)
                .add("lt", lt)
                .add("type", type)
                .add("network", network)
                .add("netType", netType)
                .add("version", version)
                .add("socket", socketString)
                .build();

        Request request = new Request.Builder()
                .url(apiUrl)
                .post(requestBody)
                .build();

        String result;
        try {
            Response response = client.newCall(request).execute();
            try {
                result = response.body().string();
                if (!(response.code() == 200 && (!TextUtils.isEmpty(result)))) return "error";
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            result = "error";
        }

        return result;
    }

    /**
     * Posts a mobile measurement to mobileResultUrl. Unlike the other posts, every failure yields
     * an empty string rather than "error".
     */
    public static String postMobileResult(String userId, String latency, String download, String upload, String mobileData) {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("action", "mobile-result")
                .add("userId", userId)
                .add("latency", latency)
                .add("download", download)
                .add("upload", upload)
                .add("mobile_data", mobileData)
                .build();

        Request request = new Request.Builder()
                .url(mobileResultUrl)
                .post(requestBody)
                .build();

        String reply;
        try {
            Response response = client.newCall(request).execute();
            try {
                reply = response.body().string();
                // A reply is accepted only if it is non-empty and all digits, so a text error
                // message from the server also becomes an empty string.
                if (!(response.code() == 200 && (!TextUtils.isEmpty(reply)) && isNumeric(reply))) return "";
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            reply = "";
        }

        return reply;
    }
}
