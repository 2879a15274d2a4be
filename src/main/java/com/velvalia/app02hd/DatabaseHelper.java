/*
 * Defines the SQLite schema for two tables, a camera list and a parameter table, and wraps reads
 * and writes to them. The instance constructor opens one writable connection through the nested
 * Helper and keeps it in db, which the count, load and query methods reuse until close is called.
 * The static insert, update, delete and tabPara_update methods instead open their own connection
 * from a Context and close it in finally, so they need no instance. On upgrade, Helper drops and
 * recreates both tables, so stored rows do not survive a version bump.
 */
package com.velvalia.app02hd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatabaseHelper {
	
	/**
	 * Column names for the camera table; COL_ROWID reuses the platform's standard _id name, which
	 * the update and delete where clauses depend on.
	 */
	public interface IDBTableTabCamera{
		public static final String TBL_NAME = "TabCameras";
		public static final String COL_ROWID = BaseColumns._ID;
		public static final String COL_CAM_NAME = "cam_name";
		public static final String COL_DEVICE_ID_1 = "dev_id1";
		public static final String COL_DEVICE_ID_2 = "dev_id2";
		public static final String COL_DEVICE_ID_3 = "dev_id3";
		public static final String COL_DEVICE_ID = "dev_id";
		public static final String COL_VIEW_PWD = "view_pwd";
		
		public static final String COL_SNAPSHOT = "snapshot";
		
		public static final String COL_RESERV_1 = "reserv1";
		public static final String COL_RESERV_2 = "reserv2";
		public static final String COL_RESERV_3 = "reserv3";
		public static final String COL_RESERV_4 = "reserv4";
	}
	
	/**
	 * Camera table DDL; the tabs and extra spaces inside the strings are only whitespace to
	 * SQLite. The snapshot column is a BLOB, reserv1 and reserv2 are text, and reserv3 and reserv4
	 * are numeric with a default of 0.
	 */
	public static String sql_create_tabcamera = 
		"CREATE TABLE " + IDBTableTabCamera.TBL_NAME + "(" +			
		IDBTableTabCamera.COL_ROWID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
		IDBTableTabCamera.COL_CAM_NAME + "\tVARCHAR(30) NULL, " +
		IDBTableTabCamera.COL_DEVICE_ID_1 + "\tVARCHAR(30) NULL, " +
		IDBTableTabCamera.COL_DEVICE_ID_2 + "\tVARCHAR(10) NULL, " +
		IDBTableTabCamera.COL_DEVICE_ID_3 + "  \tVARCHAR(10) NULL, " +
		IDBTableTabCamera.COL_VIEW_PWD + " \tVARCHAR(30) NULL, " +
		
		IDBTableTabCamera.COL_DEVICE_ID + "\t\tVARCHAR(30) NULL, " +
		IDBTableTabCamera.COL_SNAPSHOT + "\tBLOB, " +
		
		IDBTableTabCamera.COL_RESERV_1 + "\tVARCHAR(30) NULL, " + 
		IDBTableTabCamera.COL_RESERV_2 + " \tVARCHAR(50) NULL, " + 
		IDBTableTabCamera.COL_RESERV_3 + " \tNUMERIC DEFAULT 0," + 
		IDBTableTabCamera.COL_RESERV_4 + " \tNUMERIC DEFAULT 0);"; 
		
	/**
	 * Inserts a row whose cam_name is an empty string; the id comes from AUTOINCREMENT, reserv3
	 * and reserv4 take their default 0, and every other column is NULL.
	 */
	public static String sql_insert_tabcamera_emptyrec = "insert into " + 
			IDBTableTabCamera.TBL_NAME + "("+ IDBTableTabCamera.COL_CAM_NAME + ") values('');";
	
	/**
	 * "if EXISTS" makes the drop a no-op when the table is absent, so onUpgrade can run it on a
	 * database that lacks either table.
	 */
	public static String sql_drop_tabcamera = "drop table if EXISTS " + IDBTableTabCamera.TBL_NAME + ";";
	
    /**
     * Column names for the parameter table, which holds a pin code plus four reserve columns; its
     * row id is also the platform _id name.
     */
    public interface IDBTableTabPara{
    	public static final String TBL_NAME = "TabPara";
        public static final String COL_ROWID = BaseColumns._ID;
        public static final String COL_PINCODE = "pin_code";

        public static final String COL_RESERV_1 = "reserv1";
        public static final String COL_RESERV_2 = "reserv2";
        public static final String COL_RESERV_3 = "reserv3";
        public static final String COL_RESERV_4 = "reserv4";
    }

    //create table sql statement
    public static String sql_create_tabpara = 
			"CREATE TABLE " + IDBTableTabPara.TBL_NAME + "(" +			
			IDBTableTabPara.COL_ROWID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			IDBTableTabPara.COL_PINCODE + "\tVARCHAR(30) NULL, " +

			IDBTableTabPara.COL_RESERV_1 + "\tVARCHAR(30) NULL, " + 
			IDBTableTabPara.COL_RESERV_2 + " \tVARCHAR(50) NULL, " + 
			IDBTableTabPara.COL_RESERV_3 + " \tNUMERIC DEFAULT 0," + 
			IDBTableTabPara.COL_RESERV_4 + " \tNUMERIC DEFAULT 0);"; 
			
	/**
	 * Same empty-row pattern as the camera table: pin_code is '' and the numeric reserve columns
	 * default to 0.
	 */
	public static String sql_insert_tabpara_emptyrec = "insert into " + 
			IDBTableTabPara.TBL_NAME + "("+ IDBTableTabPara.COL_PINCODE + ") values('');";
	
	public static String sql_drop_tabpara = "drop table if EXISTS " + IDBTableTabPara.TBL_NAME + ";";

	
	/**
	 * Binds the schema above to the database file CameraDB1 at version 4; raising DATABASE_VERSION
	 * is what makes the framework call onUpgrade on an existing file.
	 */
	static class Helper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "CameraDB1";		
		private static final int DATABASE_VERSION = 4;
		@SuppressWarnings("unused")
		protected static final String TAG = "DatabaseHelper";
		private Context context;		
		public Helper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = ctx;
		}		
		@Override
		public void onCreate(SQLiteDatabase db) {
			 try {		
			      db.execSQL(sql_create_tabcamera);
			      db.execSQL(sql_create_tabpara);
			 } catch(Exception e) {

			 }			
		}		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			 // Whatever oldVersion and newVersion are, both tables are dropped and onCreate
			 // rebuilds them empty, so all camera and parameter rows are lost.
			 db.execSQL(sql_drop_tabcamera);
			 db.execSQL(sql_drop_tabpara);
			 onCreate(db);
		}
	}
	
	private Context context;
	protected SQLiteDatabase db;
	
	/**
	 * getWritableDatabase runs onCreate or onUpgrade first if the file is new or older than
	 * version 4, so db is ready for the instance query methods. The caller owns this connection
	 * and ends it with close.
	 */
	public DatabaseHelper(Context context){
		this.context = context;
		Helper dbHelper = new Helper(this.context);
		db = dbHelper.getWritableDatabase();
	}	
	
	//************************TabCameras table
	
	public static long insert(Context context, String sql_table, ContentValues vals) throws Exception{		
		// A fresh connection is opened for this call only; the catch rethrows, so the finally
		// still closes it before the exception reaches the caller. sql_table is used as the table
		// name, for example IDBTableTabCamera.TBL_NAME, and x is the new row id or -1 as
		// SQLiteDatabase.insert reports on failure.
		SQLiteDatabase db = null;		
		long x = -1;		
	    try {
	    	Helper dbhelper = new Helper(context);
	        db = dbhelper.getWritableDatabase();
	        x = db.insert(sql_table, null, vals);
	    } catch (Exception e) {
	    	throw e;
	    } finally {
	    	if (db != null) db.close();
	    }	
	    return x;
	}
	
    /**
     * Matches on _id, so the result is the number of rows changed: 1 if the id exists, 0
     * otherwise. For row_id 5 the clause is "_id = ?" with the argument "5". The table comes from
     * sql_table, and because both tables use _id the clause fits either.
     */
    public static long update(Context context, String sql_table, ContentValues vals, int row_id) throws Exception{		
    	SQLiteDatabase db = null;		
    	long x = -1;	    	
    	try {
    		Helper dbhelper = new Helper(context);
            db = dbhelper.getWritableDatabase();		    	
            String whereClause = IDBTableTabCamera.COL_ROWID + " = ?";
            String[] whereArgs = {String.valueOf(row_id)};		        
            x = db.update(sql_table, vals, whereClause, whereArgs);
            return x;			
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		if (db != null) db.close();
    	}    		    
    }
    
    /**
     * Always deletes from the camera table; an id that is not present deletes nothing and raises
     * no exception, and the affected-row count is discarded.
     */
    public static void delete(Context context, int id) throws Exception{		
	    SQLiteDatabase db = null;	    
	    try {
	    	Helper dbhelper = new Helper(context);
	        db = dbhelper.getWritableDatabase();		        
	        String whereClause = IDBTableTabCamera.COL_ROWID + " = ?";
	        String[] whereArgs = {String.valueOf(id)};		        
	        db.delete(IDBTableTabCamera.TBL_NAME, whereClause, whereArgs);	       
	    } catch (Exception e) {
	       throw e;
	    } finally {
	       if (db != null) db.close();
	    }
    }
    
    /**
     * Counts camera rows by running an unfiltered query and reading the cursor's row count,
     * closing the cursor before returning; it uses the shared db, so it works only before close.
     */
    public int getCount() throws Exception{	    
    	try {
    		int number = 0;    		
	        Cursor c = db.query(
	        		IDBTableTabCamera.TBL_NAME, 
	        		new String[]{									
	        			IDBTableTabCamera.COL_ROWID,
	        			IDBTableTabCamera.COL_CAM_NAME},
	        		null,
	        		null, 
	        		null, 
	        		null, 
	        		null);		        
	        if(c != null) {	        	
	        	number = c.getCount();	
	        	c.close();
	        }	        
	        return number;
    	} catch (Exception e) {
    		throw e;
    	}	    
	}
    
    /**
     * Returns an open cursor over every camera row ordered by ascending _id; the caller must close
     * it. dev_id and reserv2 to reserv4 are not selected.
     */
    public Cursor loadAll() throws Exception{
		try {
	        Cursor c = db.query(
	        		IDBTableTabCamera.TBL_NAME, 
	        		new String[]{
	        			IDBTableTabCamera.COL_ROWID,
	        			IDBTableTabCamera.COL_CAM_NAME,
	        			IDBTableTabCamera.COL_DEVICE_ID_1,
	        			IDBTableTabCamera.COL_DEVICE_ID_2,
	        			IDBTableTabCamera.COL_DEVICE_ID_3,
	        			IDBTableTabCamera.COL_VIEW_PWD,	
	        			IDBTableTabCamera.COL_SNAPSHOT,	
	        			IDBTableTabCamera.COL_RESERV_1},
	        			null,
	        			null, 
	        			null, 
	        			null, 
	        			IDBTableTabCamera.COL_ROWID + " ASC");		        
	        return c;
		} catch (Exception e) {
			throw e;
		}	    
	}
    
    //************************TabPara table

    public Cursor tabPara_load() throws Exception{
    	// Returns an open cursor over the parameter rows ordered by _id; the caller closes it.
    	try {
	        Cursor c = db.query(
	        		IDBTableTabPara.TBL_NAME, 
	        		new String[]{
	        			IDBTableTabPara.COL_ROWID,
	        			IDBTableTabPara.COL_PINCODE,
	        			IDBTableTabPara.COL_RESERV_1, },
	        		null,                             //selection,
	        		null,                             //selectionArgs,
	        		null,                             //groupBy,
	        		null,                             //having,
	        		IDBTableTabPara.COL_ROWID + " ASC"); //sortOrder	        
	        return c;
	    } catch (Exception e) {
	    	throw e;
	    }
    }
    
    /**
     * Same counting approach as getCount, applied to the parameter table.
     */
    public int tabPara_getCount() throws Exception{	    
    	try {
    		int number = 0;    		
	        Cursor c = db.query(
	        		IDBTableTabPara.TBL_NAME, 
	        		new String[]{									
	        			IDBTableTabPara.COL_ROWID,
	        			IDBTableTabPara.COL_PINCODE,
	        			IDBTableTabPara.COL_RESERV_1},
	        		null,
	        		null, 
	        		null, 
	        		null, 
	        		null);		        
	        if(c != null) {	        	
	        	number = c.getCount();	
	        	c.close();
	        }	        
	        return number;
    	} catch (Exception e) {
    		throw e;
    	}	    
	}

    /**
     * Same connection handling and _id match as update; with row_id 1 it changes at most the row
     * whose _id is 1.
     */
    public static long tabPara_update(Context context, String sql_table, ContentValues vals, int row_id) throws Exception{		
    	SQLiteDatabase db = null;		
    	long x = -1;	    	
    	try {
    		Helper dbhelper = new Helper(context);
            db = dbhelper.getWritableDatabase();		    	
            String whereClause = IDBTableTabPara.COL_ROWID + " = ?";
            String[] whereArgs = {String.valueOf(row_id)};		        
            x = db.update(sql_table, vals, whereClause, whereArgs);
            return x;			
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		if (db != null) db.close();
    	}  		    
    }
	
	/**
	 * Ends the shared connection opened by the constructor; the instance query methods will fail
	 * on db after this.
	 */
	public void close() {		
		if (db != null) {
			db.close();			     
		}	
	}
	
    /**
     * Looks up one camera by _id, so the cursor holds 0 or 1 rows; snapshot and reserve columns
     * are not selected.
     */
    public Cursor query(int id) throws Exception{	    
		try {
	        String whereClause = IDBTableTabCamera.COL_ROWID + " = ?";
	        String[] whereArgs = {String.valueOf(id)};		        
	        Cursor c = db.query(
	        		IDBTableTabCamera.TBL_NAME, 
	        		new String[]{
	        			IDBTableTabCamera.COL_ROWID,
	        			IDBTableTabCamera.COL_CAM_NAME,
	        			IDBTableTabCamera.COL_DEVICE_ID_1,
	        			IDBTableTabCamera.COL_DEVICE_ID_2,
	        			IDBTableTabCamera.COL_DEVICE_ID_3,
	        			IDBTableTabCamera.COL_VIEW_PWD},
	        			whereClause,
	        			whereArgs, 
	        			null, 
	        			null, 
	        			IDBTableTabCamera.COL_ROWID + " ASC");		        
	        return c;
		} catch (Exception e) {
			throw e;
		}	    
	}
    
    /**
     * Exact equality on cam_name; several rows may share a name, and they come back ordered by _id
     * with only id and name selected.
     */
    public Cursor query(String cam_name) throws Exception{	    
		try {
	        String whereClause = IDBTableTabCamera.COL_CAM_NAME + " = ?";
	        String[] whereArgs = {cam_name};		        
	        Cursor c = db.query(
	        		IDBTableTabCamera.TBL_NAME, 
	        		new String[]{
	        			IDBTableTabCamera.COL_ROWID,
	        			IDBTableTabCamera.COL_CAM_NAME},
	        			whereClause,
	        			whereArgs, 
	        			null, 
	        			null, 
	        			IDBTableTabCamera.COL_ROWID + " ASC");		        
	        return c;
		} catch (Exception e) {
			throw e;
		}	    
	}
    

    /**
     * An empty input returns "" without touching Base64. Otherwise the bytes in the platform
     * default charset go through Base64.base64Encode and the resulting characters are reversed, so
     * an encoded "abcd" would come out as "dcba".
     */
    public static String encodeString(String strPlain) {
    	String strEncoded = "";
		if (strPlain.length() == 0) {
			strEncoded = "";
			return strEncoded;
		}
		String s = Base64.base64Encode(strPlain.getBytes());
		StringBuffer ts = new StringBuffer(s);
		ts.reverse();
		strEncoded = ts.toString();
		return strEncoded;
	}
	
	/**
	 * Mirrors encodeString in the opposite order: reverse the characters first, then call
	 * base64Decode, then build the string with the default charset. A null argument throws
	 * NullPointerException at length().
	 */
	public static String decodeString(String strEncoded) {
		String strPlain = "";
		if (strEncoded.length() == 0) {
			strPlain = "";
			return strPlain;
		}
		StringBuffer ts = new StringBuffer(strEncoded);
		ts.reverse();
		byte[] bytes = ts.toString().getBytes();
		byte[] decoded = Base64.base64Decode(bytes, 0, bytes.length);
		strPlain = new String(decoded);
		return strPlain;
	}
}
