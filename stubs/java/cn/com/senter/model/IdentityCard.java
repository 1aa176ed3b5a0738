/*
 * Stand-in for the Senter ID-card model (not served by any registry): the fields that the reader
 * SDK writes while it parses a card and reads back when it builds the card's JSON.
 */
package cn.com.senter.model;

public class IdentityCard {
    public String name;
    public String enname;
    public String gender;
    public String ehtnic;
    public String birthday;
    public String address;
    public String number;
    public String signedBy;
    public String startDate;
    public String endDate;
    public String type;
    public String passnumber;
    public String numberofissue;
    public String version;
    public String DN;
    public String SAMID;
    public String UID;
    public byte[] originalBytes;
    public String originalString;
    public byte[] picwlt;
    public String checkcode;
    public String Uuid;
    public String TimeTag;
    public String SignStr;
    public String SignStrField;
    public String procId;
    public String photoSign;
    public String photoSignField;
    public int httpresult;
    public String factory_id;
    public String device_id;
    public String device_pid;
    public String device_vid;
}
