/*
 * Shows one content view, picked by the "view_name" intent extra and defaulting to "MainMyView",
 * inside the content frame, plus a three-tab bar. Tapping a tab marks it and passes a view name to
 * openActivity. onResume marks the view's active tab and sets this click listener only on the
 * other two tabs. Activity results are handed to the view.
 */
package com.velretix.myprogram.voiceschedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.velretix.myprogram.voiceschedule.myview.MyViewFactory;
import com.velretix.myprogram.voiceschedule.view.MyTabView;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	MyTabView schedule;
	MyTabView setting;
	MyTabView group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		schedule = findViewById(R.id.tab_schedule);
		setting = findViewById(R.id.tab_setting);
		group = findViewById(R.id.tab_group);
		
		// The schedule tab also opens "MainMyView", so an intent without this extra lands on the
		// schedule content.
		String viewName = getIntent().getStringExtra("view_name");
		if(viewName==null) viewName = "MainMyView";
		
		FrameLayout contentLayout = findViewById(R.id.content);
		// A failing factory call is only printed, so the activity still starts; the null check
		// below then skips the content and its setup.
		try {
			myView = MyViewFactory.getMyViewInstance(this, viewName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(myView != null) {
			// The view gets the whole extras bundle, view_name included, before its View is
			// attached to the frame.
			myView.doOnCreate(getIntent().getExtras());
			contentLayout.addView(myView.getView());
		}

        // 沒有取得 myView 時也顯示廣告
        if(myView == null || myView.isShowAD()) setAd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The active tab gets the bottom line. This listener is set here only on the other two
		// tabs, so tapping the current tab does not reopen it. With no view, no tab is active.
		switch(myView == null ? 0 : myView.getActiveTabInt()){
		case R.id.tab_schedule:
			schedule.showBottomLine(true);
			setting.showBottomLine(false);
			setting.setOnClickListener(this);
			group.showBottomLine(false);
			group.setOnClickListener(this);
			break;
		case R.id.tab_group:
			schedule.showBottomLine(false);
			schedule.setOnClickListener(this);
			setting.showBottomLine(false);
			setting.setOnClickListener(this);
			group.showBottomLine(true);
			break;
		case R.id.tab_setting:
			setting.showBottomLine(true);
			schedule.showBottomLine(false);
			schedule.setOnClickListener(this);
			group.showBottomLine(false);
			group.setOnClickListener(this);
			break;
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are dropped when no view was built.
        if(myView != null)
            myView.doOnActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onClick(View v) {
		// Tabs are matched by reference against the three fields; the marks are set at once,
		// before openActivity runs.
		if(v==schedule) {
			schedule.showBottomLine(true);
			setting.showBottomLine(false);
			group.showBottomLine(false);
			openActivity("MainMyView");
		}else if(v==setting){
			schedule.showBottomLine(false);
			setting.showBottomLine(true);
			group.showBottomLine(false);
			openActivity("SettingMyView");
		}else if(v==group){
			schedule.showBottomLine(false);
			setting.showBottomLine(false);
			group.showBottomLine(true);
			openActivity("GroupMyView");
		}
	}

}
