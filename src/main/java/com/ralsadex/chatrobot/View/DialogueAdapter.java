/*
 * Binds a list of Dialogue items to RecyclerView rows inflated from dialogue_item, each with a
 * left and a right avatar and text slot. onBindViewHolder fills the side named by showLeft and
 * hides the other side with GONE.
 */
package com.ralsadex.chatrobot.View;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.R;

import java.util.List;

public class DialogueAdapter extends RecyclerView.Adapter<DialogueAdapter.ViewHolder> {
    private List<Dialogue> dialogueList;

    /**
     * The list is kept by reference, not copied, so the caller adds items to it and then notifies
     * the adapter.
     */
    public DialogueAdapter (List<Dialogue> ddialogueList){
        dialogueList = ddialogueList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        //对话框内容
        private ImageView imageViewLeft;
        private ImageView imageViewRight;
        private TextView textViewLeft;
        private TextView textViewRight;

        public ViewHolder(View view){
            super(view);
            imageViewLeft = (ImageView)view.findViewById(R.id.item_imgv_left);
            imageViewRight = (ImageView) view.findViewById(R.id.item_imgv_right);
            textViewLeft = (TextView)view.findViewById(R.id.item_tv_left);
            textViewRight = (TextView)view.findViewById(R.id.item_tv_right);
        }
    }

    @Override
    public DialogueAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialogue_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,int position){

        // For a left item, the text and image id go into the left views and both right views are
        // set to GONE. A right item does the reverse.
        if(dialogueList.get(position).isShowLeft()){
            holder.imageViewLeft.setImageResource(dialogueList.get(position).getImgID());
            holder.textViewLeft.setText(dialogueList.get(position).getdialogContent());
            holder.textViewRight.setVisibility(View.GONE);
            holder.imageViewRight.setVisibility(View.GONE);

        }else{
            holder.imageViewLeft.setVisibility(View.GONE);
            holder.textViewLeft.setVisibility(View.GONE);
            holder.textViewRight.setText(dialogueList.get(position).getdialogContent());
            holder.imageViewRight.setImageResource(dialogueList.get(position).getImgID());
        }
    }

    @Override
    public int getItemCount(){
        return dialogueList.size();
    }

    @Override
    public int getItemViewType(int position){
        // Returning the position makes every row its own view type, so the pool only hands a
        // holder back to a row at the same position and never shares it across positions.
        return position;
    }
}
