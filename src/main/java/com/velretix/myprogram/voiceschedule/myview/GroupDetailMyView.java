/*
 * Shows one group's details, loaded from the local store by the object id in the intent extras. It
 * lets the group's owner change whether joining needs approval, approve waiting users, transfer
 * ownership and remove members. Background threads do the Parse fetches and saves, then post codes
 * to baseActivity.myHandler. doHandleMessage turns 105 into a redraw through reFillData, and 11000
 * into a reload from the local store followed by reFillData. reFillData is the only place that
 * sets isOwner and rebuilds the screen from parseGroup. The isSystemChange flag is raised while
 * code sets the radio buttons, so onCheckedChanged asks for confirmation only on user taps.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;
import com.velretix.myprogram.voiceschedule.view.PopupForChangeOwner;
import com.velretix.myprogram.voiceschedule.view.PopupForWaitingYes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailMyView extends MyView implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,View.OnLongClickListener{

	LinearLayout ownerArea;
	TextView groupOwner;
	RadioButton needOwnerYes;
	RadioButton needOwnerNo;	
	TextView groupPassword1;
	TextView groupPassword2;
	Button waitingPeople;
	Button transformOwner;
	
	/**
	 * Recomputed by each reFillData by comparing the current user's facebookId with the group's
	 * ownerId. It decides whether the owner area and the long-press removal of members are shown.
	 */
	boolean isOwner = false;
	
	ParseObject parseGroup;
	
	LinearLayout groupUserList;
	
	/**
	 * True only while code, not the user, is setting the radio buttons, so onCheckedChanged does
	 * not open the confirm dialog for those changes.
	 */
	boolean isSystemChange = false;
	
	ParseObjectLocalDbUnit parseLocalDbUnit;
	/**
	 * Set from the intent in doOnCreate and not cleared here, so with it set every doOnResume
	 * fetches the group from the server before redrawing.
	 */
	boolean needUpdate = false; 
	
    /**
     * Confirm-dialog handler for the approval radio buttons. The positive button writes the
     * checked choice to the server; any other button puts the radios back to the stored
     * needOwnerYes value.
     */
    private DialogInterface.OnClickListener changeNeedOwnerYes = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(DialogInterface.BUTTON_POSITIVE == which){	
				baseActivity.myHandler.sendEmptyMessage(1);
				new Thread(){
				public void run(){
					boolean needOwnerYesValue = true;
					if(needOwnerNo.isChecked()){
						needOwnerYesValue = false;
					}
					try {
						// Fetch before editing so the flag and list changes apply to the server's
						// current copy of the group, not a possibly older local one.
						parseGroup.fetch();						
						parseGroup.put("needOwnerYes", needOwnerYesValue);
						//如果waitForYesList里面有成员，需要加入到group组里面来
						JSONArray waitList = parseGroup.getJSONArray("waitForYesList");
						JSONArray userList = parseGroup.getJSONArray("userInGroup");
						List<String> userIdList = parseGroup.getList("userInGroupID");
						// This runs for either new flag value. A JSON error on one entry skips
						// only that entry; the waiting lists are emptied all the same.
						for(int i = 0;i < waitList.length();i++){
							try {
								userIdList.add(waitList.getJSONObject(i).getString("facebookId"));
								userList.put(waitList.getJSONObject(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						parseGroup.put("userInGroupID", userIdList);
						parseGroup.put("waitForYesList", new JSONArray());
						parseGroup.put("waitForYesListId", new ArrayList<String>());
						parseGroup.save();
						ParseObjectLocalDbUnit.getInstance().saveParseObjectToLocal(parseGroup);
						baseActivity.showUpdateSuccessToast();
					} catch (ParseException e) {
						e.printStackTrace();
						baseActivity.myHandler.obtainMessage(102, getString(R.string.toast_message_operate_fail)).sendToTarget();
					}
    				// These are sent whether the save worked or failed. On a ParseException the
    				// local copy is not updated and message 102 carries the failure text; 105 then
    				// makes doHandleMessage run reFillData.
    				baseActivity.myHandler.sendEmptyMessage(2);
    				baseActivity.myHandler.sendEmptyMessage(105);
				}}.start();
			}else{
				//恢复
				isSystemChange = true;
				// The user has already moved the radio, so it is restored from the stored value;
				// isSystemChange keeps these setChecked calls from reopening the dialog.
				if(parseGroup.getBoolean("needOwnerYes")){
					needOwnerYes.setChecked(true);
					needOwnerNo.setChecked(false);
				}else{
					needOwnerYes.setChecked(false);
					needOwnerNo.setChecked(true);
				}
				isSystemChange = false;
			}
		}
    	
    };
	
	public GroupDetailMyView(BaseActivity baseActivity) {
		super(baseActivity);
		parseLocalDbUnit = ParseObjectLocalDbUnit.getInstance();
	}

	@Override
	public void doOnDestroy() {
	}

	@Override
	public void doOnCreate(Bundle savedInstanceState) {
		setViewByLayoutId(R.layout.group_detail);
		
		Intent intent = baseActivity.getIntent();
		Bundle bundle = intent.getExtras();
		// The group must already be in the local store. With no id or no local match, parseGroup
		// stays null and the activity finishes before any view is bound.
		if(bundle.getString("com.velretix.myprogram.voiceschedule.parseobject.group.id") != null){
			parseGroup = parseLocalDbUnit.getParseObjectFromObjectId("group", bundle.getString("com.velretix.myprogram.voiceschedule.parseobject.group.id"));
		}
		
		if(bundle.getBoolean("com.velretix.myprogram.voiceschedule.needUpdateParseObject")){
			needUpdate = true;
		}
		
		if(parseGroup == null){
			baseActivity.finish();
			return;
		}
		
		currentUser = ParseUser.getCurrentUser();
		
		ownerArea = view.findViewById(R.id.owner_area);
		groupOwner = view.findViewById(R.id.group_owner);
		needOwnerYes = view.findViewById(R.id.need_owner_yes);
		needOwnerYes.setOnCheckedChangeListener(this);
		needOwnerNo = view.findViewById(R.id.need_owner_yes_not);
		needOwnerNo.setOnCheckedChangeListener(this);
		groupPassword1 = view.findViewById(R.id.group_password_1);
		groupPassword2 = view.findViewById(R.id.group_password_2);
		waitingPeople = view.findViewById(R.id.waiting_people);
		waitingPeople.setOnClickListener(this);
		transformOwner = view.findViewById(R.id.transform_owner);
		transformOwner.setOnClickListener(this);
		
		TextView groupTitle = view.findViewById(R.id.group_title);
		groupTitle.setText(String.format(getString(R.string.group_detail_title_name), parseGroup.getString("title")));

		
		groupUserList = view.findViewById(R.id.group_user_list);
		
	}
	/**
	 * Confirm-dialog handler for removing the member last long-pressed in onLongClick.
	 */
	private DialogInterface.OnClickListener checkForRemoveUser = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(DialogInterface.BUTTON_POSITIVE == which){
				baseActivity.myHandler.sendEmptyMessage(1);
				// reFillData() below clears removeUser, so read the id before the thread runs
				final String removeUserId = removeUser.getTag().toString();
				new Thread(){
					public void run(){
						// ParseUnit performs the removal and returns the group object to keep; the
						// local copy is overwritten with it, and 11000 then reloads from the local
						// store and redraws.
						parseGroup = new ParseUnit(baseActivity).removeUserFromParseGroup(parseGroup, removeUserId);
						ParseObjectLocalDbUnit.getInstance().saveParseObjectToLocal(parseGroup);
						baseActivity.myHandler.sendEmptyMessage(11000);
	    				baseActivity.myHandler.sendEmptyMessage(2);
					}
				}.start();
			}
			// This runs for every button, so a cancelled removal also rebuilds the list and clears
			// removeUser.
			reFillData();
		}
		
	};
	
	@Override
	public void doOnStart() {
	}

	@Override
	public void doOnResume() {
		if (needUpdate) {
			// 重新从Parse获取数据
			new Thread() {
				public void run() {
					baseActivity.myHandler
							.sendEmptyMessage(1);
					try {
						parseGroup.fetch();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					baseActivity
							.myHandler
							.sendEmptyMessage(2);
					baseActivity
							.myHandler
							.sendEmptyMessage(105);
				}
			}.start();
		} else {
			reFillData();
		}
	}
	
	private void reFillData(){
		if(currentUser.getString("facebookId").equals(parseGroup.getString("ownerId"))){
			isOwner = true;
		}else{
			isOwner = false;
		}
		removeUser = null;
		if(isOwner){
			ownerArea.setVisibility(View.VISIBLE);
			//复位NeedOwner
			isSystemChange = true;
			if(parseGroup.getBoolean("needOwnerYes")){
				needOwnerYes.setChecked(true);
				needOwnerNo.setChecked(false);
			}else{
				needOwnerYes.setChecked(false);
				needOwnerNo.setChecked(true);
			}
			isSystemChange = false;
			// The button text is the number of ids in waitForYesListId; for example, three waiting
			// users show 3.
			waitingPeople.setText(String.valueOf(parseGroup.getList("waitForYesListId").size()));
			
		}else{
			ownerArea.setVisibility(View.GONE);
		}
	
		groupOwner.setText(parseGroup.getString("ownerName"));
		groupPassword1.setText(parseGroup.getString("password1"));
		groupPassword2.setText(parseGroup.getString("password2"));
		// Removes the earlier rows so repeated calls do not duplicate members.
		groupUserList.removeAllViews();
		JSONArray userInGroup = parseGroup.getJSONArray("userInGroup");
		if(userInGroup.length() > 0){
			for(int i = 0;i < userInGroup.length();i++){
				try {
					// A JSONException on one entry skips only that member's row.
					JSONObject jsonObject = userInGroup.getJSONObject(i);
					View innerView = layoutInflater.inflate(R.layout.group_list_user_item, null);
					TextView nameTextView = innerView.findViewById(R.id.user_name);
					nameTextView.setText(jsonObject.getString("name"));
					nameTextView.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					//设置移除用户方法
					if(isOwner){
						// Only the owner's view tags rows and sets the long-press handler. The tag
						// holds the member's facebookId, which onLongClick compares with ownerId
						// and checkForRemoveUser passes to the removal.
						nameTextView.setTag(jsonObject.getString("facebookId"));
						nameTextView.setOnLongClickListener(this);
					}
					groupUserList.addView(innerView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			// With no members, a single placeholder row with the no-user text is shown; it has no
			// tag and no long-press handler.
			View innerView = layoutInflater.inflate(R.layout.group_list_user_item, null);
			TextView nameTextView = innerView.findViewById(R.id.user_name);
			nameTextView.setText(R.string.alert_no_user_in_group);
			nameTextView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			groupUserList.addView(innerView);
		}
	
	}

	@Override
	public void doOnPause() {
	}

	@Override
	public void onClick(View v) {
		if(v == waitingPeople){
			// An empty waitForYesList shows an alert instead of the approval popup.
			JSONArray waitingList = parseGroup.getJSONArray("waitForYesList");
			if(waitingList.length() == 0){
				baseActivity.showAlert(getString(R.string.alert_group_detail_no_one_need_allow));
				return;
			}
			PopupForWaitingYes pcg = new PopupForWaitingYes(baseActivity, R.style.CustomDialogTheme,parseGroup);
			pcg.setContentView(R.layout.popup_for_waiting_yes);
			pcg.show();
			
				
		}else if(v == transformOwner){
			// A group whose userInGroupID holds only the owner has size 1, so the transfer is
			// refused and message 104 carries the no-user text.
			if(parseGroup.getList("userInGroupID").size() <= 1){
				Message msg = new Message();
				msg.what = 104;	
				msg.obj = baseActivity.getString(R.string.alert_no_user_in_group);
				
				baseActivity.myHandler.sendMessage(msg);
			}else{
			PopupForChangeOwner pcg = new PopupForChangeOwner(baseActivity, R.style.CustomDialogTheme,parseGroup);
			pcg.setContentView(R.layout.popup_for_change_owner);
			pcg.show();
			}
			
		}
		
	}
	
	

	@Override
	public void doHandleMessage(Message msg) {
		switch (msg.what) {
		case 105:
			reFillData();
			break;
		// Used after a member removal and after a menu refresh. Both paths write the group to the
		// local store first, so it is re-read from there by object id before redrawing.
		case 11000:
			baseActivity.myHandler.sendEmptyMessage(2);
			parseGroup = ParseObjectLocalDbUnit.getInstance().getParseObjectFromObjectId("group",parseGroup.getObjectId());
			reFillData();
			break;
		default:
			break;
		}
		
	}

	@Override
	public int getActiveTabInt() {
		return R.id.tab_group;
	}

	@Override
	public boolean doOnOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.parse_data_refresh:
			baseActivity.myHandler.sendEmptyMessage(1);
			
			// On success the fetched object is stored locally and becomes parseGroup; on failure
			// the old object is kept. Both cases send 11000, which re-reads and redraws.
			parseGroup.fetchInBackground(new GetCallback<ParseObject>(){

				@Override
				public void done(ParseObject object, ParseException e) {
					if(e == null){
						ParseObjectLocalDbUnit.getInstance().saveParseObjectToLocal(object);
						parseGroup = object;
					}
					baseActivity.myHandler.sendEmptyMessage(11000);
				}});
			break;
		}
		// Returns false for every item, including the refresh it handled.
		return false;
	}

	@Override
	public int getMenuId() {
		return R.menu.group_detail_refresh_parse_data;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a check made by the user opens the dialog; the callback for the button being
		// unchecked has isChecked false and is ignored. The dialog text depends on which button is
		// now checked.
		if(!isSystemChange && isChecked){
			String content = null;
			if(needOwnerNo.isChecked()){
				content = getString(R.string.change_need_owner_yes_content_to_no);
			}else{
				content = getString(R.string.change_need_owner_yes_content_to_yes);
			}
			
			baseActivity.showAlertWithTwoButton(getString(R.string.change_need_owner_yes_title), content, changeNeedOwnerYes);
		}
		
	}
	/**
	 * The name view last long-pressed by the owner; reFillData resets it to null.
	 */
	TextView removeUser;
	@Override
	public boolean onLongClick(View v) {
		removeUser = (TextView)v;
		//不能移除自己
		if(removeUser == null || (removeUser.getTag() != null && removeUser.getTag().equals(parseGroup.getString("ownerId")))){
			return true;
		}
		baseActivity.showAlertWithTwoButton(
				String.format(getString(R.string.alert_remove_user_from_group_title), removeUser.getText()),
				getString(R.string.alert_remove_user_from_group_content), checkForRemoveUser);
		return false;
	}
	
}
