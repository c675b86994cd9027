/*
 * Shows a WebView that loads either a news URL or one of three bundled HTML pages chosen by title.
 * initData reads the DESCRIPTION and URL_TYPE extras, loads once, and adds a reload icon that
 * calls loadContent again.
 */
package com.jaldavo.express.activity.tools;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.jaldavo.express.R;
import com.jaldavo.express.base.BaseActivity;

import org.xutils.view.annotation.ViewInject;

/**
 * @Function WebView 显示新闻中心或本地说明页面
 */
public class StoDescriptionActivity extends BaseActivity {

	@ViewInject(R.id.wv)
	private WebView webView;
	@ViewInject(R.id.pb)
	private ProgressBar progressBar;

	private String description;
	private int urlType;

	/**
	 * URL_TYPE 1 uses description as the address to load. Any other value uses it as the title and
	 * matches it exactly against three titles; a title matching none loads nothing. The progress
	 * bar is hidden before any load starts.
	 */
	private void loadContent() {
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		if (urlType == 1) {
			setTitleText("新闻中心");
			webView.loadUrl(description);
		} else {
			setTitleText(description);
			if (description.equals("违禁品")) {
				webView.loadUrl("file:///android_asset/tool/contraband.html");
			} else if (description.equals("寄件流程")) {
				webView.loadUrl("file:///android_asset/tool/send.html");
			} else if (description.equals("申通快递运单契约条款")) {
				webView.loadUrl("file:///android_asset/tool/clause.html");
			}
		}
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		description = getIntent().getStringExtra("DESCRIPTION");
		// Defaults to 0, so callers that omit URL_TYPE get the local-page branch.
		urlType = getIntent().getIntExtra("URL_TYPE", 0);
		bindBackButton();
		webView.getSettings().setBuiltInZoomControls(true);
		loadContent();

		setRightIcon(R.mipmap.load, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadContent();
			}
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_sto_des;
	}

	@Override
	public void initView() {

	}

	@Override
	public void onClick(View v) {

	}

}
