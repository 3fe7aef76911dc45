/*
 * Counts, for each area and passenger key, how many distinct needs the passenger raised and how
 * many of them succeeded. Orders are parsed from the values and sorted by creation time with
 * NeedDomain's ordering. They are then walked in order: an order created within ten minutes and
 * under 1000 meters of the tracked order joins its need; any other order opens a new need. The
 * instance fields are scratch state shared by all keys and reset at the start of each reduce call.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.telsanor.dataplatform.bi.domain.NeedDomain;

public class PassengerNeedcntReducer extends Reducer<Text, Text, Text, NullWritable> {
	private static final double PI = 3.14159265;
	private static final int EARTH_RADIUS = 6378137;// 地球半径
	private static final double RAD = PI / 180;// 角度转弧度

	String lineStr = null;
	String[] lineArr = null;
	String pid,area,createtime,lat,lng,status, tempStr; 

	private Text outputReduceKey = new Text();
	private StringBuffer sbkey = new StringBuffer();
	
	Iterator<Text> iter=null ;
	List<NeedDomain> list=new ArrayList<NeedDomain>();
	List<NeedDomain> resultlist=new ArrayList<NeedDomain>();
	NeedDomain nd,lastnd;
	int needcnt,needsucccnt;//需求次数,需求成功次数
	float last_lat,now_lat,last_lng,now_lng;
	double lat_diff,lng_diff,distence_d;//两点距离计算的结果
	int tempStatus;
	boolean needsucc;//当前需求是否已成功
	
	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context) 
			throws IOException, InterruptedException {
		// The list and key buffer persist across keys, so they must be cleared before each group.
		list.clear();
		sbkey.setLength(0);
		iter = values.iterator();
		while(iter.hasNext()){
			lineArr = iter.next().toString().split("\\|\\|",6);
			nd = new NeedDomain();
			if(lineArr != null) {
				// Creation time is kept in milliseconds, so parseNeed can subtract two times
				// directly.
				nd.setCreatetime(DateUtil.stringToDate(lineArr[0],DateStyle.YYYY_MM_DD_HH_MM_SS).getTime());
				nd.setLat(lineArr[1]);
				nd.setLng(lineArr[2]);
				nd.setStatus(lineArr[3]);
				nd.setDriverid(lineArr[4]);
				// The order id must be a decimal int, or Integer.parseInt throws and the task
				// fails.
				nd.setOrderid(Integer.parseInt(lineArr[5]));
				list.add(nd);
			}
		}
		Collections.sort(list);//根据createtime进行排序
		
		lastnd = null;
		needcnt = 0;
		needsucccnt = 0;
		for(int i=0; i<list.size(); i++){
			if( i == 0 ){
				needcnt++;
				lastnd = list.get(i);
				needsucc = orderstatus(lastnd.getStatus(), lastnd.getDriverid());
				if( needsucc ) 
					needsucccnt++;
			} else {
				if ( lastnd == null ) {
					needcnt++;
					lastnd = list.get(i);
					needsucc = orderstatus(lastnd.getStatus(), lastnd.getDriverid());
					if( needsucc ) 
						needsucccnt++;
				} else {
					if ( parseNeed(lastnd, list.get(i)) ){
						// The merged order becomes the tracked one, so the next order is compared
						// with it; a need adds one success at most, whichever of its orders succeeds.
						lastnd = list.get(i);
						if( !needsucc && orderstatus(lastnd.getStatus(), lastnd.getDriverid()) ) {
							needsucc = true;
							needsucccnt++;
						}
					} else {
						needcnt++;
						lastnd = list.get(i);
						needsucc = orderstatus(lastnd.getStatus(), lastnd.getDriverid());
						if( needsucc ) 
							needsucccnt++;
					}
				}
			}
		}

		// One line per key, in the form key||needcnt||needsucccnt.
		sbkey.append(key).append("||").append(needcnt).append("||").append(needsucccnt);
		outputReduceKey.set(sbkey.toString());
		
		context.write(outputReduceKey, NullWritable.get());
	}
	
	private boolean parseNeed(NeedDomain lastd, NeedDomain nowd){
		// Ten minutes is 600000 ms; the gap is taken as absolute, and only orders inside it are
		// measured for distance.
		if( Math.abs(nowd.getCreatetime()-lastd.getCreatetime()) < (10*60*1000) ){
			//10分钟内
			last_lat = Float.valueOf(lastd.getLat());
			last_lng = Float.valueOf(lastd.getLng());
			now_lat = Float.valueOf(nowd.getLat());
			now_lng = Float.valueOf(nowd.getLng());
			
			lat_diff = (last_lat - now_lat) * RAD;
			lng_diff = (last_lng - now_lng) * RAD;

			// Haversine central angle in radians, which is then scaled to meters; for example,
			// 0.01 degrees of latitude alone gives about 1.745e-4 rad, roughly 1113 m, too far to
			// merge.
			distence_d = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(lat_diff / 2), 2)
					+ Math.cos(last_lat * RAD)
					* Math.cos(now_lat * RAD)
					* Math.pow(Math.sin(lng_diff / 2), 2)));

			distence_d = distence_d * EARTH_RADIUS;
			// Math.round returns a long and the division by 10000L is integer division, so the
			// result is whole meters; 1234.56789 becomes 1234.
			distence_d = Math.round(distence_d * 10000) / 10000L;
			//1000米范围内
			if(distence_d < 1000){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An order succeeds when its status is 1, 2 or 3, or is 4 with a non-empty driver id; an empty
	 * status gives false, and a non-numeric one throws NumberFormatException.
	 */
	private boolean orderstatus(String status, String did) {
		if( StringUtils.isEmpty(status) ) {
			return false;
		}
		tempStatus = Integer.parseInt(status);
		if( (tempStatus >= 1 && tempStatus <= 3) || (tempStatus == 4 && StringUtils.isNotEmpty(did))) {
			return true;
		}
		return false;
	}
}
