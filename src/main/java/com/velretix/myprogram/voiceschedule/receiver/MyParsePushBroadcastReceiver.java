/*
 * Handles taps on Parse push notifications by opening MainActivity in a new task. The screen is
 * chosen from the "action" field of the JSON payload in the com.parse.Data extra. Group-deletion
 * pushes also remove the matching group object from the local store before the screen opens. The
 * activity is started whatever the payload holds, so an unknown action opens MainActivity with no
 * view_name extra.
 */
package com.velretix.myprogram.voiceschedule.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MyParsePushBroadcastReceiver extends ParsePushBroadcastReceiver{
	
	@Override
	protected Class<? extends Activity> getActivity(Context context,
			Intent intent) {
		// Names MainActivity as the activity the Parse base receiver uses for these pushes.
		return MainActivity.class;
	}
	
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		
		Intent activityIntent = new Intent(context, MainActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			//取出com.parse.Data的消息内容
			JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			
			//看是哪种action
			String action = jsonObject.getString("action");
			
			// The action checks are separate ifs, but one action string can equal at most one of
			// them, so at most one block fills the intent.
			if("com.velretix.myprogram.voiceschedule.updateFriends".equals(action)){
				
				//当有好友更新好友列表，本人会收到推播消息，
				//若点开，则跳到主界面并带上更新好友的标记。
				activityIntent.putExtra("view_name", "MainMyView");
				Bundle bundle = new Bundle();
				bundle.putBoolean("updateFriend",true);
				activityIntent.putExtras(bundle);
			}
			
			if("com.velretix.myprogram.voiceschedule.shareSchedule".equals(action)){
				
				//当有好友分享行程，本人会收到推播消息，
				//若点开，则跳到好友行程界面
				activityIntent.putExtra("view_name", "ParseScheduleMyView");
				Bundle bundle = new Bundle();
				bundle.putBoolean("mySchedule",false);
				activityIntent.putExtras(bundle);
			}
			
			if("com.velretix.myprogram.voiceschedule.deleteGroup".equals(action)){
				
				//取得关联的parseobject objectId，拿本机database的ParseObject，并删除他
				
				String tcjExtraData = jsonObject.getString("tcjExtraData");
				
					if(tcjExtraData!=null){
						//那这时就有PARSEOBJECTID，可以拿来当删除的条件
						ParseObjectLocalDbUnit parseObjectLocalDbUnit = ParseObjectLocalDbUnit.getInstance();
						//找到地目标，删除
						parseObjectLocalDbUnit.deleteParseObjectFromLocal(parseObjectLocalDbUnit.getParseObjectFromObjectId("group", tcjExtraData));
					}
				// The user lands on the group list with GROUP_CAN_SHARE set to true whether or not
				// a local object was deleted.
				activityIntent.putExtra("view_name", "GroupListMyView");
				Bundle bundle = new Bundle();
				bundle.putBoolean("com.velretix.myprogram.voiceschedule.GROUP_CAN_SHARE",true);
				intent.putExtras(bundle);
				activityIntent.putExtras(bundle);
			}
			
			//有人申请加入群组时，推播让该群组的召集人打开群组详情并更新。
			if("com.velretix.myprogram.voiceschedule.someOneNeedYourAllow".equals(action)){
				// tcjExtraData carries the group's objectId, and the detail screen receives it
				// along with a flag asking it to refresh that object.
				String tcjExtraData = jsonObject.getString("tcjExtraData");
				
				activityIntent.putExtra("view_name", "GroupDetailMyView");
				Bundle bundle = new Bundle();
				
				if(tcjExtraData!=null){
					//在bundle放上群组的ObjectId，并标记需要更新
					bundle.putString("com.velretix.myprogram.voiceschedule.parseobject.group.id",tcjExtraData);
					bundle.putBoolean("com.velretix.myprogram.voiceschedule.needUpdateParseObject", true);
				}
				
				intent.putExtras(bundle);
				activityIntent.putExtras(bundle);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs after the try, so malformed JSON or a missing field still opens MainActivity,
		// carrying only the extras added before the failure.
		context.startActivity(activityIntent);
	}
	
}
