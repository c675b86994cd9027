/*
 * Builds a bottom action sheet in code. builder() makes a vertical root holding sheetLayout for
 * the items plus a separate cancel row, then wraps it in a title-less Dialog pinned to the bottom
 * at full width. addSheetItem appends a divider and an item to sheetLayout, and show() displays
 * the dialog; any item tap or the cancel row dismisses it.
 */
package com.jaldavo.express.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Action sheet at the bottom of the screen: the added items, then a cancel button. builder() must
 * run before any setter, since the setters write to the dialog that builder() creates.
 */
public class MySelfSheetDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout sheetLayout;
	/**
	 * Screen density, which turns the 8 dp gap and the 48 dp row height into pixels.
	 */
	private float density;

	public MySelfSheetDialog(Context context) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
	}

	public MySelfSheetDialog builder() {
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		sheetLayout = new LinearLayout(context);
		sheetLayout.setOrientation(LinearLayout.VERTICAL);
		view.addView(sheetLayout);
		// The cancel row lies outside sheetLayout, so it stays last however many items are added
		// and is not counted in item numbers.
		TextView cancelView = createItem("取消", Color.parseColor("#333333"));
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cancelParams.topMargin = (int) (8 * density);
		view.addView(cancelView, cancelParams);

		dialog = new Dialog(context);
		// requestWindowFeature has to come before setContentView, or Dialog throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		// A transparent window background removes the default dialog frame, so only the white rows
		// and the gap show.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public MySelfSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public MySelfSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * Items are numbered from 0 in the order they are added. A tap calls listener with that
	 * number, then dismisses the sheet.
	 */
	public MySelfSheetDialog addSheetItem(String strItem, SheetItemColor color,
			final OnSheetItemClickListener listener) {
		// sheetLayout holds one divider and one item per entry, so half its child count is the new
		// item's number; after two items there are 4 children, and the third gets 2.
		final int which = sheetLayout.getChildCount() / 2;
		View line = new View(context);
		line.setBackgroundColor(Color.parseColor("#dddddd"));
		// A 1 px line also comes before the first item, drawing a divider along the sheet's top.
		sheetLayout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		TextView itemView = createItem(strItem, Color.parseColor(color.color));
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called before the sheet is dismissed; a null listener would
				// throw on the tap.
				listener.onItemClick(which);
				dialog.dismiss();
			}
		});
		sheetLayout.addView(itemView);
		return this;
	}

	private TextView createItem(String text, int color) {
		TextView itemView = new TextView(context);
		itemView.setText(text);
		itemView.setTextColor(color);
		itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		itemView.setGravity(Gravity.CENTER);
		itemView.setBackgroundColor(Color.WHITE);
		itemView.setMinHeight((int) (48 * density));
		return itemView;
	}

	public void show() {
		dialog.show();
	}

	public enum SheetItemColor {
		Orange("#ed6900");

		private String color;

		SheetItemColor(String color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onItemClick(int which);
	}
}
