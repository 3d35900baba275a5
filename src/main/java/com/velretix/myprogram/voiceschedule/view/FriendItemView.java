/*
 * A list row for a friend, built by inflating friend_item into this LinearLayout and holding its
 * check box, picture and name views. The context is cast to BaseActivity, so a constructor given
 * any other Context throws ClassCastException. The click handler has an empty body.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;

import org.json.JSONObject;

public class FriendItemView extends LinearLayout implements View.OnClickListener {
	PlayVoiceUtil playVoiceUtil;
	BaseActivity baseActivity;

	private JSONObject object;
	private CheckBox checkBox;
	private CircleImageView image;
	private TextView name;

	public FriendItemView(Context context) {
		super(context);
		baseActivity = (BaseActivity) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.friend_item, this);
		checkBox = findViewById(R.id.check_friend);
		image = findViewById(R.id.user_pic);
		name = findViewById(R.id.friend_name);
	}

	@Override
	public void onClick(View view) {

	}

}
