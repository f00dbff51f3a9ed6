/*
 * Provides a drop-down selector: a title row inflated into this LinearLayout shows the current
 * choice, and a click on the view toggles a PopupWindow holding a ListView of the strings given to
 * setItemsData. The popup and its adapter are rebuilt on every open from the current dataList and
 * styling fields, so setters take effect on the next open. Picking an item copies its text into
 * the title and closes the popup. If a Handler was set, it also sends that Handler a Message
 * carrying the chosen position. popupWindow doubles as the open flag: non-null means shown.
 */
package com.ralsadex.chatrobot.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsadex.chatrobot.R;

import java.util.ArrayList;

/*
下拉列表控件
 */

@SuppressLint("NewApi")
public class XCDropDownListView extends LinearLayout {
	private Context mCtx;
	private View mView;
	private View title;
	private TextView titleText;
	private PopupWindow popupWindow = null;
	/**
	 * Recreated in each showPopWindow call; only the latest instance is held.
	 */
	XCDropDownListAdapter xcDropDownListAdapter;
	private ArrayList<String> dataList=new ArrayList<String>();
	/**
	 * Zero or any negative value means WRAP_CONTENT when the popup is built.
	 */
	private int popWinWidth = 0; // initial the width
	private int popWinHeight = 0; // initial the height
	private Drawable listBGDrawable = null;
	private int resourceTitleBGID = -1;
	public int itemBGID = -1;
	public Handler handler;
	public int mMsgType;
	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * msgType becomes Message.what on each selection, letting one Handler tell several drop-downs
	 * apart.
	 */
	public void setHandler(Handler handler, int msgType) {
		this.handler = handler;
		this.mMsgType = msgType;
	}

	public int getResourceTitleBGID() {
		return resourceTitleBGID;
	}

	public void setResourceTitleBGID(int resourceTitleBGID) {
		title.setBackgroundResource(resourceTitleBGID);
	}

	public int getItemBGID() {
		return itemBGID;
	}

	public void setItemBGID(int itemBGID) {
		this.itemBGID = itemBGID;
	}

	public Drawable getListBGDrawable() {
		return listBGDrawable;
	}

	public void setListBGDrawable(Drawable listBGDrawable) {
		this.listBGDrawable = listBGDrawable;
	}

	public XCDropDownListView(Context context) {
		this(context, null);
	}

	public XCDropDownListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XCDropDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void setPopupWindowWidth(int popWinWidth) {
		this.popWinWidth = popWinWidth;
	}

	public void setPopupWindowHeight(int popWinHeight) {
		this.popWinHeight = popWinHeight;
	}

	public void initView(Context ctx) {
		this.mCtx = ctx;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the title layout is added to this view and inflate returns this
		// view itself, so title refers to the whole control.
		title = inflater.inflate(R.layout.droplist_title, this, true);
		if (resourceTitleBGID > 0) {
			title.setBackgroundResource(resourceTitleBGID);
		}

		titleText=(TextView)findViewById(R.id.text);
		// The click toggles on popupWindow: null opens a new popup, while non-null dismisses the
		// current one and clears the field.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow == null) {
					showPopWindow();
				} else {
					closePopWindow();
				}
			}
		});
	}

	private void showPopWindow() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = inflater.inflate(R.layout.dropdownlist_popupwindow, null, false);
		ListView listView = (ListView) popView.findViewById(R.id.listView);
		LinearLayout popwinBG = (LinearLayout) popView.findViewById(R.id.popwin_bg);
		// A fresh adapter over the current dataList reference is built on each open, so the list
		// reflects setItemsData calls made while the popup was closed.
		xcDropDownListAdapter = new XCDropDownListAdapter(getContext(), dataList);
		xcDropDownListAdapter.setItemBGResourceID(itemBGID);
		listView.setAdapter(xcDropDownListAdapter);
		// For example, popWinWidth 0 gives WRAP_CONTENT, while 400 gives a fixed 400-pixel width;
		// height follows the same rule.
		int windowWidth = (popWinWidth <= 0 ? LayoutParams.WRAP_CONTENT
				: popWinWidth);
		int windowHeight = (popWinHeight <= 0 ? LayoutParams.WRAP_CONTENT
				: popWinHeight);
		popupWindow = new PopupWindow(popView, windowWidth, windowHeight);
		if (listBGDrawable != null) {
			listView.setBackgroundDrawable(listBGDrawable);
		}else {
			listView.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		}
		// Lets touches outside the popup window dismiss it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(this);

	}
	
	private void closePopWindow(){
		popupWindow.dismiss();
		popupWindow=null;
	}

	public void setItemsData(ArrayList<String> data){
		// Stores the list by reference without copying; items are read only when the popup is
		// built and its rows are bound.
		this.dataList=data;
	}
	
	public void setTitle(String text){
		titleText.setText(""+text);
	}

	class XCDropDownListAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<String> mData;
		LayoutInflater inflater;
		int itemBGResourceID = -1;

		public XCDropDownListAdapter(Context context, ArrayList<String> dataList) {
			this.mContext = context;
			this.mData = dataList;
			inflater = LayoutInflater.from(this.mContext);
		}

		public int getItemBGResourceID() {
			return itemBGResourceID;
		}

		public void setItemBGResourceID(int itemBGResourceID) {
			this.itemBGResourceID = itemBGResourceID;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemView lv = null;
			// A recycled row reuses its ListItemView holder from the tag, skipping inflation and
			// lookups; the item background is set only on fresh rows, and recycled rows keep it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.droplist_item, null);
				lv = new ListItemView();
				lv.tv=(TextView)convertView.findViewById(R.id.tv);
				lv.layout = (LinearLayout) convertView.findViewById(R.id.layout_container);
				convertView.setTag(lv);
				if (itemBGResourceID != -1) {
					convertView.setBackgroundResource(itemBGResourceID);
				}
			} else {
				lv = (ListItemView) convertView.getTag();
			}
			lv.tv.setText(mData.get(position).toString());
			final String text=mData.get(position).toString();

			// The listener is reattached on every bind so it captures this row's current position
			// and text; tapping the third item sends arg1 equal to 2.
			lv.layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					titleText.setText(text);
					closePopWindow();
					if (handler != null) {
						Message msg = new Message();
						msg.what = mMsgType;
						msg.arg1 = position;
						handler.sendMessage(msg);
					}
				}
			});
			return convertView;
		}



		class ListItemView {
			TextView tv;
			LinearLayout layout;
		}
	}



}
