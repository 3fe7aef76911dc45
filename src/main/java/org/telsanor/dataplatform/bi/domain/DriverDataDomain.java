/*
 * Plain mutable holder for four count values, all kept as String rather than numbers, so nothing
 * here parses or checks them and a field never set reads back as null.
 */
package org.telsanor.dataplatform.bi.domain;

/**
 * 日、周、月 司机注册数、审核数、激活数 业务数据
 *
 */
public class DriverDataDomain {

    private String regCnt;

    private String checkCnt;

    private String activeCnt;

    /**
     * Stored apart from activeCnt with no link between the two; each setter writes only its own
     * field.
     */
    private String driverActivedNum;

    public String getRegCnt() {
        return regCnt;
    }

    public void setRegCnt(String regCnt) {
        this.regCnt = regCnt;
    }

    public String getCheckCnt() {
        return checkCnt;
    }

    public void setCheckCnt(String checkCnt) {
        this.checkCnt = checkCnt;
    }

    public String getActiveCnt() {
        return activeCnt;
    }

    public void setActiveCnt(String activeCnt) {
        this.activeCnt = activeCnt;
    }

    public String getDriverActivedNum() {
        return driverActivedNum;
    }

    public void setDriverActivedNum(String driverActivedNum) {
        this.driverActivedNum = driverActivedNum;
    }
}
