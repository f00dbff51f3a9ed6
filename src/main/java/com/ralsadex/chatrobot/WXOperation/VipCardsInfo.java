/*
 * Plain data holder for one VIP card: id, name, description, picture URL, category, day count, and
 * original and present price. The fields are package-private, so other code in this package can
 * read them directly as well as through the accessors.
 */
package com.ralsadex.chatrobot.WXOperation;

/**
 * Accessor names carry a Vip_ prefix that the fields lack; for example, setVip_name and
 * getVip_name map to name. No value is checked, so strings stay null and numbers zero until set.
 */
public class VipCardsInfo {
    String vipCardId;
    String name, description, picUrl;
    int category, vipDays;
    double originalPrice, presentPrice;

    public void setVipCardId(String vipCardId) {
        this.vipCardId = vipCardId;
    }

    public String getVipCardId() {
        return vipCardId;
    }

    public void setVip_name(String name) {
        this.name = name;
    }

    public String getVip_name() {
        return this.name;
    }

    public void setVip_category(int category) {
        this.category = category;
    }

    public int getVip_category() {
        return this.category;
    }


    public void setVip_picUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getVip_picUrl() {
        return this.picUrl;
    }


    public void setVip_description(String description) {
        this.description = description;
    }

    public String getVip_description() {
        return this.description;
    }

    public void setVip_presentPrice(double presentPrice) {
        this.presentPrice = presentPrice;
    }

    public double getVip_presentPrice() {
        return this.presentPrice;
    }

    public void setVip_originalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public double getVip_originalPrice() {
        return this.originalPrice;
    }

    public void setVip_days(int vipdays) {
        this.vipDays = vipdays;
    }

    public int getVip_days() {
        return this.vipDays;
    }
}
