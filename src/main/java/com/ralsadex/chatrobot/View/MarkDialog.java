/*
 * Shows a full-screen, fixed-size scoring dialog in which a sad-face button and three cumulative
 * star buttons toggle a score from 0 to 3. Each choice swaps GIFs and a background image and, when
 * the dialog's context is an ElecInnerPageActivity, plays a score sound. Separately, the first tap
 * on the outer layout reveals an image for the star count passed at construction and uploads that
 * count with a GIF through the activity, and a second tap closes the dialog. The OK button closes
 * the dialog, resets the activity and uploads the same count only if the layout tap has not
 * already done so. Only the three-argument constructor sets the context and star count that show
 * and the click handlers read.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.Constant;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.ElecInnerPageActivity;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

import pl.droidsonroids.gif.GifImageView;

public class MarkDialog extends BaseDialog implements View.OnClickListener {

    private GifImageView mDecoviewBg, mMarkError, mMarkStar1, mMarkStar2, mMarkStar3, mStar;
    private ImageView mMarkOk;
    private FrameLayout mMarkDialogLayout;
    private TextView mTipText;
    /**
     * Score picked with the buttons: 0 after the sad face or after clearing the first star,
     * otherwise the number of lit stars. It is public for outside reads, since nothing in this
     * class reads it back and the upload uses mStarCount instead.
     */
    public int mTotalStar = 0; // 评分的星数
    private Context mContext;
    /**
     * Fixed for the dialog's life; it chooses the reveal image and is the value uploaded,
     * independent of what the user picks with the star buttons.
     */
    private int mStarCount; //本题原始星数
    /**
     * Set only when the layout tap reached the activity and uploaded; the OK button checks it so
     * the same count is not uploaded twice.
     */
    private boolean mIsGetStar = false; //标记是否按了得到星的手势
    /**
     * Makes the outer layout tap two-phase: false means the next tap reveals and uploads, true
     * means it dismisses.
     */
    private boolean isDecoviewClick = false; //是否点击了得到星的手势区域
    /**
     * The click cases keep an invariant: a lit star implies every lower star is lit, and index 0
     * is never true together with a star. For example, three lit stars are {false,true,true,true},
     * and tapping the sad face then gives {true,false,false,false}.
     */
    private boolean[] mIsMark = new boolean[]{false,false,false,false}; //标记当前状态 分别对应：0：错误的笑脸  1: 1颗星星  2: 2颗星星  3：3颗星星

    /**
     * Sets neither mContext nor mStarCount; show and the click handlers read mContext, which only
     * the three-argument constructor supplies.
     */
    public MarkDialog(@NonNull Context context) {
        super(context);
    }


    /**
     * starCount is the number of stars earned. Only 1 to 3 picks a star image in onClick; any other
     * value leaves mStar unchanged.
     */
    public MarkDialog(@NonNull Context context, int themeResId, int starCount) {
        super(context, themeResId);
        mContext = context;
        mStarCount = starCount;
    }

    /**
     * Like the one-argument constructor, this sets neither mContext nor mStarCount.
     */
    protected MarkDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android rejects a window feature request made after content has been set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_mark);
        // Must follow setContentView, since findViewById only finds views of the layout inflated
        // there.
        initView();
    }

    /**
     * 初始化view
     */
    private void initView() {
        mMarkDialogLayout = (FrameLayout) findViewById(R.id.mark_dialog_layout);
        // The root layout is the tap target for the reveal-then-dismiss flow in onClick; the
        // sad-face and star views get their own listeners below.
        mMarkDialogLayout.setOnClickListener(this);

        mDecoviewBg = (GifImageView) findViewById(R.id.decoview_layout);

        mMarkError = (GifImageView) findViewById(R.id.mark_error);

        mMarkStar1 = (GifImageView) findViewById(R.id.mark_star_1);
        mMarkStar2 = (GifImageView) findViewById(R.id.mark_star_2);
        mMarkStar3 = (GifImageView) findViewById(R.id.mark_star_3);

        mMarkOk = (ImageView) findViewById(R.id.mark_ok);
        mMarkOk.setOnClickListener(this);
        mStar = (GifImageView) findViewById(R.id.star_gif);

        mTipText = (TextView) findViewById(R.id.staraward_tip);

        mMarkError.setOnClickListener(this);

        mMarkStar1.setOnClickListener(this);
        mMarkStar2.setOnClickListener(this);
        mMarkStar3.setOnClickListener(this);

        // Starts with the neutral background, matching mIsMark being all false.
        mDecoviewBg.setImageResource(R.drawable.mark_bg_normal);
    }

    /**
     * 更新得到的星UI
     */
    public void updateGifUI(int starCount, int tipResId) {
        // 设置得到星gif和tip
        switch (starCount) {
            case 1:
                mStar.setImageResource(R.drawable.star_gif_1);
                break;
            case 2:
                mStar.setImageResource(R.drawable.star_gif_2);
                break;
            case 3:
                mStar.setImageResource(R.drawable.star_gif_3);
                break;
        }
        // The tip text is set for every starCount, while values outside 1 to 3 leave the star GIF
        // as it was.
        mTipText.setText(tipResId);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show(), which runs onCreate on the first show, so the window already
        // holds its content when it is sized to 418 by 322 dp converted to pixels.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = Util.dp2px(mContext,418);
        layoutParams.height = Util.dp2px(mContext, 322);
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mark_dialog_layout:
                // A second tap on the layout closes the dialog; the first only reveals and
                // uploads.
                if (isDecoviewClick) {
                    dismiss();
                } else {
                    isDecoviewClick = true;

                    // 设置得到星的彩色图片
                    switch (mStarCount) {
                        case 1:
                            mStar.setImageResource(R.drawable.star_out_1);
                            break;
                        case 2:
                            mStar.setImageResource(R.drawable.star_out_2);
                            break;
                        case 3:
                            mStar.setImageResource(R.drawable.star_out_3);
                            break;
                    }

                    // 播放星星评分语音提示且上传分数
                    if (mContext instanceof ElecInnerPageActivity) {
                        mIsGetStar = true;
                        ((ElecInnerPageActivity)mContext).uploadStar(mStarCount, Constant.STAR_SOCRE_TYPE_ASK);
                        ((ElecInnerPageActivity)mContext).playGetStarGif(mStarCount);
                    }
                }
                break;

            case R.id.mark_error:
                // Tapping the lit sad face returns it to normal; tapping it while unlit lights it
                // and clears all three stars. Both paths leave mTotalStar at 0.
                if (mIsMark[0]) { //重置为初始态
                    mIsMark[0] = false;
                    // Clearing the image both by resource and by drawable removes the GIF, so the
                    // normal background drawable set next is what shows.
                    mMarkError.setImageResource(0);
                    mMarkError.setImageDrawable(null);
                    mMarkError.setBackground(mContext.getResources().getDrawable(R.drawable.mark_error_normal));

                    mDecoviewBg.setImageResource(R.drawable.mark_bg_normal);
                } else {
                    mIsMark[0] = true;

                    // The lit state is the reverse: the background is removed and the GIF is set
                    // as the image.
                    mMarkError.setBackgroundResource(0);
                    mMarkError.setImageResource(R.drawable.mark_error_gif);

                    mIsMark[1] = false;
                    mMarkStar1.setImageResource(0);
                    mMarkStar1.setImageDrawable(null);
                    mMarkStar1.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));

                    mMarkStar2.setImageResource(0);
                    mMarkStar2.setImageDrawable(null);
                    mMarkStar2.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));
                    mIsMark[2] = false;

                    mMarkStar3.setImageDrawable(null);
                    mMarkStar3.setImageResource(0);
                    mMarkStar3.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));
                    mIsMark[3] = false;

                    mDecoviewBg.setImageResource(R.drawable.mark_bg_error);

                    // 播放评分语音提示
                    if (mContext instanceof ElecInnerPageActivity) {
                        ((ElecInnerPageActivity) mContext).playScoreAudio(0);
                    }
                }
                mTotalStar = 0;
                break;

            case R.id.mark_star_1:
                // Turning off star 1 also clears stars 2 and 3 and drops the score to 0, without a
                // sound, like turning off the sad face.
                if (mIsMark[1]) {
                    mIsMark[1] = false;
                    mMarkStar1.setImageResource(0);
                    mMarkStar1.setImageDrawable(null);
                    mMarkStar1.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));

                    // 重置1 2 3颗星
                    mMarkStar2.setImageResource(0);
                    mMarkStar2.setImageDrawable(null);
                    mMarkStar2.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));
                    mIsMark[2] = false;
                    mMarkStar3.setImageResource(0);
                    mMarkStar3.setImageDrawable(null);
                    mMarkStar3.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));
                    mIsMark[3] = false;

                    mDecoviewBg.setImageResource(R.drawable.mark_bg_normal);
                    mTotalStar = 0;
                } else {
                    // By the invariant, stars 2 and 3 are already off here, so this branch yields
                    // exactly one lit star: from the sad-face state {true,false,false,false} a tap
                    // gives {false,true,false,false} and mTotalStar 1.
                    mIsMark[1] = true;
                    mMarkStar1.setBackgroundResource(0);
                    mMarkStar1.setImageResource(R.drawable.mark_start_gif);

                    mIsMark[0] = false;
                    mMarkError.setImageResource(0);
                    mMarkError.setImageDrawable(null);
                    mMarkError.setBackground(mContext.getResources().getDrawable(R.drawable.mark_error_normal));

                    mDecoviewBg.setImageResource(R.drawable.mark_bg_1);
                    mTotalStar = 1;

                    // 播放星星评分语音提示
                    if (mContext instanceof ElecInnerPageActivity) {
                        ((ElecInnerPageActivity)mContext).playScoreAudio(1);
                    }
                }
                break;
            case R.id.mark_star_2:
                if (mIsMark[2]) {
                    // Turning off star 2 keeps star 1, so the score falls to 1 and the sound for 1
                    // plays.
                    mIsMark[2] = false;

                    // 只重置2 3颗星
                    mMarkStar2.setImageResource(0);
                    mMarkStar2.setImageDrawable(null);
                    mMarkStar2.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));
                    mMarkStar3.setImageResource(0);
                    mMarkStar3.setImageDrawable(null);
                    mMarkStar3.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));
                    mIsMark[3] = false;

                    mDecoviewBg.setImageResource(R.drawable.mark_bg_1);
                    mTotalStar = 1;

                    // 播放星星评分语音提示
                    if (mContext instanceof ElecInnerPageActivity) {
                        ((ElecInnerPageActivity)mContext).playScoreAudio(1);
                    }
                } else {
                    // Star 3 is off here by the invariant; lighting star 2 also lights star 1, so
                    // from one star {false,true,false,false} a tap gives {false,true,true,false}
                    // and mTotalStar 2.
                    mIsMark[2] = true;
                    mMarkStar2.setBackgroundResource(0);
                    mMarkStar2.setImageResource(R.drawable.mark_start_gif);

                    mIsMark[1] = true;
                    mMarkStar1.setBackgroundResource(0);
                    mMarkStar1.setImageResource(R.drawable.mark_start_gif);

                    mIsMark[0] = false;
                    mMarkError.setImageResource(0);
                    mMarkError.setImageDrawable(null);
                    mMarkError.setBackground(mContext.getResources().getDrawable(R.drawable.mark_error_normal));

                    mDecoviewBg.setImageResource(R.drawable.mark_bg_2);
                    mTotalStar = 2;

                    // 播放星星评分语音提示
                    if (mContext instanceof ElecInnerPageActivity) {
                        ((ElecInnerPageActivity)mContext).playScoreAudio(2);
                    }
                }
                break;
            case R.id.mark_star_3:
                if (mIsMark[3]) {
                    // Turning off star 3 leaves stars 1 and 2 lit, so the score falls to 2 and the
                    // sound for 2 plays.
                    mIsMark[3] = false;
                    mMarkStar3.setImageResource(0);
                    mMarkStar3.setImageDrawable(null);
                    mMarkStar3.setBackground(mContext.getResources().getDrawable(R.drawable.mark_normal_star));

                    mDecoviewBg.setImageResource(R.drawable.mark_bg_2);
                    mTotalStar = 2;

                    // 播放星星评分语音提示
                    if (mContext instanceof ElecInnerPageActivity) {
                        ((ElecInnerPageActivity)mContext).playScoreAudio(2);
                    }
                } else {
                    // Lights all three stars whichever were lit before, e.g. from the neutral
                    // state straight to {false,true,true,true} and mTotalStar 3.
                    mIsMark[3] = true;
                    mMarkStar3.setBackgroundResource(0);
                    mMarkStar3.setImageResource(R.drawable.mark_start_gif);

                    mIsMark[2] = true;
                    mMarkStar2.setBackgroundResource(0);
                    mMarkStar2.setImageResource(R.drawable.mark_start_gif);

                    mIsMark[1] = true;
                    mMarkStar1.setBackgroundResource(0);
                    mMarkStar1.setImageResource(R.drawable.mark_start_gif);

                    mIsMark[0] = false;
                    mMarkError.setImageResource(0);
                    mMarkError.setImageDrawable(null);
                    mMarkError.setBackground(mContext.getResources().getDrawable(R.drawable.mark_error_normal));

                    mDecoviewBg.setImageResource(R.drawable.mark_bg_3);
                    mTotalStar = 3;

                    // 播放星星评分语音提示
                    if (mContext instanceof ElecInnerPageActivity) {
                        ((ElecInnerPageActivity)mContext).playScoreAudio(3);
                    }
                }
                break;

            case R.id.mark_ok:
                // The dialog closes before the activity is reset; without an ElecInnerPageActivity
                // context the button only closes it.
                dismiss();
                if (mContext instanceof ElecInnerPageActivity) {
                    ((ElecInnerPageActivity)mContext).reset();

                    // After a layout tap has uploaded mStarCount, this is skipped; if the layout
                    // was never tapped, OK uploads the same mStarCount and plays the GIF. The
                    // score picked with the star buttons is not what is uploaded.
                    if (!mIsGetStar) {
                        //如果没有点击过得到星的区域 则默认上传星 否则已经上传过 这里就不做上传操作了
                        ((ElecInnerPageActivity)mContext).uploadStar(mStarCount, Constant.STAR_SOCRE_TYPE_ASK);
                        ((ElecInnerPageActivity)mContext).playGetStarGif(mStarCount);
                    }
                }
                break;
        }
    }
}
