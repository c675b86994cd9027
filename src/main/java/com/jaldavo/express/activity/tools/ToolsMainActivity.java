/*
 * Shows a grid of tools backed by ToolsAdapter and opens a page for the tapped cell.
 */
package com.jaldavo.express.activity.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jaldavo.express.R;
import com.jaldavo.express.adapter.ToolsAdapter;
import com.jaldavo.express.base.BaseActivity;

import org.xutils.view.annotation.ViewInject;

/**
 * @Function 工具页 gridView 点击跳转说明页或运费查询
 */
public class ToolsMainActivity extends BaseActivity {

	@ViewInject(R.id.gvTools)
	private GridView toolsGrid;
	private ToolsAdapter toolsAdapter;

	@Override
	public void initData(Bundle savedInstanceState) {
		setTitleText("工具");
		bindBackButton();
		toolsAdapter = new ToolsAdapter(this);
		toolsGrid.setAdapter(toolsAdapter);
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_tools_main;
	}

	@Override
	public void initView() {
		toolsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				// Positions 0 and 1 pass the adapter title as DESCRIPTION without URL_TYPE, so
				// StoDescriptionActivity takes its local-page branch and picks the asset by that
				// exact title. Position 2 opens the freight query, and other positions do nothing.
				// Reordering ToolsAdapter.titles therefore changes which page a cell opens.
				switch (position) {
				case 0:
				case 1:
					intent = new Intent(getActivityContext(), StoDescriptionActivity.class);
					intent.putExtra("DESCRIPTION", ToolsAdapter.titles[position]);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(getActivityContext(), FreightQueryActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

}
