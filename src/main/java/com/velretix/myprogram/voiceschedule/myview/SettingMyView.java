/*
 * Settings screen that swaps between a not-logged-in area and a logged-in area, and turns each
 * button tap into a Facebook account action, a history-delete confirmation, or a launch of
 * MainActivity naming another view to show. doOnCreate must run first, since it inflates the
 * layout and fetches every widget the other methods touch. doOnStart picks the visible area from
 * the current login state. A broadcast receiver, registered between doOnResume and doOnPause,
 * calls doOnStart again when a login, a logout or a friends update finishes, so the areas follow
 * changes made elsewhere.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.parse.ParseFacebookUtils;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.util.FBUnit;
import com.velretix.myprogram.voiceschedule.util.ShowProgressDialogUtil;

public class SettingMyView extends MyView implements View.OnClickListener{
	
	/**定义控制默认或登入后的区域交换显示的区域*/
	View logoutArea;
	View loginArea;
	
	/**定义登入后的按钮，登出和各种下载好友清单的按钮*/
	Button delete;
	Button login;
	Button logout;
	Button updateFriends;
	Button shareFriends;
	Button checkFriendsSchedule;
	Button checkFriends;
	Button checkMySchedule;
	
	
	public SettingMyView(BaseActivity baseActivity) { 
		super(baseActivity);
		// fbUnit is not declared in this class, so it is inherited; it must be set before a login,
		// logout or friends-list tap reaches onClick.
		this.fbUnit = FBUnit.getInstance(baseActivity);
	}
	
	@Override
	public void doOnDestroy() { 

	}

	
	@Override
	public void doOnCreate(Bundle savedInstanceState) {
		
		setViewByLayoutId(R.layout.setting);

		//抓取切换显示的区域
		logoutArea = view.findViewById(R.id.logout_area);
		loginArea = view.findViewById(R.id.login_area);
		
		
		delete=view.findViewById(R.id.delete_history_recode);
		delete.setOnClickListener(this);
		
		//抓取在尚未登入时的登入按钮及设置监听事件
		login = view.findViewById(R.id.logid);
		login.setOnClickListener(this);
		
		//抓取在登入或重新登入状态时的登出按钮
		logout=view.findViewById(R.id.logout);
		logout.setOnClickListener(this);
		
		
		//抓取更新好友清单
		this.updateFriends = view.findViewById(R.id.update_friends);
		this.updateFriends.setOnClickListener(this);
		
		
		//抓取分享行程给好友
		this.shareFriends = view.findViewById(R.id.share_friends);
		this.shareFriends.setOnClickListener(this);
		
		
		//连到好友分享的行程
		this.checkFriendsSchedule = view.findViewById(R.id.check_friends_schedule);
		this.checkFriendsSchedule.setOnClickListener(this);
		
		//连到自己分享的行程
		this.checkMySchedule = view.findViewById(R.id.check_my_share_schedule);
		this.checkMySchedule.setOnClickListener(this);
		
		
		//连到好友列表
		this.checkFriends = view.findViewById(R.id.check_friends);
		this.checkFriends.setOnClickListener(this);
		
	}

	@Override
	public void doOnStart() { 
		// Exactly one of the two areas is visible after this call; the same method also serves as
		// the broadcast handler's refresh.
		if(FBUnit.isLogin()){
			showLogoutArea();
		}else{
			showLoginArea();
		}
	}

	@Override
	public void doOnResume() { 
		
		// Only these three actions trigger a refresh; any other broadcast leaves the areas as they
		// are.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velretix.myprogram.voiceschedule.updateFriendsComplete");
        intentFilter.addAction("com.velretix.myprogram.voiceschedule.loginSuccess");
        intentFilter.addAction("com.velretix.myprogram.voiceschedule.logoutSuccess");
        baseActivity.registerReceiver(refreshFriendsReceiver, intentFilter);
	}

	@Override
	public void doOnPause() { 

		// Must stay paired with the registration in doOnResume, because Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		baseActivity.unregisterReceiver(refreshFriendsReceiver);
		
	}

	@Override
	public void onClick(View v) { 
		// Buttons are matched by identity, so a view that was not fetched in doOnCreate falls
		// through every branch and the tap is ignored.
		if(v==login){
			fbUnit.login();
		}else if(v==logout){
			fbUnit.logout();
		}else if(v==updateFriends){
			fbUnit.getFriendsListWhoUseAppAsync();
		}else if(v==delete){
			// Nothing is deleted yet; the work starts only from sureDelete once the user confirms.
			baseActivity.showAlertWithTwoButton(baseActivity.getString(R.string.delete_history_recode_title), baseActivity.getString(R.string.delete_history_recode_content), sureDelete);
		}else if(v==this.shareFriends){
			// Every navigation branch starts MainActivity, names the target screen in the
			// view_name extra, and adds one boolean that picks the mode that screen opens in;
			// shareFriends and checkFriends both open FriendsMyView but under different flag keys.
			Intent intent = new Intent(baseActivity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("view_name", "FriendsMyView");
			Bundle bundle = new Bundle();
			bundle.putBoolean("friendsInstallApp", false);
			intent.putExtras(bundle);
			baseActivity.startActivity(intent);
		}else if(v==this.checkFriendsSchedule){
			// Both schedule buttons open ParseScheduleMyView and differ only in mySchedule: false
			// here for schedules shared by friends, true below for the user's own.
			Intent intent = new Intent(baseActivity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("view_name", "ParseScheduleMyView");
			Bundle bundle = new Bundle();
			bundle.putBoolean("mySchedule", false);
			intent.putExtras(bundle);
			baseActivity.startActivity(intent);
		}else if(v==this.checkMySchedule){
			Intent intent = new Intent(baseActivity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("view_name", "ParseScheduleMyView");
			Bundle bundle = new Bundle();
			bundle.putBoolean("mySchedule", true);
			intent.putExtras(bundle);
			baseActivity.startActivity(intent);
		}else if(v==this.checkFriends){
			Intent intent = new Intent(baseActivity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("view_name", "FriendsMyView");
			Bundle bundle = new Bundle();
			bundle.putBoolean("checkFriends",true);
			intent.putExtras(bundle);
			baseActivity.startActivity(intent);
		}
	}
	
	/**
	 * Only the positive button starts ShowProgressDialogUtil with argument 0; any other button
	 * leaves the history untouched.
	 */
	private DialogInterface.OnClickListener sureDelete = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) { 
			if(DialogInterface.BUTTON_POSITIVE == which){
				new ShowProgressDialogUtil(baseActivity).execute(0);
			}
		}
	};
	
	
	@Override
	public void doHandleMessage(Message msg) {
		
	}
	
	/**
	 * 显示尚未登入的区域，隐藏登入后的区域
	 */
	public void showLoginArea(){
		
		loginArea.setVisibility(View.VISIBLE);
		logoutArea.setVisibility(View.GONE);
	}

	/**
	 * Inverse of showLoginArea: hides the not-logged-in area and shows the logged-in one.
	 */
	public void showLogoutArea(){
		loginArea.setVisibility(View.GONE);
		logoutArea.setVisibility(View.VISIBLE);
	}
	
	@Override
	public int getActiveTabInt() { 
		return R.id.tab_setting;
	}
	
	@Override
	public void doOnActivityResult(int requestCode, int resultCode,
			Intent data) { 
		// Every activity result is forwarded to Parse's Facebook helper so a pending Facebook
		// authentication can complete.
		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	}
	
	private BroadcastReceiver refreshFriendsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { 
			// Re-reads the login state rather than inspecting the intent, so all three actions
			// lead to the same area refresh.
			doOnStart();
		}
	};
	
}
