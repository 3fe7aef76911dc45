/*
 * Aggregates per-key driver-day records into one metrics row per key, as a Hadoop reducer. reduce
 * first resets every accumulator field through initData. It then walks the values, splitting each
 * 13-field "||" record and adding its flags, counts and durations into instance fields. Finally it
 * derives averages and rates, where ratio rounds every rate to three decimals, and writes the key
 * plus 42 metrics as one "||"-joined Text under a NullWritable key. All accumulators are fields
 * reused across reduce calls on the same instance, so the reset must happen before each key's
 * loop.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 按key汇总司机日数据
 * Input: 以 || 分隔的13个字段
 * Output: K是空;V:以 || 分隔的司机日指标
 */
public class DriverDayReducer extends Reducer<Text, Text, NullWritable, Text> {
    private Logger log = LoggerFactory.getLogger(DriverDayReducer.class);
    /**
     * Reused for every key; set from sb just before each write.
     */
    private Text outputReduceValue = new Text();
    
    // 司机数量
    private int regDriverCnt; // 注册司机数量
    private int approvedDriverCnt; // 审核通过司机数量
    private int activedDriverCnt; // 激活司机数量

    /**
     * Adds the online flag's value rather than 1, so a record whose field 3 is 2 counts as two
     * online drivers.
     */
    private int onlineDriverCnt; // 上线司机数量
    private int onlineMoreThan6HourDriverCnt; // 上班超过6小时司机数量
    private int striveOrderDriverCnt; // 抢单司机数
    private int striveOrderSuccDriverCnt; // 抢单成功司机数
    private int onlineMoreThan6hourAndStriveOrderDriverCnt; // 在线超过规定时间并且有抢单的司机数
    private int onlineMoreThan6hourAndOrderSuccDriverCnt; // 在线超过规定时间并且有抢单成功的司机数
    private int orderBroadcastCnt; // 订单播单量
    private int orderStriveCnt; // 订单抢单次数
    private int orderAnswerCnt; // 订单抢单成功数
    private int orderSuccCnt; // 订单完成次数
    private int noOrderStriveDriverCnt; // 无抢单司机数
    private int noOrderSuccDriverCnt; // 没有成功抢单的司机数
    /**
     * These averages use integer division and are truncated, not rounded.
     */
    private int onlineDriverAvgOnlineMins; // 在线司机平均在线时长(分钟)
    private int striveDriverAvgOnlineMins; // 抢单司机平均在线时长(分钟)
    private int orderSuccDriverAvgOnlineMins; // 完成订单司机平均在线时长(分钟)
    private int driverOnlineMins; // 总在线时长(分钟)

    /**
     * Float metrics come from ratio and carry at most three decimal places.
     */
    private float onlineDriverRate; // 司机出车率
    private float onlineMoreThan6HourDriverRate; // 超过6小时司机比例
    private float onlineDriverToStriveDriverRate; //在线司机中发起抢单的司机比例
    private float orderStriveDriverToOrderSuccDriverRate; //发起抢单司机中成功抢单司机比例
    private float onlineMoreThan6hourAndStriveOrderDriverRate; //在线超过规定时间并且有抢单的司机占比
    private float onlineMoreThan6hourAndOrderSuccDriverRate; //在线超过规定时间并且有抢单成功的司机占比
    private float striveCostDay; //日均抢单耗时
    private float answerCostDay; //日均应答耗时
    private float aboardCostDay; //日均接驾耗时
    private float onlineDriverAvgOrderBroadcastCnt; //在线司机人均收单量
    private float onlineDriverAvgOrderStriveCnt; //在线司机人均抢单数
    private float onlineDriverOrderSuccRate; //在线司机抢单成功率
    private float onlineDriverAvgOrderSuccCnt; //在线司机人均成功抢单数
    private float strivedDriverAvgOrderbroadcastCnt; //抢单司机人均接收订单数
    private float strivedDriverAvgOrderStriveCnt; //抢单司机人均抢单数
    private float striveDriverAvgOrderSuccCnt; //抢单司机人均成功抢单数
    private float orderSuccDriverAvgOrderBroadcastCnt; //抢单成功司机人均接收订单数
    private float orderSuccDriverAvgOrderStriveCnt; //抢单成功司机人均抢单数
    private float orderSuccDriverAvgOrderSuccCnt; //抢单成功司机人均成功抢单数
    private float orderStriveRate; //订单抢单率
    private float orderSuccRate; //订单抢单成功率
    private float orderEfficiency; //下单效率
    private float orderStriveFrequency; //抢单频次

