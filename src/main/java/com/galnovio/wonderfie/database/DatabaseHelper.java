/*
 * Thin wrappers that run SQL, inserts, updates, deletes and counts on the single database returned
 * by the runtime DatabaseHelper singleton. A per-database version number is kept in
 * SharedPreferences. Most operations are static. execute, count2 and query are instance methods
 * that subclasses can use. Several methods only forward to another one under a second name. Each
 * construction runs onInit under a class-wide lock.
 */
package com.galnovio.wonderfie.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;

/**
 * 数据库基类，可以用来在继承使用，也可以静态方法使用。<br>
 */
public class DatabaseHelper{
	
	/**
	 * Shared by every instance, so concurrent constructions run their onInit one at a time.
	 */
	private static Object LOCK = new Object();
	
	public DatabaseHelper(){
        synchronized (LOCK) {
            onInit();
        }
    }

    /**
     * Runs the statement first and logs it only after execSQL returns, so a statement that throws
     * is not logged.
     */
    public final void execute(String sql) {
        com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().execSQL(sql);
        Log.debug(getClass(), sql);
    }
    public final void execSql(String sql) { execute(sql); }
    
    public static void replace2(String table, ContentValues values){
    	com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().replace(table, null, values);
    }
    public static void replace(String table, ContentValues values) { replace2(table, values); }
    
    public static void delete2(String table, String where, String[] args){
    	com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().delete(table, where, args);
    }
    public static void delete(String table, String where, String[] args) { delete2(table, where, args); }
    public static void deleteRows(String table, String where, String[] args) { delete2(table, where, args); }

    /**
     * Builds "select count(*) from T where 1=1" and appends " and " plus the selection when it is
     * non-empty; 1=1 lets the optional clause always start with "and". Example: count2("user",
     * "age>?", {"18"}) runs "select count(*) from user where 1=1 and age>?" with 18 bound. Table
     * and selection go into the SQL text; only args are bound.
     */
    public final int count2(String table, String selection, String[] args){
    	StringBuffer sb = new StringBuffer();
    	sb.append("select count(*) from ").append(table).append(" where 1=1");
    	if(!TextUtils.isEmpty(selection)){
    		sb.append(" and ").append(selection);
    	}
		String sql = sb.toString();
		Log.debug(getClass(), sql);
    	Cursor cursor = com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().rawQuery(sql, args);
    	int count = 0;
    	// Returns 0 when there is no cursor or no row, and closes the cursor before returning.
    	if(cursor!=null){
    		if(cursor.moveToFirst()){
    			count = cursor.getInt(0);
    		}
    		cursor.close();
    	}
    	com.galnovio.wonderfie.runtime.DatabaseHelper.releaseMemory();
    	return count;
    }
    public final int count(String table, String selection, String[] args) { return count2(table, selection, args); }
    
    /**
     * Uses the same "where 1=1" pattern as count2 but returns the open cursor, which the caller
     * must close.
     */
    public final Cursor query(String table, String field, String where, String[] args){
    	StringBuffer sb = new StringBuffer();
    	sb.append("select ").append(field).append(" from ").append(table).append(" where 1=1");
    	if(!TextUtils.isEmpty(where)){
    		sb.append(" and ").append(where);
    	}
    	Log.debug(getClass(), sb.toString());
    	return com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().rawQuery(sb.toString(), args);
    }
    
    public static void insert(String table, ContentValues values){
    	com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().insert(table, null, values);
    }

    public static void insert2(String table, ContentValues values){
    	insert(table, values);
    }

    public static void update2(String table, ContentValues values, String where, String[] args){
    	update(table, values, where, args);
    }
    
    /**
    *
    * @param table table name
    * @param createIfNotExist if true, return the value of rescueColumn in the inserted row, otherwise -1
    * @param rescueColumn the column whose value in the inserted row is returned
    */
   public static int insertAndGetId(String table, ContentValues values, boolean createIfNotExist, String rescueColumn){
   	// The id is read from rescueColumn of the row the insert created; when the insert fails or
   	// createIfNotExist is false it is -1.
   	long rowId = com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().insert(table, null, values);
   	int newId = -1;
   	if(createIfNotExist && rowId != -1){
   		newId = queryValueByRowId(table, rescueColumn, rowId);
   	}
   	return newId;
   }

   /**
    * Reads one integer column of the row with the given SQLite rowid; returns -1 when no row is
    * found.
    */
   private static int queryValueByRowId(String tableName, String column, long rowId){
   	String sql = "select " + column + " from " + tableName + " where rowid=?";
   	Cursor cursor = com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[]{String.valueOf(rowId)});
   	int value = -1;
   	if(cursor!=null){
   		if(cursor.moveToFirst()){
   			value = cursor.getInt(0);
   		}
   		cursor.close();
   	}
   	return value;
   }
   public static int insert(String table, ContentValues values, boolean createIfNotExist, String rescueColumn) { return insertAndGetId(table, values, createIfNotExist, rescueColumn); }
     
    /**
     * Stores the version under "wf_db_<dbName>_version" in the private "data" preferences file.
     * commit writes synchronously before returning.
     */
    public static void setVersion(int version, String dbName){
    	SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("wf_db_" + dbName + "_version", version);
		editor.commit();
    }
    public static void setTableVersion(int version, String dbName) { setVersion(version, dbName); }
    
	public static int getVersion(String databaseName){
    	SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
    	// Reads the key written by setVersion; returns 0 when it has never been set.
    	return prefs.getInt("wf_db_" + databaseName + "_version", 0);
    }
    public static int getTableVersion(String databaseName) { return getVersion(databaseName); }
    
    public static void update(String table, ContentValues values, String where, String[] args){
    	com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().update(table, values, where, args);
    }

    /**
     * Returns 0 when the cursor is null or has no row; otherwise returns the first column read
     * with getInt.
     */
    public static int queryMaxValue(String tableName, String rescueColumn){
    	String sql = "select max(" + rescueColumn + ") from " + tableName;
    	Cursor cursor = com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
    	int newId = 0;
    	if(cursor!=null){
    		if(cursor.moveToFirst()){
    			newId = cursor.getInt(0);
    		}
    		cursor.close();
    	}
    	return newId;
    }

    /**
     * Subclass hook, called once per construction while LOCK is held.
     */
    protected void onInit() {

    }
}
