/*
 * Base fragment that builds its view through createView, injects annotated fields into it with
 * xUtils and calls initView, all within onCreateView; the host activity is kept in context from
 * onCreate, and initData runs later in onActivityCreated.
 */
package com.jaldavo.express.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	public abstract View createView(LayoutInflater inflater);

	public abstract void initView();

	public abstract void initData(Bundle savedInstanceState);

	protected View rootView;
	public Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = createView(inflater);
		// Injection must follow createView, since the annotated views are looked up inside
		// rootView.
		x.view().inject(this, rootView);
		initView();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData runs here after the superclass call, separately from view creation in onCreateView.
		initData(savedInstanceState);
	}

}