    private String lineStr;
    private String[] lineArr;
    /**
     * Per-key accumulators that feed the derived metrics; they persist between reduce calls and
     * are zeroed only in initData.
     */
    private int tempStriveOnlineTime = 0; // 抢单司机在线时长
    private int tempStriveSuccOnlineTime = 0; // 抢单成功司机在线时长
    private int tempStriveDriverOrderBroadcastCnt = 0; // 抢单司机接收的订单数
    private int tempStriveDriverSuccOrderBroadcastCnt = 0; // 抢单成功司机接收的订单数
    private int tempStriveSuccDriverOrderStriveCnt; // 抢单成功司机的抢单数
    private int tempAboardTimeLength  = 0; //接驾时长
    private int tempAboardCnt = 0;
    int totalstriveNum =0;
    int totalstrivesuccNum=0;

    /**
     * Shared row builder; reduce clears it with setLength(0) so a previous key's row is not
     * carried into the next.
     */
    private StringBuffer sb = new StringBuffer();

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
        Iterator<Text> records = values.iterator();

        int orderBroadcastCntTmp = 0;
        int orderStriveCntTmp  = 0;
        int orderAnswerCntTmp  = 0;
        int driverOnlineMinsTmp = 0;
        int orderSuccCntTmp = 0;
        String striveCostStr = "";
        String answerCostStr= "";
        String aboardCostStr ="";
        sb.setLength(0);
        int striveCostSum = 0;
        int answerCostSum  = 0;
        int aboardCostSum =  0;

        // Must run before the loop, since the counters are fields that would otherwise keep the
        // previous key's totals.
        initData();//每个key开始前重置统计字段

        // These count only records whose cost field is not "_", so the cost averages ignore
        // missing values.
        int striveCostCnt = 0;
        int answerCostCnt =0;
        int aboardCostCnt = 0;


        while (records.hasNext()) {

            lineStr = records.next().toString();
            // With limit 13, any further "||" stays inside field 12 and makes its parseInt throw.
            // A record with fewer than 13 pieces throws ArrayIndexOutOfBoundsException.
            lineArr = lineStr.split("\\|\\|", 13);
            // 前三个字段只做格式校验
            Integer.parseInt(lineArr[0]);
            Integer.parseInt(lineArr[1]);
            Integer.parseInt(lineArr[2]);
            int driverOnlineFlag = Integer.parseInt(lineArr[3]); //上线标识

            int moOnlineOver6HoursFlag = Integer.parseInt(lineArr[4]);
            int followedOrders = Integer.parseInt(lineArr[5]);
            int strivedOrders  = Integer.parseInt(lineArr[6]);   //记录抢单数
            int answeredOders = Integer.parseInt(lineArr[7]);    //记录成功应答订单的数量
            int boardCnt = Integer.parseInt(lineArr[8]);
            striveCostStr = lineArr[9];
            answerCostStr = lineArr[10];
            aboardCostStr = lineArr[11];
            int onlineDuration  = Integer.parseInt(lineArr[12]);



            // Flags of zero or below add nothing.
            if(driverOnlineFlag>0 ) {
                onlineDriverCnt = onlineDriverCnt + driverOnlineFlag;

            }


            // For example, a record with strived=3, followed=10 and duration=120 adds 1 driver, 3
            // strives, 120 minutes and 10 broadcast orders to the strive totals. A count of zero
            // or below lands in the no-strive branch, so the two driver counts always sum to the
            // record count.
            if( strivedOrders>0 ) {
                 totalstriveNum += strivedOrders;
                 striveOrderDriverCnt ++;
                 tempStriveOnlineTime += onlineDuration;
                 tempStriveDriverOrderBroadcastCnt += followedOrders;

            }else {
                noOrderStriveDriverCnt++;
            }
            //判断有多少人成功抢单
            if(answeredOders>0){
                striveOrderSuccDriverCnt++;
                totalstrivesuccNum += answeredOders;
                tempStriveSuccOnlineTime += onlineDuration;
                tempStriveDriverSuccOrderBroadcastCnt += followedOrders;
                tempStriveSuccDriverOrderStriveCnt += strivedOrders;
            }else{
                noOrderSuccDriverCnt++;
            }
            //在线超过6小时的司机
            if(moOnlineOver6HoursFlag>0 ) {
                onlineMoreThan6HourDriverCnt++;
                if( strivedOrders>0 ){
                    onlineMoreThan6hourAndStriveOrderDriverCnt++;
                }
                if( answeredOders>0 ){
                    onlineMoreThan6hourAndOrderSuccDriverCnt++;
                }
            }


            orderBroadcastCnt += followedOrders;
            orderStriveCnt += strivedOrders;
            orderAnswerCnt += answeredOders;
            orderSuccCnt += boardCnt;
            // Sums durations of all records, including those whose online flag is not positive.
            driverOnlineMins += onlineDuration;
            // Averages online time only over records with at least one board, giving
            // orderSuccDriverAvgOnlineMins.
            if (boardCnt > 0) {
                tempAboardTimeLength += onlineDuration;
                tempAboardCnt++;
            }

            // "_" marks an absent cost. Any other non-numeric text throws NumberFormatException.
            if(!"_".equals(striveCostStr)){
                striveCostSum += Integer.parseInt(striveCostStr);
                striveCostCnt++;
            }
            if(!"_".equals(answerCostStr)){
                answerCostSum += Integer.parseInt(answerCostStr);
                answerCostCnt++;
            }
            if(!"_".equals(aboardCostStr)){
                aboardCostSum += Integer.parseInt(aboardCostStr);
                aboardCostCnt++;
            }
        }

