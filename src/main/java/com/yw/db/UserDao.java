/*
 * Saves the logged-in user and its groups in the users table and reads them back, either as User
 * objects or as group rows of the device tree. save first tries an update by UserID and inserts
 * only when no row matched. query maps the matching rows in insertion order, and toItem turns a
 * user into a type 0 tree row.
 */
package com.yw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.yw.model.ListItem;
import com.yw.model.User;
import com.yw.weilishi.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The user table: the logged-in account and its groups, read back as the device tree's group
 * rows.
 */
public class UserDao {
	private static final String TABLE = "users";

	/**
	 * Stores the user: a new id is inserted, a known one has its set fields replaced.
	 */
	public void save(User user) {
		// A row count of zero means the id is not stored yet, and UserID is added only for that
		// insert.
		if (update(user.getId(), user) == 0) {
			ContentValues values = toValues(user);
			values.put("UserID", user.getId());
			App.getDatabase().insert(TABLE, null, values);
		}
	}

	public int update(int userId, User user) {
		return update(userId, toValues(user));
	}

	public int update(int userId, ContentValues values) {
		return App.getDatabase().update(TABLE, values, "UserID=?", new String[] { String.valueOf(userId) });
	}

	public boolean contains(int userId) {
		// Runs the same query as getUser and only checks whether a row came back.
		return !query("UserID=?", String.valueOf(userId)).isEmpty();
	}

	/**
	 * The stored user; an unknown id gives an empty user (level 0), as a root group's parent is
	 * not stored.
	 */
	public User getUser(int userId) {
		List<User> users = query("UserID=?", String.valueOf(userId));
		return users.isEmpty() ? new User() : users.get(0);
	}

	/**
	 * The tree row (type 0) of the stored user.
	 */
	public ListItem getItem(int userId) {
		return toItem(getUser(userId));
	}

	/**
	 * The tree rows of the groups directly under the given one, in stored order.
	 */
	public List<ListItem> getChildItems(int parentId) {
		List<ListItem> items = new ArrayList<ListItem>();
		for (User user : query("ParentID=?", String.valueOf(parentId))) {
			items.add(toItem(user));
		}
		return items;
	}

	public void deleteAll() {
		App.getDatabase().delete(TABLE, null, null);
	}

	/**
	 * Name, parent and selection are put only when set, but Level is always put. Any save or
	 * update therefore writes the user's level, even its default.
	 */
	private ContentValues toValues(User user) {
		ContentValues values = new ContentValues();
		if (user.getName() != null) values.put("UserName", user.getName());
		if (user.getParentId() != null) values.put("ParentID", user.getParentId());
		if (user.getIsSelected() != null) values.put("IsSelected", user.getIsSelected());
		values.put("Level", user.getLevel());
		return values;
	}

	private ListItem toItem(User user) {
		ListItem item = new ListItem();
		item.type = 0;
		item.user = user;
		item.level = user.getLevel();
		// A null or empty parent id gives 0; any other text must parse as a number.
		item.parentId = TextUtils.isEmpty(user.getParentId()) ? 0 : Integer.parseInt(user.getParentId());
		// Only "1" reads as selected; null reads as not selected.
		item.selected = "1".equals(user.getIsSelected());
		return item;
	}

	private List<User> query(String selection, String arg) {
		List<User> users = new ArrayList<User>();
		// Ordering by rowid follows insertion order, and the argument fills the ? in the
		// selection.
		Cursor cursor = App.getDatabase().query(TABLE, null, selection, new String[] { arg }, null, null, "rowid");
		while (cursor.moveToNext()) {
			User user = new User();
			user.setId(cursor.getInt(cursor.getColumnIndex("UserID")));
			user.setName(cursor.getString(cursor.getColumnIndex("UserName")));
			user.setParentId(cursor.getString(cursor.getColumnIndex("ParentID")));
			user.setIsSelected(cursor.getString(cursor.getColumnIndex("IsSelected")));
			user.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
			users.add(user);
		}
		cursor.close();
		return users;
	}
}
