/*
 * Mapper that splits each access-log line with a 13-group pattern, then breaks the quoted request
 * into method, /api/ path, query string and HTTP version. Lines that pass both patterns have their
 * parameters normalised (JSON decoded, order ids base64-decoded twice, driver ids taken from
 * tokens on striveorder APIs) and are emitted as one "||"-joined key of 17 fields to the job's
 * main output. Lines that fail either pattern or normalisation are written unchanged through the
 * "access" named output to an exception directory. Every branch increments a counter in group
 * "map". Per-record values live in instance fields that initData resets for each matched line.
 */
package org.telsanor.dataplatform.bi.job.map;

import com.alibaba.fastjson.JSON;
import com.sun.jersey.core.util.Base64;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.telsanor.dataplatform.bi.domain.AccessParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ETLAccessMaper extends Mapper<Object, Text, Text, NullWritable> {

    /**
     * Closing mos flushes and closes the named-output writers; without it the exception files may
     * be left incomplete.
     */
    @Override
    protected void cleanup(Context context) throws IOException,
            InterruptedException {
        mos.close();
        super.cleanup(context);
    }
    /**
     * Groups in order: client IPv4, bracketed time, quoted request, status, body length, response
     * time, response body length, referer, user agent, server IPv4, then upstream, host and cache
     * as single tokens; the (.*) groups are greedy.
     */
    private static final String PATTERNSTR_ACCESS =
            "(\\d+\\.\\d+\\.\\d+\\.\\d+) - - \\[(.*)\\]\\s+\"(.*)\"\\s(\\d+) (\\d+) (\\S+) (\\d+) \"(.*)\" \"(.*)\" (\\d+\\.\\d+\\.\\d+\\.\\d+) (\\S+) (\\S+) (\\S+)";
    /**
     * For GET /api/order/get?oid=abc HTTP/1.1 the groups are GET, /api/order/get, oid=abc and
     * HTTP/1.1; requests without a query string or outside /api/ do not match.
     */
    private static final String PATTERNSTR_ACCESSURL = "(\\S+)\\s(/api/[0-9a-zA-Z/_.]+)\\?(\\S+)\\s(\\S+)";

    private static Pattern pattern_access = Pattern.compile(PATTERNSTR_ACCESS);
    private static Pattern pattern_accessurl = Pattern.compile(PATTERNSTR_ACCESSURL);
    /**
     * Placeholder logged for an empty field; parseStr turns it into "".
     */
    private static final String FINALSTR = "-";

    private Logger log = LoggerFactory.getLogger(ETLAccessMaper.class);
    private MultipleOutputs<Text, NullWritable> mos = null;
    /**
     * Becomes the configured exception path plus /access once setup runs.
     */
    private String exceptionOutputPath;
    /**
     * Derived from the already-extended path, so request-pattern failures land in
     * .../access/requesturl.
     */
    private String urlexceptionOutputPath;
    private Counter counter;
    private Text outputKey = new Text();
    /**
     * Reused across records; initData clears it before each matched line is built.
     */
    private StringBuffer sb = new StringBuffer();

    //来源ip
    String fromip = null;
    //时间格式[29/Dec/2013:00:00:00 +0800]
    String request_time = null;
    //GET
    String requet_method = null;
    //请求的业务名
    String request_api = null;
    //请求参数
    String request_parameter = null;
    //HTTP/1.0 请求HTTP版本
    String http_version = null;

    //请求的全部url
    String request_url = null;

    //请求状态码
    int request_code = 0;
    //HTTP_BODY_LENGTH
    int http_body_length = 0;
    //响应耗时
    float response_time = 0;
    //响应内容大小（不包含HTTP头）
    int response_body_length = 0;
    //上次活跃页面
    String http_referer = null;
    //AGENT
    String user_agent = null;
    //本机ip
    String server_addr = null;

    //上游地址
    String upstream_addr = null;
    //server域名
    String host = null;

    String cache = null;


    @Override
    protected void setup(Context context) throws IOException,
            InterruptedException {
        // Created once per task and closed in cleanup.
        mos = new MultipleOutputs<Text, NullWritable>(context);
        exceptionOutputPath = context.getConfiguration().get("exceptionOutputPath");
        exceptionOutputPath = exceptionOutputPath + "/access";
        urlexceptionOutputPath = exceptionOutputPath + "/requesturl";

        super.setup(context);
    }

    /**
     * Digits only: "200" gives 200, while "-" or "1.5" give 0.
     */
    private int strToInt(String s) {
        if (null == s || !StringUtils.isNumeric(s)) {
            return 0;
        }
        return Integer.parseInt(s);
    }

    /**
     * "0.012" gives 0.012f; null or unparsable text such as "-" gives 0.
     */
    private float strToFloat(String s) {
        if (null == s) {
            return 0;
        }
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Returns "" on any failure, including a missing last_status, and map treats "" as a rejected
     * line.
     */
    private String parseJsonStr(String json) {

        AccessParam accessParam = null;
        try {
            //提取字符;{\x22lng\x22:\x22117.150100\x22}
            String parsestr = URLDecoder.decode(json.replaceAll("json=", "").replaceAll("\\\\x", "%")).
                    replaceAll("\"\\{", "{").replaceAll("\\}\"", "}").replaceAll("\\\\\"", "\"");
            accessParam = JSON.parseObject(parsestr, AccessParam.class);
            // The order id is stored base64-encoded twice, so it is decoded twice.
            accessParam.getLast_status().setOid(Base64.base64Decode(Base64.base64Decode(accessParam.getLast_status().getOid())));
        } catch (Exception e) {
            return "";
        }

        return accessParam.toString();
    }

    /**
     * Rewrites only exact keys; other pairs are copied as they are. For example, oid=X&a=1 becomes
     * orderid=<X decoded twice>&a=1. A key oid or did without exactly one value, such as "oid=",
     * yields "" so that the line is rejected.
     */
    private String parseStrBase64(String param, String request_api) {

        String[] strs = param.split("&");
        StringBuffer stringBuffer = new StringBuffer();
        String[] kv = null;

        for (String str : strs) {
            kv = str.split("=");

            if ("oid".equals(kv[0]) || "orderid".equalsIgnoreCase(kv[0])) {
                if (kv.length != 2) {
                    return "";
                }
                stringBuffer.append("orderid=").append(Base64.base64Decode(Base64.base64Decode(kv[1])));
            } else if ("did".equals(kv[0]) || "driverid".equalsIgnoreCase(kv[0])) {
                if (kv.length != 2) {
                    return "";
                }
                stringBuffer.append("driverid=").append(kv[1]);
            } else if ("token".equalsIgnoreCase(kv[0]) || "sessionid".equalsIgnoreCase(kv[0])) {
                // On striveorder APIs a token or session id is replaced by the driver id embedded
                // in it.
                if (StringUtils.containsIgnoreCase(request_api, "striveorder")) {
                    stringBuffer.append("driverid=").append(getDriverId(kv.length > 1 ? kv[1] : ""));
                } else {
                    stringBuffer.append(str);
                }
            } else {
                stringBuffer.append(str);
            }

            stringBuffer.append("&");
        }

        // Drops the trailing "&"; split always returns at least one element, so the buffer is
        // never empty here.
        return stringBuffer.substring(0, stringBuffer.length() - 1);
    }

    @Override
    protected void map(Object key, Text inputValue, Context context)
            throws IOException, InterruptedException {
        String inputline = inputValue.toString();
        Matcher m = pattern_access.matcher(inputline);
        // matches() requires the whole line to fit the pattern, not just a prefix.
        if (m.matches()) {
            //正常输出,解析出相关字段

            initData();

            //提取的正常数据
            fromip = m.group(1);
            request_time = m.group(2);
            request_time = DateUtil.getAccessDateStr(request_time);
            //提取请求url
            request_url = m.group(3);
            request_code = strToInt(m.group(4));
            http_body_length = strToInt(m.group(5));
            response_time = strToFloat(m.group(6));
            response_body_length = strToInt(m.group(7));
            http_referer = m.group(8);
            user_agent = m.group(9);
            server_addr = m.group(10);

            upstream_addr = parseStr(m.group(11));
            // Blank hosts become "", while upstream and cache map "-" to "" through parseStr.
            host = StringUtils.trimToEmpty(m.group(12));
            cache = parseStr(m.group(13));

            Matcher urlm = pattern_accessurl.matcher(request_url);

            if (urlm.matches()) {

                requet_method = urlm.group(1);
                request_api = urlm.group(2);
                request_parameter = urlm.group(3);
                http_version = urlm.group(4);

                // Any occurrence of "json" sends the line down the JSON route, even when oid is
                // also present.
                if (request_parameter.contains("json")) {
                    //json处理
                    request_parameter = parseJsonStr(request_parameter);

                    if (StringUtils.isEmpty(request_parameter)) {
                        counter = context.getCounter("map", "exceptjsonstrcount");
                        counter.increment(1);
                        mos.write("access", inputValue, NullWritable.get(), exceptionOutputPath);
                        return;
                    }


                } else if (StringUtils.containsIgnoreCase(request_parameter, "oid") ||
                        StringUtils.containsIgnoreCase(request_parameter, "orderid")) {

                    // 字符需要base64处理
                    request_parameter = parseStrBase64(request_parameter, request_api);

                    if (StringUtils.isEmpty(request_parameter)) {
                        counter = context.getCounter("map", "exceptbase64strcount");
                        counter.increment(1);

                        mos.write("access", inputValue, NullWritable.get(), exceptionOutputPath);
                        return;
                    }
                }


                // The field order here defines the 17-column output layout that downstream readers
                // depend on.
                sb.append(fromip).append("||");
                sb.append(request_time).append("||");
                sb.append(requet_method).append("||");
                sb.append(request_api).append("||");
                sb.append(request_parameter).append("||");
                sb.append(http_version).append("||");
                sb.append(request_url).append("||");
                sb.append(request_code).append("||");
                sb.append(http_body_length).append("||");

                sb.append(response_time).append("||");
                sb.append(response_body_length).append("||");
                sb.append(http_referer).append("||");
                sb.append(user_agent).append("||");
                sb.append(server_addr).append("||");
                sb.append(upstream_addr).append("||");
                sb.append(host).append("||");
                sb.append(cache);

                outputKey.set(sb.toString());
                context.write(outputKey, NullWritable.get());
                counter = context.getCounter("map", "succoutcount");
                counter.increment(1);

            } else {
                //异常输出
                counter = context.getCounter("map", "requesturlillegalcount");
                counter.increment(1);

                mos.write("access", inputValue, NullWritable.get(), urlexceptionOutputPath);
            }


        } else {
            // Lines failing the main pattern skip initData, since no fields are read from them.
            mos.write("access", inputValue, NullWritable.get(), exceptionOutputPath);
            counter = context.getCounter("map", "exceptioncount");
            counter.increment(1);
        }

    }

    private void initData() {
        // Clearing sb is essential because each record appends to it; the field resets keep values
        // from the previous record from leaking.
        sb.setLength(0);
        fromip = "";
        request_time = "";
        requet_method = "";
        request_api = "";
        request_parameter = "";
        http_version = "";
        request_url = "";
        request_code = 0;
        http_body_length = 0;
        response_time = 0;
        response_body_length = 0;
        http_referer = "";
        user_agent = "";
        server_addr = "";
        upstream_addr = "";
        host = "";
        cache = "";
    }

    private String parseStr(String inputstr) {
        if (FINALSTR.equals(inputstr)) {
            return "";
        }

        return inputstr;
    }

    /**
     * Only 19-character tokens whose last 9 characters are digits yield an id. The first 10
     * characters are dropped and the last 9 are parsed as a number, so a tail of 012345678 gives
     * 12345678. Any other token gives "".
     */
    private String getDriverId(String str) {

        // StringUtils.length treats null as 0, so a missing token also gives "".
        if (StringUtils.length(str) == 19 && StringUtils.isNumeric(StringUtils.substring(str, 10))) {
            //去除前10位,则截取后9位 注意0111111 则需要转换成111111
            str = StringUtils.substring(str, 10);

            // Nine digits are at most 999,999,999, which is below Integer.MAX_VALUE, so this
            // cannot overflow.
            return String.valueOf(Integer.parseInt(str));
        }

        return "";
    }

}
