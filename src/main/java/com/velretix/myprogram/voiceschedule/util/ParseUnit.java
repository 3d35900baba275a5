/*
 * Wraps the Parse backend for two kinds of records: "schedule" objects, which carry a title, time,
 * repeat value, optional zipped voice recording and share lists, and "group" objects identified by
 * a pair of random passwords. Schedules reach users through "fb"-prefixed id strings in "shareTo",
 * and appending a user's id to "downloadUserIds" hides a schedule from that user's later queries.
 * Groups keep JSON member arrays of {facebookId, name} beside plain id lists (userInGroup with
 * userInGroupID, waitForYesList with waitForYesListId), and each group change rewrites both lists
 * of a pair together. Some methods block on fetch, find or save in the calling thread, while
 * others start their own Thread and return at once. Results reach the UI only as Message objects
 * sent to the activity's myHandler.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.os.Message;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity used for string resources, file paths, DbUnit and the handler; static methods
 * take an activity argument only where they post messages.
 */
public class ParseUnit {

	private static final String LOG_TAG = "VoiceSchedule-ParseUnit";
	
	private BaseActivity baseActivity;
	
	/**
	 * Length given to GeneratorPasswordUtil for each of a group's two passwords; lookups always
	 * match both passwords of the pair together.
	 */
	public static final int GROUP_PASSWORD_LENGTH = 5;
	
	public ParseUnit(BaseActivity baseActivity) {
		super();
		this.baseActivity = baseActivity;
	}

