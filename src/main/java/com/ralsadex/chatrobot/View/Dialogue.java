/*
 * Holds one chat line for DialogueAdapter: its text, the drawable resource id of the avatar shown
 * beside it, and showLeft, which picks the left-hand or right-hand views of the row.
 */
package com.ralsadex.chatrobot.View;

public class Dialogue {

    private String dialogContent;

    private int imgID;


    /**
     * Defaults to true, but the only constructor always overwrites it.
     */
    private boolean showLeft = true;

    public boolean isShowLeft() {
        return showLeft;
    }

    public void setShowLeft(boolean showLeft) {
        this.showLeft = showLeft;
    }

    public Dialogue(String dialogContent, int imgID, boolean showLeft){
        this.dialogContent = dialogContent;
        this.imgID = imgID;
        this.showLeft = showLeft;
    }

    public String getdialogContent() {
        return dialogContent;
    }

    public void setdialogContent(String dialogContent) {
        this.dialogContent = dialogContent;
    }

    public int getImgID() {
        return imgID;
    }

    public void setImgID(int imgID) {
        this.imgID = imgID;
    }
}
