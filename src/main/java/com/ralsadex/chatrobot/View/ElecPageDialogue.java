/*
 * Holds one message for a chat page. It carries the text, either as a plain String or as a styled
 * SpannableStringBuilder, plus an avatar resource id, an online-status drawable and an optional
 * network picture URL. It also holds flags for tip rows, avatar visibility and side. The String
 * constructors fill dialogContent, while the SpannableStringBuilder ones fill only
 * spannableStringBuilder and leave dialogContent null, so a reader has to check which of the two
 * is set. Constructors without an isTip, isShowHead or netPicUrl argument leave those at false,
 * true and null.
 */
package com.ralsadex.chatrobot.View;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;

public class ElecPageDialogue {

    private String dialogContent; /*消息内容*/

    private int imgID; /**个人图标**/

    private Drawable userStatusDrawable;/**个人在线状态图标**/

    private String netPicUrl = null; /**动画图片的网络url**/

    /**
     * Written only by the SpannableStringBuilder constructors and setters, so it stays null for
     * items built from a String unless one of those setters is called later.
     */
    private SpannableStringBuilder spannableStringBuilder = null;

    private boolean isTip = false; /**是否是Tip**/

    private boolean isShowHead = true; /**是否显示个人头像**/

    /**
     * Defaults to true; every constructor sets it from its showLeft argument.
     */
    private boolean showLeft = true;

    public boolean isShowHead() {
        return isShowHead;
    }

    public void setShowHead(boolean showHead) {
        isShowHead = showHead;
    }

    public SpannableStringBuilder getSpannableStringBuilder() {
        return spannableStringBuilder;
    }

    public void setSpannableStringBuilder(SpannableStringBuilder spannableStringBuilder) {
        this.spannableStringBuilder = spannableStringBuilder;
    }

    public String getNetPicUrl() {
        return netPicUrl;
    }

    public void setNetPicUrl(String netPicUrl) {
        this.netPicUrl = netPicUrl;
    }

    public Drawable getUserStatusDrawable() {
        return userStatusDrawable;
    }

    public void setUserStatusDrawable(Drawable userStatusDrawable) {
        this.userStatusDrawable = userStatusDrawable;
    }

    public boolean isShowLeft() {
        return showLeft;
    }

    public void setShowLeft(boolean showLeft) {
        this.showLeft = showLeft;
    }
    public boolean isTipItem() {
        return isTip;
    }

    public void setTipItem(boolean tipItem) {
        isTip = tipItem;
    }

    /**
     * isShowHead stays true.
     */
    public ElecPageDialogue(String dialogContent, int imgID, Drawable statusDrawable, boolean showLeft, boolean isTip, String netPicUrl){
        this.dialogContent = dialogContent;
        this.imgID = imgID;
        this.showLeft = showLeft;
        this.userStatusDrawable  = statusDrawable;
        this.isTip = isTip;

        if(netPicUrl!=null){
            this.netPicUrl = netPicUrl;
        }
    }


    public ElecPageDialogue(SpannableStringBuilder dialogContent, int imgID, Drawable statusDrawable, boolean showLeft, boolean isTip, String netPicUrl){
        // Overload resolution on the static type picks setdialogContent(SpannableStringBuilder),
        // so the content is never converted to a String.
        setdialogContent(dialogContent);
        this.imgID = imgID;
        this.showLeft = showLeft;
        this.userStatusDrawable  = statusDrawable;
        this.isTip = isTip;

        if(netPicUrl!=null){
            this.netPicUrl = netPicUrl;
        }
    }


    public ElecPageDialogue(String dialogContent, int imgID, Drawable userStatusDrawable, boolean showLeft){
        this.dialogContent = dialogContent;
        this.imgID = imgID;
        this.showLeft = showLeft;
        this.userStatusDrawable = userStatusDrawable;
    }
    /**
     * @param dialogContent
     * @param imgID
     * @param showLeft
     */
    public ElecPageDialogue(String dialogContent, int imgID, Drawable userStatusDrawable, boolean showLeft, boolean isShowHead){
        this.dialogContent = dialogContent;
        this.imgID = imgID;
        this.showLeft = showLeft;
        this.userStatusDrawable = userStatusDrawable;
        // Unlike the six-argument constructor, the fifth argument here is isShowHead rather than
        // isTip, so items built here always have isTip false and netPicUrl null.
        this.isShowHead  = isShowHead;
    }

    /**
     * SpannableStringBuilder类型的
     * @param dialogContent
     * @param imgID
     * @param showLeft
     */
    public ElecPageDialogue(SpannableStringBuilder dialogContent, int imgID, Drawable userStatusDrawable, boolean showLeft){
        setdialogContent(dialogContent);
        this.imgID = imgID;
        this.showLeft = showLeft;
        this.userStatusDrawable = userStatusDrawable;
    }

    public String getdialogContent() {
        return dialogContent;
    }

    public void setdialogContent(String dialogContent) {
        this.dialogContent = dialogContent;
    }

    /**
     * Has the same name as the String setter but writes a different field, so setting one form
     * does not clear the other and an item can end up holding both.
     */
    public void setdialogContent(SpannableStringBuilder dialogContent) {
        this.spannableStringBuilder = dialogContent;
    }

    public int getImgID() {
        return imgID;
    }

    public void setImgID(int imgID) {
        this.imgID = imgID;
    }
}