        // The registration, approval and activation counts are emitted as 0 in every row.
        regDriverCnt = 0;
        approvedDriverCnt = 0;
        activedDriverCnt = 0;



        // 日均，人均类指标计算

        //日均在线人均在线时长
        onlineDriverAvgOnlineMins = onlineDriverCnt == 0 ? 0 : driverOnlineMins / onlineDriverCnt;
        //日均抢单司机均在线时长
        striveDriverAvgOnlineMins = striveOrderDriverCnt == 0 ? 0 : tempStriveOnlineTime / striveOrderDriverCnt;
        //完成订单司机平均在线时长
        orderSuccDriverAvgOnlineMins = orderSuccCnt == 0 ? 0 : tempAboardTimeLength / tempAboardCnt;

        // 人均指标计算
        //司机出车率
        onlineDriverRate = 0;
        //超过6小时司机比例
        onlineMoreThan6HourDriverRate = onlineDriverCnt == 0 ? 0: ratio(onlineMoreThan6HourDriverCnt,onlineDriverCnt);
        //在线司机中发起抢单的司机比例
        onlineDriverToStriveDriverRate = onlineDriverCnt == 0 ? 0: ratio(striveOrderDriverCnt,onlineDriverCnt);
        //发起抢单司机中成功抢单司机比例
        orderStriveDriverToOrderSuccDriverRate = striveOrderDriverCnt == 0?0 :ratio(striveOrderSuccDriverCnt,striveOrderDriverCnt);
        //在线超过规定时间并且有抢单的司机占比
        onlineMoreThan6hourAndStriveOrderDriverRate = onlineDriverCnt==0?0:ratio(onlineMoreThan6hourAndStriveOrderDriverCnt,onlineMoreThan6HourDriverCnt);
        //在线超过规定时间并且有抢单成功的司机占比
        onlineMoreThan6hourAndOrderSuccDriverRate = onlineDriverCnt==0?0:ratio(onlineMoreThan6hourAndOrderSuccDriverCnt,onlineMoreThan6HourDriverCnt);
        //日均抢单耗时
        striveCostDay=ratio(striveCostSum,striveCostCnt);
        //日均应答耗时
        answerCostDay=ratio(answerCostSum,answerCostCnt);
        //日均接驾耗时
        aboardCostDay=ratio(aboardCostSum,aboardCostCnt);
        //在线司机人均收单量
        onlineDriverAvgOrderBroadcastCnt = onlineDriverCnt == 0 ? 0:ratio(orderBroadcastCnt,onlineDriverCnt);
        //在线司机人均抢单数
        onlineDriverAvgOrderStriveCnt = onlineDriverCnt == 0 ? 0:ratio(orderStriveCnt,onlineDriverCnt);
        //在线司机抢单成功率
        onlineDriverOrderSuccRate = onlineDriverCnt==0?0:ratio(striveOrderSuccDriverCnt,onlineDriverCnt);
        //在线司机人均成功抢单数
        onlineDriverAvgOrderSuccCnt =onlineDriverCnt==0?0:ratio(orderSuccCnt,onlineDriverCnt);
        //抢单司机人均接收订单数
        strivedDriverAvgOrderbroadcastCnt = striveOrderDriverCnt == 0?0:ratio(tempStriveDriverOrderBroadcastCnt,striveOrderDriverCnt);
        //抢单司机人均抢单数
        strivedDriverAvgOrderStriveCnt = striveOrderDriverCnt == 0 ?0:ratio(orderStriveCnt,striveOrderDriverCnt);
        //抢单司机人均成功抢单数
        striveDriverAvgOrderSuccCnt = striveOrderDriverCnt == 0 ?0:ratio(orderSuccCnt,striveOrderDriverCnt);
        //抢单成功司机人均接收订单数
        orderSuccDriverAvgOrderBroadcastCnt = striveOrderSuccDriverCnt == 0?0:ratio(tempStriveDriverSuccOrderBroadcastCnt,striveOrderSuccDriverCnt);
        //抢单成功司机人均抢单数
        orderSuccDriverAvgOrderStriveCnt = striveOrderSuccDriverCnt == 0 ?0:ratio(tempStriveSuccDriverOrderStriveCnt,striveOrderSuccDriverCnt);
        //抢单成功司机人均成功抢单数
        orderSuccDriverAvgOrderSuccCnt = striveOrderSuccDriverCnt == 0 ?0:ratio(orderSuccCnt,striveOrderSuccDriverCnt);

