/*
 * A loading dialog that shows a looping frame-animation icon, a title and a run of one to three
 * dots that cycles. The constructor inflates the layout and starts the icon animation. show()
 * queues the first message to the dot handler, and the handler re-queues itself every 300 ms for
 * as long as isShowing() is true. Tapping the content view dismisses the dialog only while the
 * local cancelable flag is true.
 */
package com.jaldavo.express.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavo.express.R;

public class LoadingDialog extends Dialog {

    private TextView titleView;
    private TextView pointView;
    private ImageView iconView;

    private boolean cancelable = true;

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog_bocop);
        initViews();
	}

    /**
     * setContentView must come before the findViewById calls, which search the content just set.
     */
    private void initViews(){
        View view = View.inflate(getContext(), R.layout.activity_custom_loding_dialog_layout, null);

        setContentView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) dismiss();
            }
        });

        titleView = (TextView) findViewById(R.id.tv);
        pointView = (TextView) findViewById(R.id.tv_point);
        iconView = (ImageView)findViewById(R.id.ivIcon);
        startIconAnimation();
        getWindow().setWindowAnimations(R.anim.alpha_in);
    }

    /**
     * AnimationDrawable.start() has no effect while the animation is already running, so it is
     * stopped first to make start() take effect.
     */
    private void startIconAnimation(){
        iconView.setBackgroundResource(R.anim.load_image);
        AnimationDrawable anim = (AnimationDrawable)iconView.getBackground();
        anim.setOneShot(false);
        if (anim.isRunning()) anim.stop();
        anim.start();
    }

    // Cycles the trailing dots every 300ms while the dialog is showing
    @SuppressLint("HandlerLeak")
	private Handler animHandler = new Handler() {
		// count walks 1, 2, 3, 1, ..., giving ".", "..", "...", "." and so on. It is reset to 0
		// once the dialog is no longer showing, so the next show starts at one dot.
		private int count = 0;
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				StringBuilder sb = new StringBuilder();
				if (count >= 3) {
					count = 0;
				}
				count++;
				for (int i = 0; i < count; i++) {
					sb.append('.');
				}
				pointView.setText(sb.toString());
				if (isShowing()) {
					animHandler.sendEmptyMessageDelayed(1, 300);
				} else {
					count = 0;
				}
			}
		}
	};

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * The flag is kept locally because the tap listener on the content view reads it, in addition
	 * to the superclass behaviour.
	 */
	@Override
	public void setCancelable(boolean cancel) {
		this.cancelable = cancel;
		super.setCancelable(cancel);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	/**
	 * The message is queued rather than handled inline. If this runs on the handler's thread,
	 * super.show() completes first, so isShowing() is true when the loop checks it.
	 */
	@Override
	public void show() {
		animHandler.sendEmptyMessage(1);
		super.show();
	}
}
