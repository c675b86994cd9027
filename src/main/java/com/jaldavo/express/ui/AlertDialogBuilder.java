/*
 * A reusable alert dialog built from a fixed layout with an optional title, message, text input
 * and one or two buttons. Calls must go in this order: the constructor, then build(), then any
 * setters, then show(). The constructor only reads the default display, and build() inflates the
 * views and creates the Dialog that the setters write into. The setters fill in the text and set
 * flags, and show() turns those flags into visibility and button backgrounds just before the
 * dialog appears.
 */
package com.jaldavo.express.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavo.express.R;

public class AlertDialogBuilder {
	private Context context;
	private Dialog dialog;
	private LinearLayout container;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;
	private EditText inputView;
	private Display display;
	/**
	 * These four flags record which setters were called. build() leaves every part GONE, so
	 * applyVisibility relies on them alone to decide what appears.
	 */
	private boolean showTitle = false;
	private boolean showMsg = false;
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	/**
	 * Only the context and the default display are captured here. The views and the Dialog do not
	 * exist until build() runs.
	 */
	public AlertDialogBuilder(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	/**
	 * txt_title is assigned in build(), so this must be called after it. An empty string is
	 * replaced by a fixed default label, and the same applies to the message and button setters
	 * below.
	 */
	public AlertDialogBuilder setTitle(String title) {
		showTitle = true;
		if ("".equals(title)) {
			txt_title.setText("标题");
		} else {
			txt_title.setText(title);
		}
		return this;
	}

	public AlertDialogBuilder setMessage(String msg) {
		showMsg = true;
		if ("".equals(msg)) {
			txt_msg.setText("内容");
		} else {
			txt_msg.setText(msg);
		}
		return this;
	}

	/**
	 * This writes to the Dialog directly, so it also requires build() first.
	 */
	public AlertDialogBuilder setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	/**
	 * The wrapper calls the listener and then always dismisses the dialog. The listener is called
	 * without a null check, so a non-null one must be passed.
	 */
	public AlertDialogBuilder setPositiveButton(String text, final View.OnClickListener listener) {
		showPosBtn = true;
		if ("".equals(text)) {
			btn_pos.setText("确定");
		} else {
			btn_pos.setText(text);
		}
		btn_pos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	/**
	 * With a listener, clicking leaves the dialog open unless the listener dismisses it. With
	 * null, the click only dismisses.
	 */
	public AlertDialogBuilder setNegativeButton(String text,final View.OnClickListener listener) {
		showNegBtn = true;
		if ("".equals(text)) {
			btn_neg.setText("取消");
		} else {
			btn_neg.setText(text);
		}
		btn_neg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null) {
					listener.onClick(v);
				} else {
					dialog.dismiss();
				}
			}
		});
		return this;
	}

	/**
	 * The result is trimmed, so input of "  ab " yields "ab". It works even when the input was
	 * never made visible.
	 */
	public String getInputText(){
		return inputView.getText().toString().trim();
	}

	/**
	 * This is the only call that makes the input field visible.
	 */
	public AlertDialogBuilder setInputHint(String hint){
		inputView.setVisibility(View.VISIBLE);
		inputView.setHint(hint);
		return this;
	}

	/**
	 * When neither a title nor a message was set, the title shows a fallback label so the dialog
	 * is never empty. Buttons follow a table. With none set, the positive button gets a default
	 * label, the single background and a dismiss-only click that replaces any earlier listener.
	 * With both set, they get left and right backgrounds plus the divider. With one set, that
	 * button gets the single background.
	 */
	private void applyVisibility() {
		if (!showTitle && !showMsg) {
			txt_title.setText("提示");
			txt_title.setVisibility(View.VISIBLE);
		}
		if (showTitle) {
			txt_title.setVisibility(View.VISIBLE);
		}
		if (showMsg) {
			txt_msg.setVisibility(View.VISIBLE);
		}
		if (!showPosBtn && !showNegBtn) {
			btn_pos.setText("确定");
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
			btn_pos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		if (showPosBtn && showNegBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_right_selector);
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_left_selector);
			img_line.setVisibility(View.VISIBLE);
		}
		if (showPosBtn && !showNegBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
		if (!showPosBtn && showNegBtn) {
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
	}

	/**
	 * Every part starts GONE so that only what applyVisibility enables will appear. The container
	 * is 85% of the display width, for example 1080 px gives (int) 918.0 = 918.
	 */
	@SuppressLint("InflateParams")
	public AlertDialogBuilder build() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		container = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_title.setVisibility(View.GONE);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		txt_msg.setVisibility(View.GONE);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_neg.setVisibility(View.GONE);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		btn_pos.setVisibility(View.GONE);
		img_line = (ImageView) view.findViewById(R.id.img_line);
		img_line.setVisibility(View.GONE);
		inputView = (EditText) view.findViewById(R.id.etRemark);
		inputView.setVisibility(View.GONE);
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(params);
		return this;
	}

	/**
	 * Visibility is applied here, at the last moment, so the setters can be called in any order
	 * after build().
	 */
	public void show() {
		applyVisibility();
		dialog.show();
	}
}
