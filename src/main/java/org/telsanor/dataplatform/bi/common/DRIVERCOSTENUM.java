/*
 * Three constants naming per-day driver cost measures, without fields or methods.
 */
package org.telsanor.dataplatform.bi.common;

public enum DRIVERCOSTENUM {
    striveCostDay, //抢单时间
    
    answerCostDay,
    
    aboardCostDay
}
