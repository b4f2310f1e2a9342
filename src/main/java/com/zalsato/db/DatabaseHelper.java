package com.zalsato.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalsato.model.BookList;
import com.zalsato.model.DownLoadBook;
import com.zalsato.model.Episode;
import com.zalsato.model.RecentLook;
import com.zalsato.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes onUpgrade run on any file
	 * created with a lower number, so every schema change needs a bump here and a matching step in
	 * onUpgrade.
	 */
	private static final int version = 3;
	/**
	 * File name of the store. Changing it makes the helper open a new, empty file instead of the
	 * existing data.
	 */
	private static final String NAME = "acf.db";

	public DatabaseHelper(Context context) {
		super(context, NAME, null, version);
	}

	/**
	 * Runs when a new file is first opened, and again from onUpgrade. Every statement uses "if not
	 * exists", so running it again leaves existing tables and rows as they are. The positional
	 * INSERT ... VALUES(null, ...) statements below depend on the column order declared here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("Create table if not exists download(ids integer primary key autoincrement,id varchar(50),json text)");
		// No insert in this class sets pause, so it stays null until updateToDownLoadPause writes
		// it.
		db.execSQL("Create table if not exists todownload(ids integer primary key autoincrement,id varchar(50),bookid varchar(200),name varchar(200),ep varchar(200),epnum varchar(50),currentep varchar(200),isover varchar(50),pause varchar(50))");
		db.execSQL("Create table if not exists collect(id integer primary key autoincrement,name varchar(20),url varchar(200),image varchar(200))");
		// queryPreLook(name, db) reads columns 1 and 2 by position, which in this order are name
		// and ep.
		db.execSQL("Create table if not exists prelook(id integer primary key autoincrement,name varchar(200),ep varchar(200),image varchar(500),url varchar(200))");
		// over and currentep are text; addEpisode starts them at "false" and "0".
		db.execSQL("Create table if not exists episode(ids integer primary key autoincrement,id varchar(40),num varchar(40),link varchar(40),json text,over varchar(10),currentep varchar(50))");
		// addPaihang inserts only into an empty table and otherwise updates, so this table holds
		// at most one row.
		db.execSQL("Create table if not exists paihang(ids integer primary key autoincrement,json text)");
		db.execSQL("Create table if not exists search(ids integer primary key autoincrement,name varchar(100))");
		db.execSQL("Create table if not exists recipe(id integer primary key autoincrement,name varchar(200),url varchar(200))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 had no bookid, and it is added last. onCreate then adds any table a later
		// version brought (recipe).
		if (oldVersion < 2)
			db.execSQL("alter table todownload add column bookid  varchar(200);");
		// Runs after the alter, so the "if not exists" statements skip tables the file already has
		// and create only the ones that are missing.
		onCreate(db);
	}

	/**
	 * Deletes every collect row whose name matches. String.valueOf turns a null name into the text
	 * "null", so a null argument matches only a row whose stored name is that literal text.
	 */
	public void deleteCollect(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from collect where name=?",
					new Object[] { String.valueOf(name) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Same pattern as deleteCollect, applied to prelook, so the item drops out of queryPreLook's
	 * recent list.
	 */
	public void deletePrelook(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from prelook where name=?",
					new Object[] { String.valueOf(name) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Returns every collected book, newest first, because the autoincrement id grows with each
	 * insert. The url column is copied into the BookList id field. An empty table gives an empty
	 * list.
	 */
	public List<BookList> queryCollect() {
		SQLiteDatabase db = this.getWritableDatabase();
		List<BookList> list = new ArrayList<BookList>();
		Cursor c = db.rawQuery("SELECT * FROM collect order by id desc", null);
		while (c.moveToNext()) {
			BookList nr = new BookList();
			nr.setId(c.getString(c.getColumnIndex("url")));
			nr.setName(c.getString(c.getColumnIndex("name")));
			nr.setImage(c.getString(c.getColumnIndex("image")));
			list.add(nr);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * Inserts only when no row has this name, so a second call with the same name but a different
	 * url or image changes nothing. The passed db is closed after an insert and left open when the
	 * name already exists.
	 */
	public void addCollect(String name, String url, String image,
			SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT * FROM collect where name=?",
				new String[] { String.valueOf(name) });
		if (c.getCount() == 0) {
			db.beginTransaction();
			try {
				// The null first value lets the autoincrement id take the next number. The
				// remaining arguments must follow the column order name, url, image.
				db.execSQL(
						"INSERT INTO collect VALUES(null, ?,?,?)",
						new Object[] { name, url, image });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		c.close();
	}

	/**
	 * Returns at most 20 terms, latest first by ids. addSearch skips duplicates, so a term
	 * searched again keeps its original position. For example, a term first added 25 searches ago
	 * stays hidden even after it is searched again.
	 */
	public List<String> querySearch() {
		SQLiteDatabase db = this.getWritableDatabase();
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT * FROM search order by ids desc limit 20 ", null);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		db.close();
		return names;
	}
	/**
	 * Clears the whole search history in one statement.
	 */
	public void deleteSearch() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from search ");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * Deduplicates by exact text. SQLite's default comparison is case-sensitive, so "Cat" and
	 * "cat" become two rows. Rows beyond the newest 20 stay in the table but are never returned by
	 * querySearch.
	 */
	public void addSearch(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM search where name=?",
				new String[] { String.valueOf(name) });
		if (c.getCount() == 0) {
			db.beginTransaction();
			try {
				db.execSQL(
						"INSERT INTO search VALUES(null, ?)",
						new Object[] {  name });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		c.close();
		db.close();
	}

	/**
	 * Inserts a recipe only when the name is new. An existing name keeps its first url.
	 */
	public void addRecipe(String name, String url, SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT * FROM recipe where name=?",
				new String[] { String.valueOf(name) });
		if (c.getCount() == 0) {
			db.beginTransaction();
			try {
				db.execSQL("INSERT INTO recipe VALUES(null, ?,?)", new Object[] {
						name, url });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		c.close();
	}

	/**
	 * Returns how many collect rows have this name, so callers can treat any value above 0 as
	 * collected. This overload leaves the passed db open.
	 */
	public int queryCollect(String name, SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT * FROM collect where name=?",
				new String[] { String.valueOf(name) });
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Returns a two-element array {name, ep} read by column position, so reordering the prelook
	 * columns changes what comes back. Both elements stay null when no row matches, because the
	 * count check stops getString from running on an empty cursor.
	 */
	public String[] queryPreLook(String name, SQLiteDatabase db) {
		Cursor c = null;
		String[] preLook = new String[2];
		try {

			c = db.rawQuery("SELECT * FROM prelook where name=?",
					new String[] { String.valueOf(name) });
			c.moveToFirst();
			if (c.getCount() > 0) {
				preLook[0] = c.getString(1);
				preLook[1] = c.getString(2);
			}

		} finally {
			if (c != null)
				c.close();
			db.close();
		}
		return preLook;
	}

	/**
	 * Returns up to 20 entries by id, newest first. addPreLook updates ep in place without
	 * changing id, so a revisited item keeps its original place in this list.
	 */
	public List<RecentLook> queryPreLook(SQLiteDatabase db) {
		List<RecentLook> recentLooks = new ArrayList<RecentLook>();

		Cursor c = db.rawQuery("SELECT * FROM prelook order by id desc limit 20 ",
				null);
		while (c.moveToNext()) {
			RecentLook nr = new RecentLook();
			nr.setName(c.getString(c.getColumnIndex("name")));
			nr.setNum(c.getString(c.getColumnIndex("ep")));
			nr.setImage(c.getString(c.getColumnIndex("image")));
			nr.setUrl(c.getString(c.getColumnIndex("url")));
			recentLooks.add(nr);
		}
		c.close();
		db.close();
		return recentLooks;
	}

	/**
	 * Returns the json of the first paihang row, or null when the table is empty.
	 */
	public String queryPaihang() {
		String json = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM paihang", null);
		if (c.moveToNext()) {
			json = c.getString(c.getColumnIndex("json"));
		}
		c.close();
		db.close();
		return json;
	}

	/**
	 * Keeps a single cached row. It inserts when the table is empty; otherwise an update with no
	 * where clause rewrites every row, which keeps the count at one.
	 */
	public void addPaihang(String json) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM paihang", null);
		if (c.getCount() == 0) {
			db.beginTransaction();
			try {
				db.execSQL("INSERT INTO paihang VALUES(null, ?)",
						new Object[] { json });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} else {
			db.beginTransaction();
			try {
				db.execSQL("update paihang set json=?", new Object[] { json });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		c.close();
	}

	/**
	 * Upserts by name. When the row already exists only ep changes; image and url keep the values
	 * from the first call.
	 */
	public void addPreLook(String name, String ep, String image, String url,
			SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT * FROM prelook where name=?",
				new String[] { String.valueOf(name) });
		if (c.getCount() == 0) {
			db.beginTransaction();
			try {
				db.execSQL(
						"INSERT INTO prelook VALUES(null, ?,?,?,?)",
						new Object[] { name, ep, image, url });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} else {
			db.beginTransaction();
			try {
				db.execSQL("update prelook set ep=? where name=?",
						new Object[] { ep, String.valueOf(name) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		c.close();
	}

	/**
	 * Upserts by id. A new id inserts a row, and an existing id has its json replaced.
	 */
	public void addDownLoad(String id, String json) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM download where id=?",
				new String[] { String.valueOf(id) });
		if (c.getCount() == 0) {
			db.beginTransaction();
			try {
				db.execSQL("INSERT INTO download VALUES(null, ?,?)",
						new Object[] { id, json });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}

		} else {
			db.beginTransaction();
			try {
				db.execSQL("update download set json=? where id=?",
						new Object[] { json, String.valueOf(id) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		c.close();
		db.close();
	}

	/**
	 * Returns the stored json for this id, or null when no download row has it.
	 */
	public String queryDownLoad(String id) {
		String jsonStr = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = this.getWritableDatabase();
			c = db.rawQuery("SELECT * FROM download where id=?",
					new String[] { String.valueOf(id) });
			if (c.moveToNext()) {
				jsonStr = c.getString(c.getColumnIndex("json"));
			}
		} finally {
			c.close();
			db.close();
		}
		return jsonStr;
	}

	/**
	 * Builds one cache directory path per episode row whose json parses and has integer cid and
	 * bid. It joins cid then bid with no separator, so cid 12 and bid 345 give
	 * /mnt/sdcard/kmh/12345cache. Rows with null, empty or unparsable json, or missing either key,
	 * are skipped. Finished and unfinished episodes are both included.
	 */
	public List<String> queryNotCache() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			List<String> list = new ArrayList<String>();
			Cursor c = db.rawQuery("SELECT * FROM episode", null);
			while (c.moveToNext()) {
				String jsonStr = c.getString(c.getColumnIndex("json"));
				if (jsonStr!=null) {
					try {
						if(jsonStr.equals("")) continue;
						JSONObject jsonObject = new JSONObject(jsonStr);

						try {
							String bid = String.valueOf(jsonObject.getInt("bid"));
							String cid = String.valueOf(jsonObject.getInt("cid"));
							list.add("/mnt/sdcard/kmh/" + cid + bid + "cache");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			c.close();
			db.setTransactionSuccessful();
			return list;
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public void deleteDownLoad(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from download where id=?",
					new Object[] { String.valueOf(id) });
			List<String> list = new ArrayList<String>();
			// The episode rows are read before they are deleted, because the directory paths are
			// built from their json.
			Cursor c = db.rawQuery("SELECT * FROM episode where id = ?",
					new String[] { String.valueOf(id) });
			while (c.moveToNext()) {
				String jsonStr = c.getString(c.getColumnIndex("json"));

				try {
					if(jsonStr==null) continue;
					if(jsonStr.equals("")) continue;
					JSONObject jsonObject = new JSONObject(jsonStr);

					String bid = String.valueOf(jsonObject.getInt("bid"));
					String cid = String.valueOf(jsonObject.getInt("cid"));
					// Uses the same path as queryNotCache, with a trailing slash added.
					FileUtil.deleteDirectory("/mnt/sdcard/kmh/" + cid + bid + "cache/");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			c.close();
			db.execSQL("delete from episode where id = ?",
					new Object[] { String.valueOf(id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Returns each downloaded book's JSON, newest first, with the row's id added under "id".
	 * accumulate turns an existing "id" key into an array holding both values instead of replacing
	 * it. A row whose json fails to parse is added to the list as null.
	 */
	public List<JSONObject> queryDownLoad() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM download order by ids desc", null);
		while (c.moveToNext()) {
			String jsonStr = c.getString(c.getColumnIndex("json"));
			JSONObject jsonobj = null;
			try {
				jsonobj = new JSONObject(jsonStr);
				jsonobj.accumulate("id", c.getString(c.getColumnIndex("id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list.add(jsonobj);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * New rows start with over "false" and currentep "0". An existing row with this id and num only
	 * gets the new json.
	 */
	public void addEpisode(String id, String num, String link, String json) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM episode where id=? and num=?",
				new String[] { String.valueOf(id), String.valueOf(num) });
		if (c.getCount() == 0) {
			db.beginTransaction();
			try {
				db.execSQL(
						"INSERT INTO episode VALUES(null, ?,?,?,?,?,?)",
						new Object[] { id, num, link, json, "false", "0" });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}

		} else {
			db.beginTransaction();
			try {
				db.execSQL("update episode set json=? where id=? and num=?",
						new Object[] { json, String.valueOf(id), String.valueOf(num) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		c.close();
	}
	/**
	 * Only updates an existing row. If no row matches this id and link pair, nothing is inserted
	 * and the call has no effect.
	 */
	public void updateEpisode(String id,String link, String json) {
		SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				// Matches on the id and link pair; addEpisode matches on id and num.
				db.execSQL("update episode set json=? where id=? and link=?",
						new Object[] { json, String.valueOf(id), String.valueOf(link) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}

	}
	/**
	 * Marks one episode finished. Only rows with over set to "true" are returned by queryEpisodes.
	 */
	public void updateEpisodeOver(String id, String num) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update episode set over='true' where id=? and num=?",
					new Object[] { String.valueOf(id), String.valueOf(num) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Looks up by link. When several rows match, the last one read wins; returns "" when none
	 * match.
	 */
	public String queryEpisode(String link) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM episode where link = ?",
				new String[] { String.valueOf(link) });
		String jsonStr = "";
		while (c.moveToNext()) {
			jsonStr = c.getString(c.getColumnIndex("json"));
		}
		c.close();
		db.close();
		return jsonStr;
	}

	/**
	 * Returns the book id of the last row read for this link, or "" when no row matches.
	 */
	public String queryEpisodeId(String link) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM episode where link = ?",
				new String[] { String.valueOf(link) });
		String bookId = "";
		while (c.moveToNext()) {
			bookId = c.getString(c.getColumnIndex("id"));
		}
		c.close();
		db.close();
		return bookId;
	}
	/**
	 * Returns the json for this id and num pair, or "" when no row matches.
	 */
	public String queryEpisode(String id, String num) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM episode where id = ? and num=?",
				new String[] { String.valueOf(id), String.valueOf(num) });
		String jsonStr = "";
		while (c.moveToNext()) {
			jsonStr = c.getString(c.getColumnIndex("json"));
		}
		c.close();
		db.close();
		return jsonStr;
	}

	/**
	 * Returns only finished episodes of one book, filling just num and link. There is no order by
	 * clause, so the order of the list is not fixed.
	 */
	public List<Episode> queryEpisodes(String id) {
		List<Episode> list = new ArrayList<Episode>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM episode where id = ? and over='true'",
				new String[] { String.valueOf(id) });
		while (c.moveToNext()) {
			Episode ep = new Episode();
			ep.setNum(c.getString(c.getColumnIndex("num")));
			ep.setLink(c.getString(c.getColumnIndex("link")));
			list.add(ep);
		}
		c.close();
		db.close();
		return list;
	}
//todownload isover status
	public void addToDownLoad(String bookid,String id, String name,String ep,String epnum) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM todownload where id=?",
				new String[] { String.valueOf(id) });
		if (c.getCount() == 0) {
			db.beginTransaction();
			try {
				// Columns by name: a file upgraded from version 1 has bookid last.
				db.execSQL("INSERT INTO todownload(id,bookid,name,ep,epnum,currentep,isover) VALUES(?,?,?,?,?,?,?)",
						new Object[] {id,bookid, name, ep, epnum,"0","false" });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		c.close();
	}
	/**
	 * Removes only the queue entry; the download and episode rows for the same id stay.
	 */
	public void deleteTodownload(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from todownload where id=?",
					new Object[] { String.valueOf(id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Filters on the bookid column, not on id, and returns every queued entry for one book, newest
	 * first. setIndex numbers the entries from 0 in that order, so the newest row gets 0. The
	 * println writes each entry's id to standard output.
	 */
	public List<DownLoadBook> queryDownLoadById(String id){
		SQLiteDatabase db = this.getWritableDatabase();
		List<DownLoadBook> looks = new ArrayList<DownLoadBook>();
		Cursor c = db.rawQuery(
				"SELECT * FROM todownload where bookid = ? order by ids desc ",
				new String[] { String.valueOf(id) });
		int i = 0;
		while (c.moveToNext()) {
			DownLoadBook nr = new DownLoadBook();
			nr.setName(c.getString(c.getColumnIndex("name")));
			nr.setEp(c.getString(c.getColumnIndex("ep")));
			nr.setTotalnum(c.getString(c.getColumnIndex("epnum")));
			nr.setCurrentep(c.getString(c.getColumnIndex("currentep")));
			nr.setId(c.getString(c.getColumnIndex("id")));
			nr.setIsOver(c.getString(c.getColumnIndex("isover")));
			System.out.println(nr.getId());
			nr.setIndex(i++);
			looks.add(nr);
		}
		c.close();
		db.close();
		return looks;
	}
	/**
	 * Matches isover as text, so callers pass "true" or "false"; any other value returns an empty
	 * list. Entries are mapped and indexed the same way as in queryDownLoadById.
	 */
	public List<DownLoadBook> queryToDownLoad(String isover) {
		SQLiteDatabase db = this.getWritableDatabase();
		List<DownLoadBook> looks = new ArrayList<DownLoadBook>();
		Cursor c = db.rawQuery(
				"SELECT * FROM todownload where isover=? order by ids desc ",
				new String[] { String.valueOf(isover) });
		int i = 0;
		while (c.moveToNext()) {
			DownLoadBook nr = new DownLoadBook();
			nr.setName(c.getString(c.getColumnIndex("name")));
			nr.setEp(c.getString(c.getColumnIndex("ep")));
			nr.setTotalnum(c.getString(c.getColumnIndex("epnum")));
			nr.setCurrentep(c.getString(c.getColumnIndex("currentep")));
			nr.setId(c.getString(c.getColumnIndex("id")));
			nr.setIsOver(c.getString(c.getColumnIndex("isover")));
			System.out.println(nr.getId());
			nr.setIndex(i++);
			looks.add(nr);
		}
		c.close();
		db.close();
		return looks;
	}
	/**
	 * Stores pause as given. None of the query methods in this class read it back.
	 */
	public void updateToDownLoadPause(String id,String pause){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update todownload set pause=? where id=?",
					new Object[] { pause, String.valueOf(id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

	}
	/**
	 * Overwrites the total count that the query methods return through setTotalnum.
	 */
	public void updateToDownLoad(String id,String epnum){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update todownload set epnum=? where id=?",
					new Object[] { epnum, String.valueOf(id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

	}
	/**
	 * Stores progress as text. Rows start at "0", as written by addToDownLoad.
	 */
	public void updateCurrentEp(String id,String currentep){
	
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update todownload set currentep=? where id=?",
					new Object[] { currentep, String.valueOf(id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * Sets isover to "true", which moves the entry from queryToDownLoad("false") to
	 * queryToDownLoad("true").
	 */
	public void updateOver(String id){
		System.out.println(id+"===============");
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update todownload set isover=? where id=?",
					new Object[] { "true", String.valueOf(id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		
	}
}
