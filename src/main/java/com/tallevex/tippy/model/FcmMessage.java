/*
 * Stores one incoming message record through SugarRecord. Its sn, timestamp and type are all kept
 * as plain strings, set together by the constructor or one at a time by the setters.
 */
package com.tallevex.tippy.model;

import com.orm.SugarRecord;

public class FcmMessage extends SugarRecord {

    private String sn, timestamp,type;

    public FcmMessage(String sn, String timestamp, String type) {
        this.sn = sn;
        this.timestamp = timestamp;
        this.type = type;
    }

    public String getSn() {
        return sn;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }
}
