/*
 * A dialog for picking a delivery date among today and the next two days, then a start and end
 * time from half-hour slots. onCreate positions the sliding arrow, binds the views and wires
 * listeners. Tapping a date cell fills startTimes and endTimes through loadTimes, loads both
 * wheels and slides the arrow. Moving the start wheel narrows the end wheel so the end stays at
 * least two hours after the start. OK reports both times as "date HH:mm:00" strings to the
 * listener.
 */
package com.jaldavo.express.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.ui.wheelView.ArrayWheelAdapter;
import com.jaldavo.express.ui.wheelView.OnWheelChangedListener;
import com.jaldavo.express.ui.wheelView.WheelView;
import com.jaldavo.express.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class TimeChooserDialog extends Dialog implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_date:
			dateGrid.setVisibility(View.VISIBLE);
			timeLayout.setVisibility(View.GONE);
			if (dateSelected) {
				arrowView.startAnimation(hideAnimation);
				dateSelected = false;
			}
			break;
		case R.id.bt_cancel:
			dismiss();
			break;
		// The lists are empty until a date has been picked, so OK then dismisses without a
		// callback.
		case R.id.bt_ok:
			if (startTimes.size()==0||endTimes.size()==0) {
				dismiss();
			}else{
				String startTime = selectedDate+" "+startTimes.get(startWheel.getCurrentItem())+":00";
				// The end wheel shows endTimes from the start index onward, so its index is offset
				// by the start index. For example, start index 2 with end index 1 reads
				// endTimes[3].
				String endTime = selectedDate+" "+endTimes.get(startWheel.getCurrentItem()+endWheel.getCurrentItem())+":00";
				if (mListener!=null) {
					mListener.onTimeSelected(startTime,endTime);
				}
				dismiss();
			}
		}
	}



	/**
	 * Views are not bound here. They exist only after onCreate, so nothing touching them may run
	 * before the dialog is shown.
	 */
	public TimeChooserDialog(Context context, int theme) {
		super(context, theme);
	}
	private TextView dateText;
	private Button cancelButton;
	private Button okButton;
	private ImageView arrowView;
	private GridView dateGrid;
	private LinearLayout timeLayout;
	private WheelView startWheel;
	private WheelView endWheel;
	// 箭头移动的两种动画
	private TranslateAnimation showAnimation;
	private TranslateAnimation hideAnimation;
	private DateAdapter dateAdapter;
	private boolean dateSelected = false;
	private String selectedDate = "";
	// 9:00-18:30
	private List<String> startTimes = new ArrayList<String>();
	private List<String> endTimes = new ArrayList<String>();
	/**
	 * This holds the tail of endTimes currently shown on the end wheel. It is rebuilt on every
	 * start-wheel change.
	 */
	private List<String> filteredEndTimes = new ArrayList<String>();
	private String[] allTimes = new String[]{"09:00",
			"09:30","10:00","10:30","11:00","11:30","12:00","12:30","13:00","13:30","14:00",
			"14:30","15:00","15:30","16:00","16:30","17:00","17:30","18:00","18:30"};
	private OnTimeSelectedListener mListener;



	// 初始化动画
	private void setupAnimations() {
		arrowView = (ImageView) this.findViewById(R.id.iv_underline);
		Bitmap cursor = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.time_arrow);
		int bmCursorWidth = cursor.getWidth();
		Matrix matrix = new Matrix();
		// 计算下划线的偏移量
		int offset = AppConfig.screenWidth / 4 - bmCursorWidth / 2;
		// 移动
		matrix.postTranslate(offset, 0);
		arrowView.setImageMatrix(matrix);
		showAnimation = new TranslateAnimation(0, AppConfig.screenWidth / 2, 0, 0);
		showAnimation.setDuration(300);
		showAnimation.setFillAfter(true);

		hideAnimation = new TranslateAnimation(AppConfig.screenWidth / 2, 0, 0, 0);
		hideAnimation.setDuration(300);
		hideAnimation.setFillAfter(true);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupAnimations must run before bindViews and bindListeners because it assigns
		// arrowView, which the listeners animate.
		setContentView(R.layout.choose_time_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        setupAnimations();
        bindViews();
        bindListeners();
	}


	/**
	 * For today (pos 0) the first slot is the next half-hour after now. At 9:10 that gives "9:30",
	 * padded to "09:30". At 14:45 it gives "15:00". Before 9:00 every slot is offered. Only hour 9
	 * needs the padding, since earlier hours take the first branch and later ones already have two
	 * digits. Dropping four slots from each list pairs startTimes[i] with endTimes[i] two hours
	 * later. For example, the full 20 slots give starts 09:00–16:30 and ends 11:00–18:30. Today at
	 * 16:00 or later adds nothing, so the removals need the click guard that rejects pos 0 then.
	 */
	private void loadTimes(int pos){
		String currentTime = currentTime();
		String hour = currentTime.split(":")[0];
		String minute = currentTime.split(":")[1];
		startTimes.clear();
		endTimes.clear();
		if (pos==0) {
			if (Integer.parseInt(hour)<9) {
				for (String s:allTimes){
					startTimes.add(s);
				}
			}else if (Integer.parseInt(hour)<16) {
				String s="";
				if (Integer.parseInt(minute)<30) {
					s=Integer.parseInt(currentTime.split(":")[0])+0+":30";
				}else {
					s=Integer.parseInt(currentTime.split(":")[0])+1+0+":00";
				}
				if (Integer.parseInt(s.split(":")[0])==9) {
					s="0"+s;
				}
				boolean isAdd = false;
				for (String s2:allTimes){
					if (s2.equals(s)||isAdd) {
						isAdd = true;
						startTimes.add(s2);
					}
				}
			}
		}else{
			for (String s:allTimes){
				startTimes.add(s);
			}
		}
		endTimes.addAll(startTimes);
		endTimes.remove(0);
		endTimes.remove(0);
		endTimes.remove(0);
		endTimes.remove(0);
		startTimes.remove(startTimes.size()-1);
		startTimes.remove(startTimes.size()-1);
		startTimes.remove(startTimes.size()-1);
		startTimes.remove(startTimes.size()-1);
	}

	private void bindViews(){
		dateText = (TextView) this.findViewById(R.id.tv_date);
		cancelButton = (Button) this.findViewById(R.id.bt_cancel);
		okButton = (Button) this.findViewById(R.id.bt_ok);
		dateGrid = (GridView) this.findViewById(R.id.gv_date);
		timeLayout = (LinearLayout) this.findViewById(R.id.ll);
		startWheel = (WheelView) this.findViewById(R.id.wv_begin);
		endWheel = (WheelView) this.findViewById(R.id.wv_last);
		startWheel.setCyclic(true);// 可循环滚动
		endWheel.setCyclic(true);// 可循环滚动
		startWheel.setVisibleItems(3);// 可视项数
		endWheel.setVisibleItems(3);// 可视项数

		dateGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		if(dateAdapter==null
				){
			dateAdapter = new DateAdapter();
			dateGrid.setAdapter(dateAdapter);
		}else{
			dateAdapter.notifyDataSetChanged();
		}
	}

	private void bindListeners(){
		dateText.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		dateGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				// This is the same 16:00 cutoff that greys out today's cell in the adapter. A
				// click on it is ignored, which keeps loadTimes from running with no slots.
				if (Integer.parseInt(currentTime().split(":")[0])>=16&&pos==0) {
					return;
				}
				dateGrid.setVisibility(View.GONE);
				timeLayout.setVisibility(View.VISIBLE);
				arrowView.startAnimation(showAnimation);
				dateSelected = true;
				loadTimes(pos);
				// Both wheels are reset to index 0 so the OK handler's index sum starts from a
				// consistent pair.
				startWheel.setAdapter(new ArrayWheelAdapter(startTimes));
				endWheel.setAdapter(new ArrayWheelAdapter(endTimes));
				startWheel.setCurrentItem(0);
				endWheel.setCurrentItem(0);
				// Offset by whole days. The largest pos is 2, giving 172,800,000 ms, which fits in
				// an int. AppConfig.serverTimeOffset is added here as in currentTime() and the
				// adapter, so all three agree.
				long selectedDateLong = System.currentTimeMillis()+AppConfig.serverTimeOffset+(1000*60*60*24*pos);
				selectedDate = DateUtil.format(selectedDateLong).split(" ")[0].trim();

			}
		});

		startWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue,int newValue) {
				filteredEndTimes.clear();
				for (int i=0;i<startTimes.size();i++) {
					if (i>=newValue) {
						filteredEndTimes.add(endTimes.get(i));
					}
				}
				endWheel.setAdapter(new ArrayWheelAdapter(filteredEndTimes));
				endWheel.setCurrentItem(0);
			}
		});
	}

	/**
	 * This returns the part after the first space of the formatted server-adjusted time. Callers
	 * split it on ':' and read the hour and minute from it.
	 */
	private String currentTime(){
		return DateUtil.format(System.currentTimeMillis()+AppConfig.serverTimeOffset).split(" ")[1].trim();
	}

	/**
	 * The adapter has exactly three cells, for offsets of 0, 1 and 2 days. getItem and getItemId
	 * return placeholders because only the view is used.
	 */
	private class DateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

		@SuppressLint("ViewHolder")
		@Override
        public View getView(int pos, View arg1, ViewGroup arg2) {
            View v = View.inflate(getContext(), R.layout.date_item, null);
			TextView tvDes = (TextView)v.findViewById(R.id.tv_time_des);
			TextView tvTimeStr = (TextView)v.findViewById(R.id.tv_time_str);
			long dateMillis = System.currentTimeMillis()+AppConfig.serverTimeOffset+(1000*60*60*24*pos);
			tvTimeStr.setText(DateUtil.format(dateMillis).split(" ")[0].trim());
			switch (pos) {
				case 0:
					tvDes.setText("今天");
					break;
				case 1:
					tvDes.setText("明天");
					break;
				case 2:
					tvDes.setText("后天");
					break;
				default:
					break;
			}
			// Today turns grey at 16:00 or later, matching the click guard that refuses it.
			if (Integer.parseInt(currentTime().split(":")[0])>=16&&pos==0) {
				tvTimeStr.setTextColor(getContext().getResources().getColor(R.color.tv_gray));
				tvDes.setTextColor(getContext().getResources().getColor(R.color.tv_gray));
			}else{
				tvTimeStr.setTextColor(getContext().getResources().getColor(R.color.tv_bl));
				tvDes.setTextColor(getContext().getResources().getColor(R.color.tv_bl));
			}
			return v;
        }
    }

	/**
	 * 时间选择监听
	 */
	public interface OnTimeSelectedListener{
		/**
		 * 当时间选择完成时调用
		 */
		void onTimeSelected(String startTime, String endTime);
	}

	public void setOnTimeSelectedListener(OnTimeSelectedListener l){
		mListener = l;
	}

}
