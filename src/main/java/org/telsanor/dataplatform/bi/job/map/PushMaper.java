/*
 * Sorts push-server log lines by message type into separate output directories. setup builds five
 * base paths from the job's "partionStr" setting and opens a MultipleOutputs. map tries five
 * whole-line patterns in order, parses the captured JSON into a domain object, stamps it with the
 * timestamp, the user and an api name without underscores, and writes its toString form under that
 * type's path. Lines that match no pattern, or whose JSON fails to parse, are written unchanged
 * under the exception path. cleanup closes the outputs, so setup and cleanup bracket every map
 * call.
 */
package org.telsanor.dataplatform.bi.job.map;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.telsanor.dataplatform.bi.domain.DGetOrder;
import org.telsanor.dataplatform.bi.domain.MsgBroadcast;
import org.telsanor.dataplatform.bi.domain.OrderComing;
import org.telsanor.dataplatform.bi.domain.OrderStrived;
import org.telsanor.dataplatform.bi.domain.PushDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushMaper extends Mapper<Object, Text, Text, NullWritable> {
    private Logger log = LoggerFactory.getLogger(PushMaper.class);
    /**
     * Created in setup and closed in cleanup. Every record, normal or rejected, leaves through it
     * under the named output "push", which the job has to declare for write to accept it.
     */
    private MultipleOutputs<Text, NullWritable> mos = null;
    /**
     * Base directories filled by setup in a fixed order that map reads by index: 0 ordercoming, 1
     * orderstrived, 2 msgbroadcast, 3 dgetorder, 4 exceptions.
     */
    private List<String> pathStrlist = new ArrayList<String>();

    //正则
    private final static String PATTERNSTR_ORDERCOMING = "\\[([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2})\\]\\[INFO \\]\\[com.xiaojukeji.pushServer.bussiness.PushService\\]pushed message, user: (.*), msg: (\\{.*\"api\":\"order_coming\".*\\})";
    private final static String PATTERNSTR_ORDERSTRIVED = "\\[([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2})\\]\\[INFO \\]\\[com.xiaojukeji.pushServer.bussiness.PushService\\]pushed message, user: (.*), msg: (\\{.*\"api\":\"order_strived\".*\\})";
    private final static String PATTERNSTR_MSGBROADCAST = "\\[([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2})\\]\\[INFO \\]\\[com.xiaojukeji.pushServer.bussiness.PushService\\]pushed message, user: (.*), msg: (\\{.*\"api\":\"msg_broadcast\".*\\})";
    private final static String PATTERNSTR_DGETORDER_1 = "\\[([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2})\\]\\[INFO \\]\\[com.xiaojukeji.pushServer.HandleDataInterface\\]user:(.*), up data: (\\{.*\"api\":\"d_getorder\".*\\})";
    private final static String PATTERNSTR_DGETORDER_2 = "\\[([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2})\\]\\[INFO \\]\\[com.xiaojukeji.pushServer.HandleDataInterface\\].*json=(\\{.*\"api\":\"d_getorder\".*\\})";

    /**
     * Each pattern must match the whole trimmed line. Group 1 is the bracketed "yyyy-MM-dd
     * HH:mm:ss" timestamp, group 2 is the user text, and group 3 is the JSON from its first "{" to
     * the last "}", which must contain the given "api" value. The second d_getorder form has no
     * user group, so its JSON is group 2. The patterns are compiled once and shared, and each line
     * gets its own Matcher.
     */
    private static Pattern pattern_ordercoming = Pattern.compile(PATTERNSTR_ORDERCOMING);
    private static Pattern pattern_orderstrived = Pattern.compile(PATTERNSTR_ORDERSTRIVED);
    private static Pattern pattern_msgbroadcast = Pattern.compile(PATTERNSTR_MSGBROADCAST);
    private static Pattern pattern_dgetorder_1 = Pattern.compile(PATTERNSTR_DGETORDER_1);
    private static Pattern pattern_dgetorder_2 = Pattern.compile(PATTERNSTR_DGETORDER_2);

    /**
     * Reused for every output record; each branch sets it right before writing.
     */
    private Text outputKey = new Text();

    String crttime = "";
    String user = "";
    String jsonstr = "";

    @Override
    protected void cleanup(Mapper<Object, Text, Text, NullWritable>.Context context)
            throws IOException, InterruptedException {
        // Closes every record writer that write opened during this task.
        mos.close();
        super.cleanup(context);
    }

    @Override
    protected void setup(Mapper<Object, Text, Text, NullWritable>.Context context)
            throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();
        // If "partionStr" is unset, conf.get returns null and string concatenation adds the
        // literal segment "null" to each path.
        String appendDir = conf.get("partionStr");
        pathStrlist.add("/user/etluser/data/bi/ods/push/ordercoming/"+appendDir);
        pathStrlist.add("/user/etluser/data/bi/ods/push/orderstrived/"+appendDir);
        pathStrlist.add("/user/etluser/data/bi/ods/push/msgbroadcast/"+appendDir);
        pathStrlist.add("/user/etluser/data/bi/ods/push/dgetorder/"+appendDir);
        pathStrlist.add("/user/etluser/data/bi/exception/ods/push/"+appendDir);

        // Must exist before the first map call, which writes through it.
        mos = new MultipleOutputs<Text, NullWritable>(context);
        super.setup(context);
    }

    @Override
    protected void map(Object key, Text value, Mapper<Object, Text, Text, NullWritable>.Context context)
            throws IOException, InterruptedException {

        //消息内容
        String splitStr = StringUtils.trimToEmpty(value.toString());

        //匹配正则
        Matcher matcher_ordercoming = pattern_ordercoming.matcher(splitStr);
        Matcher matcher_orderstrived = pattern_orderstrived.matcher(splitStr);
        Matcher matcher_msgbroadcast = pattern_msgbroadcast.matcher(splitStr);
        Matcher matcher_dgetorder_1 = pattern_dgetorder_1.matcher(splitStr);
        Matcher matcher_dgetorder_2 = pattern_dgetorder_2.matcher(splitStr);

        // Checks run in this order and the first match wins, so a line that fits both d_getorder
        // forms is handled as the first form.
        if (matcher_ordercoming.matches()) {
            //时间
            String crttime = matcher_ordercoming.group(1);
            //用户
            String user = matcher_ordercoming.group(2);
            //消息
            String jsonstr = matcher_ordercoming.group(3);
            //封装对象
            OrderComing orderComing = null;
            try{
                orderComing = JSON.parseObject(jsonstr, OrderComing.class);
            }catch(Exception e){
                // A bad JSON line is written raw to the day's exception directory and produces no
                // normal output.
                mos.write("push", value, NullWritable.get(),pathStrlist.get(4) + "/jsonexception");
                return;
            }

            orderComing.setCrttime(crttime);
            orderComing.setUser(user);

            // The stored api drops the underscore from the logged value, e.g. "order_coming"
            // becomes "ordercoming".
            orderComing.setApi("ordercoming");

            outputKey.set(orderComing.toString());
            // With appendDir "a/b/c" this writes under ".../push/ordercoming/a/b/c/ordercoming";
            // see getFileName.
            mos.write("push", outputKey, NullWritable.get(), getFileName(pathStrlist.get(0)));
        } else if (matcher_orderstrived.matches()) {
            //时间
            String crttime = matcher_orderstrived.group(1);
            //用户
            String user = matcher_orderstrived.group(2);
            //消息
            String jsonstr = matcher_orderstrived.group(3);
            //封装对象
            OrderStrived orderStrived = null;
            try{
                orderStrived = JSON.parseObject(jsonstr, OrderStrived.class);
            }catch(Exception e){
                mos.write("push", value, NullWritable.get(),pathStrlist.get(4) + "/jsonexception");
                return;
            }

            orderStrived.setCrttime(crttime);
            orderStrived.setUser(user);
            orderStrived.setApi("orderstrived");

            outputKey.set(orderStrived.toString());
            mos.write("push", outputKey, NullWritable.get(), getFileName(pathStrlist.get(1)));

        } else if (matcher_msgbroadcast.matches()) {
            //时间
            String crttime = matcher_msgbroadcast.group(1);
            //用户
            String user = matcher_msgbroadcast.group(2);
            //消息
            String jsonstr = matcher_msgbroadcast.group(3);
            //封装对象
            MsgBroadcast msgBroadcast = null;
            try{
                msgBroadcast = JSON.parseObject(jsonstr, MsgBroadcast.class);
            }catch(Exception e){
                mos.write("push", value, NullWritable.get(),pathStrlist.get(4) + "/jsonexception");
                return;
            }

            msgBroadcast.setCrttime(crttime);
            msgBroadcast.setUser(user);
            msgBroadcast.setApi("msgbroadcast");

            outputKey.set(msgBroadcast.toString());
            mos.write("push", outputKey, NullWritable.get(), getFileName(pathStrlist.get(2)));
        } else if (matcher_dgetorder_1.matches()) {
            //时间
            String crttime = matcher_dgetorder_1.group(1);
            //用户
            String user = matcher_dgetorder_1.group(2);
            //消息
            String jsonstr = matcher_dgetorder_1.group(3);
            //封装对象
            DGetOrder dGetOrder = null;
            try{
                dGetOrder = JSON.parseObject(jsonstr, DGetOrder.class);
            }catch(Exception e){
                mos.write("push", value, NullWritable.get(),pathStrlist.get(4) + "/jsonexception");
                return;
            }

            dGetOrder.setCrttime(crttime);
            dGetOrder.setUser(user);

            dGetOrder.setApi("dgetorder");

            outputKey.set(dGetOrder.toString());
            mos.write("push", outputKey, NullWritable.get(),getFileName(pathStrlist.get(3)));

        } else if (matcher_dgetorder_2.matches()) {
            //时间
            String crttime = matcher_dgetorder_2.group(1);
            //消息
            String jsonstr = matcher_dgetorder_2.group(2);
            //封装对象
            DGetOrder dGetOrder = null;
            try{
                dGetOrder = JSON.parseObject(jsonstr, DGetOrder.class);
            }catch(Exception e){
                mos.write("push", value, NullWritable.get(),pathStrlist.get(4) + "/jsonexception");
                return;
            }

            dGetOrder.setCrttime(crttime);
            // This form carries no user, so an empty string is stored instead.
            dGetOrder.setUser("");
            dGetOrder.setApi("dgetorder");

            outputKey.set(dGetOrder.toString());
            mos.write("push", outputKey, NullWritable.get(),getFileName(pathStrlist.get(3)));
        }else {
            // Unmatched lines are kept unchanged. Unlike JSON failures, they go through
            // getFileName, so with appendDir "a/b/c" they land under
            // ".../exception/ods/push/a/b/c/push".
            mos.write("push", value, NullWritable.get(), getFileName(pathStrlist.get(4)));
        }

    }

    /**
     * JSON解析方法
     */
    private PushDomain parseJson(String  jsonstr, Class<PushDomain> domainClass) throws IOException, InterruptedException {
        PushDomain domain = null;
        try{
            domain = JSON.parseObject(jsonstr, domainClass);
        }catch(Exception e){
            mos.write("push", outputKey, NullWritable.get(), "/user/etluser/data/bi/test/etlpushlog");
        }
        return domain;
    }

    /**
     * Appends the path's fourth-from-last "/" segment as the base file name. Splitting
     * "/user/etluser/data/bi/ods/push/ordercoming/a/b/c" gives 11 parts, a leading "" first, and
     * index 7 is "ordercoming", so the result ends in "/a/b/c/ordercoming". The chosen segment
     * depends on how many "/" appendDir contains: with a single segment "x" there are 9 parts, and
     * index 5 gives "ods".
     */
    public String getFileName(String path){
        String regex="/";
        String[] strArray=path.split(regex);
        String fileName=path+"/"+strArray[strArray.length-4];
        return fileName;
    }

}
