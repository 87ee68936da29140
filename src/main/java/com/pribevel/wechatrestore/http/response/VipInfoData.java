/*
 * Describes a user's VIP membership: whether it is active, its name, start and end time strings, a
 * type number, and six flags for the features it unlocks. The membership fields have setters that
 * return this, so several can be set in one expression. The six feature flags have only getters
 * here.
 */
package com.pribevel.wechatrestore.http.response;

public class VipInfoData {
    private boolean vip;
    private String vipname;
    private String starttime;
    private String endtime;
    private int viptypeno;
    /**
     * The feature flags default to false, so an instance filled only through the setters grants no
     * feature.
     */
    private boolean canViewChat;
    private boolean canExportChat;
    private boolean canRecoverImage;
    private boolean canRecoverVideo;
    private boolean canRecoverVoice;
    private boolean canRecoverFile;

    public boolean getVip() {
        return vip;
    }

    /**
     * Returns this for chaining. For example, new VipInfoData().setVip(true).setViptypeno(2) sets
     * two fields in one expression.
     */
    public VipInfoData setVip(boolean vip) {
        this.vip = vip;
        return this;
    }

    public String getVipname() {
        return vipname;
    }

    public VipInfoData setVipname(String vipname) {
        this.vipname = vipname;
        return this;
    }

    public String getStarttime() {
        return starttime;
    }

    public VipInfoData setStarttime(String starttime) {
        this.starttime = starttime;
        return this;
    }

    public String getEndtime() {
        return endtime;
    }

    public VipInfoData setEndtime(String endtime) {
        this.endtime = endtime;
        return this;
    }

    public int getViptypeno() {
        return viptypeno;
    }

    public VipInfoData setViptypeno(int viptypeno) {
        this.viptypeno = viptypeno;
        return this;
    }

    public boolean isCanViewChat() {
        return canViewChat;
    }

    public boolean isCanExportChat() {
        return canExportChat;
    }

    public boolean isCanRecoverImage() {
        return canRecoverImage;
    }

    public boolean isCanRecoverVideo() {
        return canRecoverVideo;
    }

    public boolean isCanRecoverVoice() {
        return canRecoverVoice;
    }

    public boolean isCanRecoverFile() {
        return canRecoverFile;
    }
}
