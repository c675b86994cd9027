/*
 * Wraps AsyncTask so a task starts only when NetworkChecker reports a connection; otherwise it
 * shows a network-error toast and runs nothing.
 */
package com.jaldavo.express.network;

import android.content.Context;
import android.os.AsyncTask;

import com.jaldavo.express.util.ToastUtil;

public abstract class NetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private Context context;

	public NetworkTask(Context context) {
		this.context = context;
	}

	/**
	 * Returns the started task, or null when offline, so callers must check before using the
	 * result.
	 */
	public final AsyncTask<Params, Progress, Result> executeIfOnline(Params... params) {
		if (NetworkChecker.isNetworkAvailable(context)) {
			return super.execute(params);
		} else {
			showNetworkError();
		}
		return null;
	}

	public void showNetworkError() {
		ToastUtil.showToast(context, "网络不给力");
	}

}
