/*
 * Stand-in for the Senter ID-card model handed to the app's Handler (not served by any registry):
 * the fields that the reader SDK fills from a card's JSON.
 */
package cn.com.senter.model;

public class IdentityCardZ {
    public String type;
    public String name;
    public String enname;
    public String gender;
    public String genderCode;
    public String ethnicity;
    public String ehtnicCode;
    public String birth;
    public String address;
    public String cardNo;
    public String authority;
    public String period;
    public String startDate;
    public String endDate;
    public String passnumber;
    public String numberofissue;
    public String version;
    public String dn;
    public byte[] avatar;
    public String pictureBase64;
    public byte[] picwlt;
    public String Uuid;
    public String TimeTag;
    public String SignStr;
    public String SignStrField;
    public String procId;
    public String photoSign;
    public String photoSignField;
}
