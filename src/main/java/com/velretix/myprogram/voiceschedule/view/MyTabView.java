package com.velretix.myprogram.voiceschedule.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.R;

public class MyTabView extends FrameLayout {
	private int tabDrawId = -1;
	private int tabTextId = -1;
	private ImageButton button;
	private View bottomLine;
	private TextView text;
	public MyTabView(Context context, AttributeSet attrs) {
		super(context,attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.MyTabView);
		try{
			// The indexes follow the order of R.styleable.MyTabView. -1 means the attribute is
			// absent, and the image or text is then hidden. recycle() is in finally so the
			// TypedArray is released even if a read fails.
			tabDrawId = a.getResourceId(R.styleable.MyTabView_tabImage, -1);
			tabTextId = a.getResourceId(R.styleable.MyTabView_tabText, -1);
		}finally{
			a.recycle();
		}

		inflate(context, R.layout.custom_tab, this);
		button = findViewById(R.id.tab_image);
		bottomLine = findViewById(R.id.buttom_line);
		text = findViewById(R.id.tab_text);		

		if(tabDrawId != -1) {
			button.setImageDrawable(context.getResources().getDrawable(tabDrawId));
		} else {
			button.setVisibility(View.GONE);
		}

		if(tabTextId != -1) {
			text.setText(tabTextId);
		} else {
			text.setVisibility(View.GONE);
		}
	}

	/**
	 * The selected tab gets a light blue background and a visible bottom line. INVISIBLE, unlike
	 * GONE, keeps the line's space, so the tab height stays the same.
	 */
	public void showBottomLine(boolean needShow){
		if(needShow){
			setBackgroundColor(getResources().getColor(R.color.LIGHT_BLUE));
			bottomLine.setVisibility(View.VISIBLE);
		} else {
			setBackgroundColor(getResources().getColor(android.R.color.transparent));
			bottomLine.setVisibility(View.INVISIBLE);
		}
		invalidate();
		requestLayout();	
	}
}
