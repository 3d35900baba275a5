/*
 * Wraps Parse local-datastore operations behind one lazily created instance: pinning objects,
 * fetching one by class name and object id, unpinning in the background, and listing a class.
 * Every query is limited with fromLocalDatastore, so these reads use the local store, not the
 * server. The synchronous calls catch their exceptions and print them, returning null or an empty
 * list instead.
 */
package com.velretix.myprogram.voiceschedule.db;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse 物件在本地進行操作
 */
public class ParseObjectLocalDbUnit {

	private static ParseObjectLocalDbUnit dbUnit;

	public static ParseObjectLocalDbUnit getInstance() {
		if (dbUnit == null) {
			dbUnit = new ParseObjectLocalDbUnit();
		}
		return dbUnit;
	}

	private ParseObjectLocalDbUnit() {
	}

	/**
	 * 放入Parse本地儲存
	 * 
	 * @param object
	 */
	public void saveParseObjectToLocal(ParseObject object) {
		try {
			// pin() blocks the calling thread. A failure is printed and swallowed, so the caller
			// cannot tell whether the object was stored.
			object.pin();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 透過parse.objectId 來找出 parse物件
	 * 
	 * @param className
	 * @param objectId
	 * @return 找不到或有例外時回傳null
	 */
	public ParseObject getParseObjectFromObjectId(String className,
			String objectId) {
		// Null arguments return null without running a query.
		if (className == null || objectId == null)
			return null;
		ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
		query.fromLocalDatastore();
		ParseObject returnObject = null;
		try {
			returnObject = query.get(objectId);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return returnObject;
	}

	/**
	 * 在背景將 ParseObject 從本地儲存移除
	 * 
	 * @param object
	 */
	public void deleteParseObjectFromLocal(ParseObject object) {
		if (object != null) {
			// Returns before the unpin finishes, and its outcome is not reported.
			object.unpinInBackground();
		}
	}

	/**
	 * 在此表中取得全部 object
	 * 
	 * @param className
	 * @param sortKey
	 *            傳入想要排序的 key(ex: createdAt or time...etc)
	 * @return 有例外時回傳null
	 */
	public List<ParseObject> getAllParseObject(String className,
			String sortKey) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
		query.fromLocalDatastore();
		// The sort is always descending; a null key leaves the store's own order.
		if (sortKey != null)
			query.orderByDescending(sortKey);
		List<ParseObject> parseObjectList = null;
		try {
			parseObjectList = query.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Null after a ParseException, unlike the two methods below, which return an empty list.
		return parseObjectList;
	}

	@Deprecated
	public List<ParseObject> getAllParseObjectCanShare(String className,
			String sortKey) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
		query.fromLocalDatastore();
		ParseUser user = ParseUser.getCurrentUser();
		List<String> list = new ArrayList<String>();
		// The current user's "facebookId" is the one value matched against "userInGroupID". With
		// no logged-in user, getCurrentUser returns null and this line throws.
		list.add(user.getString("facebookId"));
		query.whereContainedIn("userInGroupID", list);
		if (sortKey != null)
			query.orderByDescending(sortKey);
		List<ParseObject> parseObjectList = null;
		try {
			parseObjectList = query.find();
		} catch (ParseException e) {
			e.printStackTrace();
			parseObjectList = new ArrayList<ParseObject>();
		}
		return parseObjectList;
	}
	
	@Deprecated
	public List<ParseObject> getAllParseObjectForWaiting(String className,
			String sortKey){
		ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
		query.fromLocalDatastore();
		ParseUser user = ParseUser.getCurrentUser();
		List<String> list = new ArrayList<String>();
		list.add(user.getString("facebookId"));
		// Same match as above, but against "waitForYesListId".
		query.whereContainedIn("waitForYesListId", list);
		if (sortKey != null)
			query.orderByDescending(sortKey);
		List<ParseObject> parseObjectList = null;
		try {
			parseObjectList = query.find();
		} catch (ParseException e) {
			e.printStackTrace();
			parseObjectList = new ArrayList<ParseObject>();
		}
		return parseObjectList;
	}

}