         // Example: 40 strives on 100 broadcast orders gives 0.4.
         orderStriveRate = orderBroadcastCnt == 0? 0: ratio(orderStriveCnt,orderBroadcastCnt);
         orderSuccRate = orderStriveCnt == 0? 0: ratio(orderAnswerCnt,orderStriveCnt);
         // Answered orders per online minute, for example 30 over 600 minutes gives 0.05.
         orderEfficiency = driverOnlineMins == 0? 0: ratio(orderAnswerCnt,driverOnlineMins);
         orderStriveFrequency = driverOnlineMins == 0? 0: ratio(orderStriveCnt,driverOnlineMins);

        // Column order is the key followed by the 42 metrics in exactly this sequence. Floats
        // print in Float.toString form, such as "0.667" or "0.0".
        sb.append(key.toString()).append("||");
        // 指标输出
        sb.append(regDriverCnt).append("||");
        sb.append(approvedDriverCnt).append("||");
        sb.append(activedDriverCnt).append("||");

        sb.append(onlineDriverCnt).append("||");
        sb.append(onlineDriverRate).append("||");
        sb.append(onlineMoreThan6HourDriverCnt).append("||");
        sb.append(onlineMoreThan6HourDriverRate).append("||");
        sb.append(striveOrderDriverCnt).append("||");
        sb.append(striveOrderSuccDriverCnt).append("||");
        sb.append(onlineDriverToStriveDriverRate).append("||");
        sb.append(orderStriveDriverToOrderSuccDriverRate).append("||");

        sb.append(onlineMoreThan6hourAndStriveOrderDriverCnt).append("||");
        sb.append(onlineMoreThan6hourAndStriveOrderDriverRate).append("||");
        sb.append(onlineMoreThan6hourAndOrderSuccDriverCnt).append("||");
        sb.append(onlineMoreThan6hourAndOrderSuccDriverRate).append("||");
        sb.append(striveCostDay).append("||");
        sb.append(answerCostDay).append("||");
        sb.append(aboardCostDay).append("||");
        sb.append(orderBroadcastCnt).append("||");
        sb.append(orderStriveCnt).append("||");
        sb.append(orderAnswerCnt).append("||");
        sb.append(orderSuccCnt).append("||");
        sb.append(noOrderStriveDriverCnt).append("||");

        sb.append(noOrderSuccDriverCnt).append("||");
        sb.append(onlineDriverAvgOrderBroadcastCnt).append("||");
        sb.append(onlineDriverAvgOrderStriveCnt).append("||");
        sb.append(onlineDriverOrderSuccRate).append("||");
        sb.append(onlineDriverAvgOrderSuccCnt).append("||");
        sb.append(onlineDriverAvgOnlineMins).append("||");
        sb.append(strivedDriverAvgOrderbroadcastCnt).append("||");