	/**
	 * Builds and synchronously saves a "schedule", then flags the model as uploaded and stores it
	 * through DbUnit. Returns the saved object, or null after posting the upload-failure alert
	 * when zipping fails or any step throws. shareToFriends must not be null, because the names
	 * loop below calls length() with no null check. An entry without "facebookId" is left out of
	 * "shareTo" only, and one without "name" is left out of "shareToNames" only.
	 */
	public ParseObject addScheduleToParse(JSONArray shareToFriends, ScheduleModel scheduleModel) {
		ParseObject result = null;
		DbUnit dbUnit = DbUnit.getInstance(baseActivity);
		// Needs a logged-in user; the object id stored as "creatorId" is the key that
		// getScheduleFromMe queries on.
		ParseUser parseUser  = ParseUser.getCurrentUser();
		ParseObject parseObject = ParseObject.create("schedule");
		parseObject.put("creator", parseUser);
		parseObject.put("creatorId", parseUser.getObjectId());
		parseObject.put("creatorName", parseUser.getString("name"));
		parseObject.put("title", scheduleModel.getTitle());
		parseObject.put("scheduleTime", scheduleModel.getDate());
		parseObject.put("scheduleRepeat", scheduleModel.getRepeat());
		// Produces strings such as "fb123", the form getScheduleFromFriends searches for.
		parseObject.put("shareTo", convertFriendsToChannel(shareToFriends));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < shareToFriends.length(); i++) {
			try {
				JSONObject jObject = shareToFriends.getJSONObject(i);
				names.add(jObject.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		parseObject.put("shareToNames", names);
		// The download fields start empty; downloadSchedule and setNeverDownload append to them
		// later.
		parseObject.put("downloadUserNames", new ArrayList<String>());
		parseObject.put("downloadUserIds", new ArrayList<String>());
		parseObject.put("downloadCount", 0);
		InputStream inStream = null;
		try {
			// The voice file is optional: with no path or no file on disk, the schedule is saved
			// without "voiceFile".
			if (scheduleModel.getVoicePath() != null) {
				File voiceRecodeFile = new File(scheduleModel.getVoicePath());
				if (voiceRecodeFile.exists()) {
					// A recording named "rec.3gp" is zipped to "rec.3gp.zip" by ZipUnit.
					String zipFileName = voiceRecodeFile.getName() + ".zip";
					ZipUnit zipUnit = new ZipUnit(baseActivity);
					File voiceZipFile = zipUnit.zip(new String[] { voiceRecodeFile.getAbsolutePath() }, zipFileName);
					// When no zip file appears, the method returns before anything is saved; the
					// finally block still runs.
					if (voiceZipFile.exists()) {
						inStream = new FileInputStream(voiceZipFile);
					}else {
						String errorMessage = "can't zip recode file:" + voiceRecodeFile.getAbsolutePath();
						Log.e(LOG_TAG, errorMessage);
						showAlertUpdateFail();
						return null;
					}
					// The whole zip is read into memory; getBytesFromInputStream also closes the
					// stream.
					ParseFile voiceParseFile = new ParseFile(getBytesFromInputStream(inStream));
					parseObject.put("voiceFile", voiceParseFile);
				}
			}
			// The model is flagged and stored locally only after save succeeds, so a failed save
			// leaves the local record unflagged.
			parseObject.save();
			scheduleModel.setUploadToParse(true);
			dbUnit.saveOrUpdateScheduleModel(scheduleModel);
			result = parseObject;
		} catch (Exception e) {
			e.printStackTrace();
			showAlertUpdateFail();
			return null;
		}finally {
			try {
				inStream.close();
			} catch (Exception e2) {
				
			}
		}
		return result;
	}
	
	/**
	 * get schedule for download
	 * @param facebookId
	 * @return
	 */
	public List<ParseObject> getScheduleFromFriends(String facebookId) {
		// Returns schedules whose "shareTo" holds "fb" plus the given id and whose
		// "downloadUserIds" does not, so a schedule stops showing once this user downloads it or
		// opts out. Returns null when the blocking query fails.
		List<ParseObject> result = null;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("schedule");
		List<String> userList = new ArrayList<String>();
		// With one value in the list, the two constraints mean the array contains this id and the
		// array does not contain it.
		userList.add("fb" + facebookId);
		query.whereContainedIn("shareTo", userList);
		query.whereNotContainedIn("downloadUserIds", userList);
		try {
			result = query.find();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	public List<ParseObject> getScheduleFromMe(String parseUserObjectId) {
		// Matches the "creatorId" written by addScheduleToParse; the query blocks, and the result
		// is null on failure.
		List<ParseObject> result = null;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("schedule");
		query.whereEqualTo("creatorId", parseUserObjectId);
		try {
			result = query.find();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	private void showAlertUpdateFail() {
		// Posts code 104 with the zip-failure string, which addScheduleToParse sends for every
		// upload failure, not only zip errors.
		Message message = new Message();
		message.what = 104;
		message.obj = baseActivity.getString(
				R.string.parse_upload_fault_zip_file_failure);
		baseActivity.myHandler.sendMessage(message);
	}
	
	public byte[] getBytesFromInputStream(InputStream is) throws IOException {
        // Sizes the buffer from available(), which relies on the stream reporting its whole
        // remaining length, as a FileInputStream on a local file does. The loop then reads until
        // the buffer is full or EOF: for 3000 bytes, reads of 2048 and 952 bring offset to 3000
        // and end it.
        long length = is.available();
        if (length > Integer.MAX_VALUE) { throw new IOException("File too big"); }
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        // Reaching EOF early throws before close, which leaves closing to the caller's finally.
        if (offset < bytes.length) throw new IOException("Could not completely read file ");
        is.close();
        return bytes;
    }
	
	/**
	 * 從ParseObject建立ScheduleModel物件
	 * @param parseObject
	 * @return
	 */
	public ScheduleModel convertParseObjectToScheduleModel(ParseObject parseObject) {
		// Null input gives null. Otherwise the model is flagged as uploaded because it comes from
		// the server, and it takes its date, repeat and title from the object.
		ScheduleModel result = null;
		if (parseObject != null) {
			result = new ScheduleModel();
			result.setUploadToParse(true);
			result.setDate(parseObject.getDate("scheduleTime"));
			result.setRepeat(parseObject.getInt("scheduleRepeat"));
			result.setTitle(parseObject.getString("title"));
			// The File that ParseFileUnit.getParseFile returns for this object id is copied into
			// the app's files directory.
			if (parseObject.getParseFile("voiceFile") != null) {
				File unzippedFile = ParseFileUnit.getParseFile(
						baseActivity, parseObject.getObjectId(), 
						parseObject.getParseFile("voiceFile"));
				// Naming the copy by object id means fetching the same schedule again overwrites
				// the same file.
				File voiceFile = baseActivity.getFileStreamPath(parseObject.getObjectId());
				copyFile(unzippedFile, voiceFile);
				// copyFile deletes the destination on failure, so voicePath stays null when the
				// copy did not complete.
				if (voiceFile.exists()) {
					result.setVoicePath(voiceFile.getAbsolutePath());
				}
			}
		}
		return result;
	}
	
	/**
	 * Streams the source in 1 KB chunks, and FileOutputStream truncates any existing destination.
	 * Any exception deletes the destination so a partial copy is not left. Both streams are closed
	 * in finally, and close errors are ignored.
	 */
	private void copyFile(File sourceFile, File destFile) {
		InputStream from = null;
		FileOutputStream to = null;
		try {
			from = new FileInputStream(sourceFile);
			to = new FileOutputStream(destFile);
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = from.read(buffer)) != -1)
				to.write(buffer, 0, bytesRead); // write
			} catch (Exception e) {
			destFile.delete();
		} finally {
			try {
				from.close();
			} catch (Exception e2) {
				
			}
			try {
				to.close();
			} catch (Exception e2) {
				
			}
		}
	}
	
	public static void downloadSchedule(BaseActivity baseActivity, 
			final ParseObject parseObject) {
		// Returns at once; the background thread fetches the schedule and raises its count, for
		// example 2 to 3. It appends the user's name and "fb"-prefixed id to the download lists
		// and then saves in the background. A ParseException posts code 102 with the exception's
		// message.
		new Thread() {
			public void run() {
				ParseUser parseUser = ParseUser.getCurrentUser();
				try {
					// Fetching first makes the increment and the appends start from the server's
					// current values.
					parseObject.fetch();
					int downloadCount = parseObject.getInt("downloadCount");
					downloadCount++;
					parseObject.put("downloadCount", downloadCount);
					List<String> downloadUserNames = parseObject.getList("downloadUserNames");
					downloadUserNames.add(parseUser.getString("name"));
					parseObject.put("downloadUserNames", downloadUserNames);
					List<String> downloadUserIds = parseObject.getList("downloadUserIds");
					// This id is what makes getScheduleFromFriends exclude the schedule for this
					// user from now on.
					downloadUserIds.add("fb" + parseUser.getString("facebookId"));
					parseObject.put("downloadUserIds", downloadUserIds);
					parseObject.saveInBackground();
				} catch (ParseException e) {
					Message message = new Message();
					message.what = 102;
					message.obj = e.getMessage();
					baseActivity.myHandler.sendMessage(message);
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	public static List<String> convertFriendsToChannel() {
		// Reads the current user's "friends_list"; if that field is absent, the overload returns
		// an empty list.
		JSONArray friendList = ParseUser.getCurrentUser().getJSONArray("friends_list");
		return convertFriendsToChannel(friendList);
	}
	
	public static List<String> convertFriendsToChannel(JSONArray friendList) {
		// Keeps input order and prefixes each "facebookId" with "fb", so [{"facebookId":"123"}]
		// gives ["fb123"]. Entries that fail to parse are skipped, and a null array gives an empty
		// list.
		List<String> result = new ArrayList<String>();
		if (friendList != null) {
			for (int i = 0; i < friendList.length(); i++) {
				try {
					JSONObject jObject = friendList.getJSONObject(i);
					result.add("fb" + jObject.getString("facebookId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * 把目前用戶加入downloadUserIds, 讓這個schedule不再顯示給該用戶下載
	 * @param baseActivity
	 * @param parseObject
	 */
	public static void setNeverDownload(BaseActivity baseActivity,
			final ParseObject parseObject) {
		// Does nothing when the current user has no "facebookId". Otherwise a thread fetches the
		// schedule, appends the id and saves on that thread. Any exception posts code 102 with the
		// never-show failure string.
		ParseUser parseUser = ParseUser.getCurrentUser();
		if (parseUser.getString("facebookId") != null) {
			new Thread() {
				public void run() {
					try {
						parseObject.fetch();
						List<String> downloadUserIds = parseObject.getList("downloadUserIds");
						downloadUserIds.add("fb" + parseUser.getString("facebookId"));
						parseObject.put("downloadUserIds", downloadUserIds);
						parseObject.save();
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 102;
						msg.obj = baseActivity.getString(R.string.toast_set_never_show_fail);
						baseActivity.myHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/**
	 * 更新parse的schedule資料
	 * @param pObject
	 * @param friendsList
	 * @return
	 */
	public static ParseObject updateParseObject(ParseObject pObject, JSONArray friendsList) {
		// Fetches first so the other fields are current, then replaces "shareTo" and
		// "shareToNames" with lists built from friendsList rather than merging them. Saves while
		// blocking and returns the object, or null on ParseException. friendsList must not be null
		// for the names loop.
		ParseObject result = null;
		try {
			pObject.fetch();
			pObject.put("shareTo", convertFriendsToChannel(friendsList));
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < friendsList.length(); i++) {
				try {
					names.add(friendsList.getJSONObject(i).getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			pObject.put("shareToNames", names);
			pObject.save();
			result = pObject;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 建立群組
	 * @param title
	 * @param needOwnerYes
	 */
	public void createParseGroup(String title, boolean needOwnerYes) {
		// Creates the owner as the sole member in both userInGroup and userInGroupID, with empty
		// waiting lists. Saves while blocking; success posts code 10000 with the saved group, and
		// a ParseException shows the failure toast and sends empty message 2.
		ParseUser parseUser = ParseUser.getCurrentUser();
		ParseObject result = ParseObject.create("group");
		result.put("ownerId", parseUser.getString("facebookId"));
		result.put("ownerName", parseUser.getString("name"));
		JSONArray userInGroup = new JSONArray();
		JSONObject ownerInfo = new JSONObject();
		try {
			ownerInfo.put("facebookId", parseUser.getString("facebookId"));
			ownerInfo.put("name", parseUser.getString("name"));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		userInGroup.put(ownerInfo);
		result.put("userInGroup", userInGroup);
		result.put("title", title);
		result.put("waitForYesList", new JSONArray());
		result.put("needOwnerYes", needOwnerYes);
		String password1 = GeneratorPasswordUtil.generatorPassword(GROUP_PASSWORD_LENGTH);
		String password2 = GeneratorPasswordUtil.generatorPassword(GROUP_PASSWORD_LENGTH);
		boolean isPasswordOk = false;
		// Each pass runs one blocking query and redraws both passwords while a group already holds
		// the pair. A failed query also returns null, which ends the loop as if the pair were
		// unused.
		while (!isPasswordOk) {
			ParseObject checkParseObject = searchGroupByPassword(
					password1, password2);
			if (checkParseObject == null) {
				isPasswordOk = true;
			}else {
				password1 = GeneratorPasswordUtil.generatorPassword(GROUP_PASSWORD_LENGTH);
				password2 = GeneratorPasswordUtil.generatorPassword(GROUP_PASSWORD_LENGTH);
			}
		}
		result.put("password1", password1);
		result.put("password2", password2);
		
		List<String> userInGroupID = new ArrayList<String>();
		userInGroupID.add(parseUser.getString("facebookId"));
		result.put("userInGroupID", userInGroupID);
		result.put("waitForYesListId", new ArrayList<String>());
		
		try {
			result.save();
			Message message = new Message();
			message.obj = result;
			message.what = 10000;
			baseActivity.myHandler.sendMessage(message);
		} catch (ParseException e) {
			e.printStackTrace();
			showToastForOperateFail();
			baseActivity.myHandler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * 透過兩組密碼尋找群組
	 * @param pwd1
	 * @param pwd2
	 */
	public ParseObject searchGroupByPassword(String pwd1, String pwd2) {
		// Returns the first group matching both passwords, or null when none match or the query
		// fails. When several groups share the pair, every group after the first gets a new pair
		// on a background thread, so the returned group stays reachable by the pair. With three
		// matches, indexes 1 and 2 are re-keyed.
		ParseObject result = null;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("group");
		query.whereEqualTo("password1", pwd1);
		query.whereEqualTo("password2", pwd2);
		
		try {
			List<ParseObject> findResult = query.find();
			if (findResult.size() > 0 && findResult.get(0) != null) {
				if (findResult.size() > 1) {
					// 建立要重新改密碼的Group List
					final List<ParseObject> changeGroupPasswordList = new ArrayList<ParseObject>();
					for (int i = 1; i < findResult.size(); i++) {
						changeGroupPasswordList.add(findResult.get(i));
					}
					new Thread() {
						public void run() {
							// 重新設定密碼的method
							changeGroupPassword(baseActivity,
									changeGroupPasswordList);
						};
					}.start();
				}
				result = findResult.get(0);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 重新產生兩組密碼
	 * @param baseActivity
	 * @param groupList
	 */
	private void changeGroupPassword(BaseActivity baseActivity,
			List<ParseObject> groupList) {
		// Uses the same redraw loop as createParseGroup for each group, then saves. After each
		// save, the owner's "ownerId" and the group title go to a system push notification. A
		// failed save skips that group's push and moves on to the next group.
		for (Iterator iterator = groupList.iterator(); iterator.hasNext();) {
			ParseObject parseObject = (ParseObject) iterator.next();
			String password1 = GeneratorPasswordUtil.generatorPassword(GROUP_PASSWORD_LENGTH);
			String password2 = GeneratorPasswordUtil.generatorPassword(GROUP_PASSWORD_LENGTH);
			boolean isPasswordOk = false;
			while (!isPasswordOk) {
				ParseObject checkParseObject = searchGroupByPassword(
						password1, password2);
				if (checkParseObject == null) {
					isPasswordOk = true;
				}else {
					password1 = GeneratorPasswordUtil.generatorPassword(GROUP_PASSWORD_LENGTH);
					password2 = GeneratorPasswordUtil.generatorPassword(GROUP_PASSWORD_LENGTH);
				}
			}
			parseObject.put("password1", password1);
			parseObject.put("password2", password2);
			try {
				parseObject.save();
				// 發送推播系統處理重設密碼
				SendPushNotificationUnit pushNotificationUnit = 
						new SendPushNotificationUnit(baseActivity);
				pushNotificationUnit.sendPushNotificationForChangePasswordBySystem(
						parseObject.getString("ownerId"), parseObject.getString("title"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 處理用戶申請加入群組功能(做法需要群組Owner允許員)
	 * @param parseGroup
	 * @param joinUser
	 * @param isAllow
	 */
	public void processUserJoinParseGroup(final ParseObject parseGroup,
			final List<String> joinUser, boolean isAllow) {
		
		// Ignored unless both arguments are non-null and joinUser holds at least one id; the work
		// then runs on a new thread and the method returns at once.
		if (joinUser != null && parseGroup != null && joinUser.size() > 0) {
			new Thread() {
				public void run() {
					// 處理允許用戶加入群組
					try {
						// Fetching first means the lists rebuilt below reflect the server's
						// current state.
						parseGroup.fetch();
						JSONArray waitForYesList = 
								parseGroup.getJSONArray("waitForYesList");
						JSONArray currentUserInGroup =
								parseGroup.getJSONArray("userInGroup");
						List<String> currentUserInGroupIdList = 
								parseGroup.getList("userInGroupID");
						parseGroup.getList("userInGroupID");
						// 從等待允許的表單把指定的用戶拿掉
						JSONArray newWaitForYesList = new JSONArray();
						// Each waiting entry whose id is in joinUser is removed from the waiting
						// list. When isAllow is set, it is also appended to the members. With
						// waiting A, B, C and joinUser [B], the waiting list becomes A, C; B joins
						// when isAllow is true, and otherwise is only dropped.
						for (int i = 0; i < waitForYesList.length(); i++) {
							JSONObject select =
									waitForYesList.getJSONObject(i);
							boolean isRemove = false;
							for (Iterator iterator = joinUser.iterator(); iterator
									.hasNext();) {
								String object = (String) iterator.next();
								if (object.equals(
										select.getString("facebookId"))) {
									isRemove = true;
									break;
								}
							}
							if (isRemove) {
								if (isAllow) {
									currentUserInGroup.put(select);
									currentUserInGroupIdList.add(select.getString("facebookId"));
								}
							}else {
								newWaitForYesList.put(select);
							}
						}
						
						// The waiting id list is rebuilt from the remaining entries so it stays in
						// step with waitForYesList, while userInGroupID is only appended to.
						List<String> newWaitForYesListId = new ArrayList<String>();
						for (int i = 0; i < newWaitForYesList.length(); i++) {
							newWaitForYesListId.add(
									newWaitForYesList.getJSONObject(i).getString("facebookId"));
						}
						
						parseGroup.put("waitForYesList", newWaitForYesList);
						parseGroup.put("waitForYesListId", newWaitForYesListId);
						parseGroup.put("userInGroupID", currentUserInGroupIdList);
						parseGroup.put("userInGroup", currentUserInGroup);
						parseGroup.save();
						
						// The push is sent only on approval. After the save, the group is written
						// to the local store, then code 102 with the success string and empty
						// message 11000 are posted.
						if (isAllow) {
							SendPushNotificationUnit sendPushNotificationUnit = 
									new SendPushNotificationUnit(baseActivity);
							sendPushNotificationUnit.sendPushNotificationForJoinGroupSuccess(
									parseGroup, joinUser);
						}
						// 更新local db内容
						ParseObjectLocalDbUnit parseObjectLocalDbUnit = ParseObjectLocalDbUnit.getInstance();
						parseObjectLocalDbUnit.saveParseObjectToLocal(parseGroup);
						Message msg = new Message();
						msg.what = 102;
						msg.obj = baseActivity.getString(R.string.toast_parse_update_success);
						baseActivity.myHandler.sendMessage(msg);
						baseActivity.myHandler.sendEmptyMessage(11000);
						
					} catch (Exception e) {
						e.printStackTrace();
						showToastForOperateFail();
					}
				}
			}.start();
		}
	}
	
	/**
	 * 當用戶顯示要申請加入群組功能(做法需要群組Owner允許員)時使用
	 * @param parseGroup
	 */
	public void joinParseGroup(ParseObject parseGroup) {
		// Blocks on fetch and save. When "needOwnerYes" is set, the current user goes into the
		// waiting pair of lists, otherwise straight into the member pair. The id list check stops
		// a repeat call from adding the user twice. The owner push is sent only when the user was
		// added, and code 11002 with the group is posted either way. Any exception shows the
		// failure toast.
		try {
			ParseUser currentUser = ParseUser.getCurrentUser();
			parseGroup.fetch();
			JSONObject userInfo = new JSONObject();
			userInfo.put("facebookId", currentUser.getString("facebookId"));
			userInfo.put("name", currentUser.getString("name"));
			String keyName = null;
			String keyNameId = null;
			if (parseGroup.getBoolean("needOwnerYes")) {
				keyName = "waitForYesList";
				keyNameId = "waitForYesListId";
			}else {
				keyName = "userInGroup";
				keyNameId = "userInGroupID";
			}
			boolean alreadyExist = false;
			List<String> keyNameIdList = parseGroup.getList(keyNameId);
			for (Iterator iterator = keyNameIdList.iterator(); iterator.hasNext();) {
				String object = (String) iterator.next();
				if (object.equals(userInfo.getString("facebookId"))) {
					alreadyExist = true;
					break;
				}
			}
			if (!alreadyExist) {
				keyNameIdList.add(userInfo.getString("facebookId"));
				parseGroup.put(keyNameId, keyNameIdList);
				JSONArray waitList = parseGroup.getJSONArray(keyName);
				waitList.put(userInfo);
				parseGroup.put(keyName, waitList);
				parseGroup.save();
				SendPushNotificationUnit sendPushNotificationUnit = new SendPushNotificationUnit(baseActivity);
				sendPushNotificationUnit.sendPushNotificationForOwnerForSomeJoinGroupForAllow(parseGroup);
			}
			Message msg = new Message();
			msg.what = 11002;
			msg.obj = parseGroup;
			baseActivity.myHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			showToastForOperateFail();
		}
	}
	
	/**
	 * 排除一個用戶在群組內, 透過用戶Id來做判斷
	 * @param parseGroup
	 * @param removeUserId
	 * @return
	 */
	public ParseObject removeUserFromParseGroup(ParseObject parseGroup, String removeUserId) {
		// Returns the passed group on success and on ParseException alike, so failure shows only
		// through the toast. removeUserId must not be null.
		ParseObject result = parseGroup;
		try {
			parseGroup.fetch();
			JSONArray currentUserList = parseGroup.getJSONArray("userInGroup");
			JSONArray newUserList = new JSONArray();
			// Drops every entry with the given id; an entry that fails to parse is dropped as
			// well.
			for (int i = 0; i < currentUserList.length(); i++) {
				try {
					JSONObject jObject = currentUserList.getJSONObject(i);
					if (!removeUserId.equals(jObject.getString("facebookId"))) {
						newUserList.put(jObject);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			List<String> userListId = parseGroup.getList("userInGroupID");
			// Unlike the JSON array, only the first matching id is removed from the id list,
			// through the iterator in place.
			for (Iterator iterator = userListId.iterator(); iterator.hasNext();) {
				String object = (String) iterator.next();
				if (object.equals(removeUserId)) {
					iterator.remove();
					break;
				}
			}
			
			parseGroup.put("userInGroupID", userListId);
			parseGroup.put("userInGroup", newUserList);
			parseGroup.save();
			result = parseGroup;
		} catch (ParseException e) {
			e.printStackTrace();
			showToastForOperateFail();
		}
		return result;
	}
	
	/**
	 * 刪除對應的parseGroup
	 * @param parseGroup
	 * @param deleteMessage 
	 */
	public void deleteParseGroup(final ParseObject parseGroup, final String deleteMessage) {
		// Fetches, deletes the local copy, starts the delete push on its own thread with the
		// fetched object, then deletes on the server while blocking the caller. On a
		// ParseException from the server delete, the local copy is already gone.
		try {
			parseGroup.fetch();
			// 同步刪除Local Parse Object資料
			ParseObjectLocalDbUnit parseObjectLocalDbUnit = ParseObjectLocalDbUnit.getInstance();
			parseObjectLocalDbUnit.deleteParseObjectFromLocal(parseGroup);
			// 以新Thread送出deleteGroup訊息
			new Thread() {
				public void run() {
					SendPushNotificationUnit sendPushNotificationUnit = new SendPushNotificationUnit(baseActivity);
					sendPushNotificationUnit.sendPushNotificationForDeleteGroup(parseGroup, deleteMessage);
				};
			}.start();
			// 刪除資料同時訊息推播
			parseGroup.delete();
		} catch (ParseException e) {
			e.printStackTrace();
			showToastForOperateFail();
		}
	}
	
	/**
	 * 顯示操作失敗的訊息
	 */
	private void showToastForOperateFail() {
		// Every code 102 message in this class carries a displayable String in obj: the caught
		// message in downloadSchedule, string resources elsewhere.
		Message msg = new Message();
		msg.what = 102;
		msg.obj = baseActivity.getString(R.string.toast_message_operate_fail);
		baseActivity.myHandler.sendMessage(msg);
	}
	
	/**
	 * 取得parseuser有加入的group
	 * @return
	 */
	public List<ParseObject> syncParseGroup() {
		// Combines two queries with OR, so the result holds groups where the current user is a
		// member or is waiting for approval. The query blocks, and the result is null on failure.
		List<ParseObject> result = null;
		String facebookId = ParseUser.getCurrentUser().getString("facebookId");
		
		ArrayList<ParseQuery<ParseObject>> allQueryList = new ArrayList<ParseQuery<ParseObject>>();
		ParseQuery<ParseObject> query1 = ParseQuery.getQuery("group");
		List<String> facebookIdList1 = new ArrayList<String>();
		facebookIdList1.add(facebookId);
		query1.whereContainedIn("userInGroupID", facebookIdList1);
		
		ParseQuery<ParseObject> query2 = ParseQuery.getQuery("group");
		List<String> facebookIdList2 = new ArrayList<String>();
		facebookIdList2.add(facebookId);
		query2.whereContainedIn("waitForYesListId", facebookIdList2);
		allQueryList.add(query1);
		allQueryList.add(query2);
		
		ParseQuery<ParseObject> finalQuery = ParseQuery.or(allQueryList);
		try {
			result = finalQuery.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static List<ParseObject> fillCanShareGroup(List<ParseObject> parseObjectList) {
		// Keeps, in input order, the groups whose userInGroupID holds the current user's id; the
		// break adds each group at most once. The input list must not be null.
		String facebookId = ParseUser.getCurrentUser().getString("facebookId");
		List<ParseObject> result = new ArrayList<ParseObject>();
		for (int i = 0; i < parseObjectList.size(); i++) {
			ParseObject parseGroup = parseObjectList.get(i);
			List<String> userInGroup = parseGroup.getList("userInGroupID");
			for (Iterator iterator = userInGroup.iterator(); iterator.hasNext();) {
				String string = (String) iterator.next();
				if (facebookId.equals(string)) {
					result.add(parseGroup);
					break;
				}
			}
		}
		return result;
	}
	
	public static List<ParseObject> fillWaitingGroup(List<ParseObject> parseObjectList) {
		// Keeps the groups whose waitForYesListId holds the current user's id, in the same way as
		// fillCanShareGroup; a group present in both id lists appears in both results.
		String facebookId = ParseUser.getCurrentUser().getString("facebookId");
		List<ParseObject> result = new ArrayList<ParseObject>();
		for (int i = 0; i < parseObjectList.size(); i++) {
			ParseObject parseGroup = parseObjectList.get(i);
			List<String> waitingList = parseGroup.getList("waitForYesListId");
			for (Iterator iterator = waitingList.iterator(); iterator.hasNext();) {
				String string = (String) iterator.next();
				if (facebookId.equals(string)) {
					result.add(parseGroup);
					break;
				}
			}
		}
		return result;
	}
	
}
