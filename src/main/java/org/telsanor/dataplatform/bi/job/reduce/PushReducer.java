/*
 * Declares PushReducer, an empty class that has no members and extends nothing.
 */
package org.telsanor.dataplatform.bi.job.reduce;

public class PushReducer {
}