        sb.append(strivedDriverAvgOrderStriveCnt).append("||");
        sb.append(striveDriverAvgOrderSuccCnt).append("||");
        sb.append(striveDriverAvgOnlineMins).append("||");
        sb.append(orderSuccDriverAvgOrderBroadcastCnt).append("||");
        sb.append(orderSuccDriverAvgOrderStriveCnt).append("||");
        sb.append(orderSuccDriverAvgOrderSuccCnt).append("||");
        sb.append(orderSuccDriverAvgOnlineMins).append("||");
        sb.append(driverOnlineMins).append("||");
        sb.append(orderStriveRate).append("||");
        sb.append(orderSuccRate).append("||");
        sb.append(orderEfficiency).append("||");
        sb.append(orderStriveFrequency);

        outputReduceValue.set(sb.toString());

        // The empty key leaves the output line as just the metrics row.
        context.write(NullWritable.get(), outputReduceValue);
    }

    /**
     * Divides as floats, scales by 1000, rounds and scales back: ratio(2,3) is 0.6667, which
     * becomes 666.67, then 667, then 0.667. A zero denominator never throws. 0/0 yields NaN, which
     * rounds to 0, and a positive numerator over 0 rounds to Integer.MAX_VALUE before the final
     * division.
     */
    private float ratio(int numerator, int denominator){
        return Math.round(numerator * 1.0f / denominator * 1000) / 1000f;
    }


    /**
     * Zeroes every accumulator and derived metric so one key's values cannot leak into the next
     * key's row.
     */
    private void initData(){
        totalstriveNum = 0;
        totalstrivesuccNum = 0;
        tempAboardTimeLength = 0;
        tempAboardCnt = 0;

        tempStriveOnlineTime = 0;
        tempStriveSuccOnlineTime = 0;
        tempStriveDriverOrderBroadcastCnt = 0;
        tempStriveDriverSuccOrderBroadcastCnt = 0;
        tempStriveSuccDriverOrderStriveCnt = 0;

        regDriverCnt = 0;
        approvedDriverCnt = 0;
        activedDriverCnt = 0;

        onlineDriverCnt = 0;
        onlineMoreThan6HourDriverCnt = 0;
        striveOrderDriverCnt = 0;
        striveOrderSuccDriverCnt = 0;
        onlineMoreThan6hourAndStriveOrderDriverCnt=0;
        onlineMoreThan6hourAndOrderSuccDriverCnt=0;
        orderBroadcastCnt = 0;
        orderStriveCnt = 0;
        orderAnswerCnt = 0;
        orderSuccCnt = 0;
        noOrderStriveDriverCnt = 0;
        noOrderSuccDriverCnt = 0;
        onlineDriverAvgOnlineMins = 0;
        striveDriverAvgOnlineMins = 0;
        orderSuccDriverAvgOnlineMins = 0;
        driverOnlineMins = 0;
        onlineDriverRate = 0;
        onlineMoreThan6HourDriverRate = 0;
        onlineDriverToStriveDriverRate = 0;
        orderStriveDriverToOrderSuccDriverRate = 0;
        onlineMoreThan6hourAndStriveOrderDriverRate = 0;
        onlineMoreThan6hourAndOrderSuccDriverRate=0;
        striveCostDay = 0;
        answerCostDay = 0;
        aboardCostDay = 0;
        onlineDriverAvgOrderBroadcastCnt = 0;
        onlineDriverAvgOrderStriveCnt = 0;
        onlineDriverOrderSuccRate = 0;
        onlineDriverAvgOrderSuccCnt = 0;
        strivedDriverAvgOrderbroadcastCnt = 0;
        strivedDriverAvgOrderStriveCnt = 0;
        striveDriverAvgOrderSuccCnt = 0;
        orderSuccDriverAvgOrderBroadcastCnt = 0;
        orderSuccDriverAvgOrderStriveCnt = 0;
        orderSuccDriverAvgOrderSuccCnt = 0;
        orderStriveRate = 0;
        orderSuccRate = 0;
        orderEfficiency = 0;
        orderStriveFrequency = 0;
    }

   
}
