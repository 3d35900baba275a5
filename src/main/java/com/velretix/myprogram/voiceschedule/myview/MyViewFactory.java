/*
 * Loads the named class from this package by reflection and calls its public BaseActivity
 * constructor; any lookup or construction failure propagates as an exception.
 */
package com.velretix.myprogram.voiceschedule.myview;

import com.velretix.myprogram.voiceschedule.BaseActivity;

import java.lang.reflect.Constructor;

public class MyViewFactory {

	public static MyView getMyViewInstance(BaseActivity baseActivity, String viewName) throws Exception{
		Class<?> c = Class.forName(MyViewFactory.class.getPackage().getName() + "." + viewName);
		
		Constructor<?> constructor = c.getConstructor(BaseActivity.class);
		return (MyView) constructor.newInstance(baseActivity);
	}
	
}
