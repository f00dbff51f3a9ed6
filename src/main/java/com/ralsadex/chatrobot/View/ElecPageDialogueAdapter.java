/*
 * Binds each ElecPageDialogue to one row that holds both a left and a right bubble, showing only
 * one of them. onCreateViewHolder inflates dialogue_item, and ViewHolder looks up both sides once.
 * onBindViewHolder reads the list by position, picks the side from isShowLeft, and fills that
 * side's head and text.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.R;

import java.util.List;

/**
 * Chat bubbles of the reading screen, on the dialogue_item layout: the robot on the left, the
 * child on the right. The list is kept as given, so changes show after a notify call.
 */
public class ElecPageDialogueAdapter extends RecyclerView.Adapter<ElecPageDialogueAdapter.ViewHolder> {
    private List<ElecPageDialogue> dialogueList;
    private Context mContext;

    public ElecPageDialogueAdapter(List<ElecPageDialogue> dialogueList, Context context) {
        this.dialogueList = dialogueList;
        this.mContext = context;
    }

    /**
     * Holds both sides' views, so binding never has to look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        //对话框内容
        private View layoutLeft;
        private View layoutRight;
        private ImageView imageViewLeft;
        private ImageView imageViewRight;
        private TextView textViewLeft;
        private TextView textViewRight;

        public ViewHolder(View view) {
            super(view);
            layoutLeft = view.findViewById(R.id.item_layout_left);
            layoutRight = view.findViewById(R.id.item_layout_right);
            imageViewLeft = (ImageView) view.findViewById(R.id.item_imgv_left);
            imageViewRight = (ImageView) view.findViewById(R.id.item_imgv_right);
            textViewLeft = (TextView) view.findViewById(R.id.item_tv_left);
            textViewRight = (TextView) view.findViewById(R.id.item_tv_right);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout parameters.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialogue_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ElecPageDialogue dialogue = dialogueList.get(position);
        boolean showLeft = dialogue.isShowLeft();
        // 机器人在左，孩子在右；每次绑定都设置两边，复用的行不会留下上一条的状态
        holder.layoutLeft.setVisibility(showLeft ? View.VISIBLE : View.GONE);
        holder.layoutRight.setVisibility(showLeft ? View.GONE : View.VISIBLE);
        ImageView head = showLeft ? holder.imageViewLeft : holder.imageViewRight;
        TextView text = showLeft ? holder.textViewLeft : holder.textViewRight;

        // An image id of 0 means none was given, so the side's default head is used.
        int imgId = dialogue.getImgID();
        if (imgId == 0) {
            imgId = showLeft ? R.drawable.elec_head_robot : R.drawable.elec_head_user;
        }
        // Set on every bind, so a reused row never keeps another message's head image.
        head.setImageResource(imgId);
        // INVISIBLE 保留头像的位置，气泡仍然对齐
        head.setVisibility(dialogue.isShowHead() ? View.VISIBLE : View.INVISIBLE);

        // 孩子说话时先显示空气泡，识别结果随后由 setdialogContent 填入
        if (dialogue.getSpannableStringBuilder() != null) {
            // Styled text, when present, takes precedence over the plain dialog content.
            text.setText(dialogue.getSpannableStringBuilder());
        } else {
            text.setText(dialogue.getdialogContent());
        }
    }

    @Override
    public int getItemCount() {
        return dialogueList.size();
    }
}
