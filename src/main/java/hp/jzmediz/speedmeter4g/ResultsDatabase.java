/*
 * Stores speed-test results in a single SQLite table, tests, in speedtest.db, and reads them back
 * as TestResult objects. Callers must call open() first; it creates the helper and a writable
 * connection, and falls back to a read-only one. insertTest and deleteTest then refuse to write to
 * a closed or read-only connection, while queryTests and count use the connection as it is. The ip
 * column packs the address, latitude, longitude and a fourth value separated by semicolons, and
 * readResult unpacks them.
 */
package hp.jzmediz.speedmeter4g;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class ResultsDatabase
{
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context, String name, CursorFactory factory, int version)
		{
			super(context,name,factory,version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			if(db!=null && db.isOpen()) {
				// Runs when the helper first opens a database file that has no tables yet.
				String sql = "CREATE TABLE tests( id INTEGER PRIMARY KEY AUTOINCREMENT, id_server INTEGER DEFAULT 0, download STRING NOT NULL, upload STRING NOT NULL, latency STRING NOT NULL, dt STRING NOT NULL, dc STRING NOT NULL, ut STRING NOT NULL, uc STRING NOT NULL, lt STRING NOT NULL, time STRING NOT NULL, type STRING NOT NULL, network STRING NOT NULL, ip STRING NOT NULL, hash STRING NOT NULL);";
	        	db.execSQL(sql);		
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if(db!=null && db.isOpen()) {
				// Any version change drops the table and recreates it empty, so stored results are
				// lost.
				db.execSQL("DROP TABLE IF EXISTS tests");
		        onCreate(db);
			}
		}
	}

	private Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	public ResultsDatabase(Context context)
	{
		this.context = context;
	}

	// Insert a new test result
	public long insertTest(String id_server, String download, String upload, String latency, String dt, String dc, String ut, String uc, String lt, String time,String type,String network,String ip, double lat, double lng, String hash) {
		ContentValues initialValues = new ContentValues();
		/*
		 * Put the initial data for the specified column into
		 * the ContentValues object.
		 */
		//TEST RESULTS
		initialValues.put("id_server", id_server);
		initialValues.put("download", download);
		initialValues.put("upload", upload);
		initialValues.put("latency", latency);
		//MEASURMENT DETAILS
		initialValues.put("dt", dt);
		initialValues.put("dc", dc);	
		initialValues.put("ut", ut);	
		initialValues.put("uc", uc);
		initialValues.put("lt", lt);
		//OTHER DATA
		initialValues.put("time", time);		
		initialValues.put("type", type);	
		initialValues.put("network", network);	
		// Packs four values into one column. For example, address a, lat 52.2, lng 21.0 and hash
		// 15 are stored as "a;52.2;21.0;15", and readResult later reads the fourth part as the
		// rank. The hash column itself is always stored empty.
		initialValues.put("ip", ip + ";" + lat + ";" + lng + ";" + hash);	
		initialValues.put("hash", "");
		if(db!=null && db.isOpen() && !db.isReadOnly())
			return db.insert("tests", null,initialValues);
		else 
			return -1L;
	}

	// Query all tests in the given order
	public Cursor queryTests(String order, String sort)
	{
		// readResult reads these columns by position, so reordering this array changes what it
		// reads.
		String[] cols = new String[] { "id", "id_server", "download", "upload", "latency", "dt", "dc", "ut", "uc", "lt", "time", "type", "network", "ip", "hash" };
		// order and sort are joined into the ORDER BY clause, for example "time DESC".
		return db.query("tests", cols, null, null, null, null, order+" "+sort,null);
	}

	public ResultsDatabase open() {
		// Version 1; raising it makes the helper call onUpgrade, which drops all stored tests.
		helper = new DatabaseHelper(context,"speedtest.db",null,1);
		// Closes a connection left open by an earlier open() before replacing it.
		if(db!=null && db.isOpen()) {
			db.close();
		}
		try {
			db = helper.getWritableDatabase();
		}
		catch(SQLException ex) {
			// If the writable open throws SQLException, a read-only connection is used, and on it
			// inserts return -1 and deletes return false.
			db = helper.getReadableDatabase();
		}
		return this;
	}
	
	public TestResult readResult(Cursor c, int i)
	{
		TestResult result = null;
		// moveToFirst followed by move(i) lands on row i counted from the first row, whatever the
		// cursor's earlier position; if i is past the end, null is returned.
		if(c!=null && !c.isClosed() && c.moveToFirst() && c.move(i)) {
			int id = c.getInt(0);
			int id_server = c.getInt(1);
			double download = c.getDouble(2);
			double upload = c.getDouble(3);
			long latency = c.getLong(4);
			int dt = c.getInt(5);
			int dc = c.getInt(6);
			int ut = c.getInt(7);
			int uc = c.getInt(8);
			int lt = c.getInt(9);
			int type = c.getInt(11);
			String time = c.getString(10);	
			String network = c.getString(12);	
			String ip = c.getString(13);
			String hash = c.getString(14);
			String ipAddress="";
			String latString="";
			String lngString="";
			String rankString="";
			String[] info = ip.split(";");
			if(info.length>0)
				ipAddress = info[0];
			if(info.length>1)
				latString = info[1];			
			if(info.length>2)
				lngString = info[2];	
			if(info.length>3)
				rankString = info[3];
			
			// Both defaults lie outside the valid latitude and longitude ranges, and they are kept
			// when the packed part is empty.
			double lat = 91.0;
			double lng = 181.0;
			int rank = 0;
			
			if(!TextUtils.isEmpty(latString)) {
				lat = Double.parseDouble(latString);
			}
			if(!TextUtils.isEmpty(lngString)) {
				lng = Double.parseDouble(lngString);
			}
			// The fourth packed field is parsed only when numeric, otherwise rank stays 0.
			if(!TextUtils.isEmpty(rankString) && ApiClient.isNumeric(rankString)) {
				rank = Integer.parseInt(rankString);
			}
			
			result = new TestResult(id,id_server,download,upload,latency,dt,dc,ut,uc,lt,time,type,network,ipAddress, hash, lat, lng, rank);
		}
		return result;
	}
	
	// DELETE A TEST by ID
	public boolean deleteTest(long id)
	{
		// id is a long, so only digits and a possible minus sign go into the where clause; the
		// method returns true only if at least one row was removed.
		String where = "id="+id;
		if(db!=null && db.isOpen() && !db.isReadOnly())
			return db.delete("tests", where , null) > 0;
		else 
			return false;
		
	}
	
	public void close()
	{
		if(helper!=null)
			helper.close();
		if(db!=null && db.isOpen())
			db.close();
	}
	
	public int count() {
		 String countQuery = "SELECT Count(*) FROM tests";
		 Cursor cursor = db.rawQuery(countQuery, null);
		 int resultCount = 0;
		 if(cursor!=null && !cursor.isClosed()) {
			// A Count(*) query returns one row, and its first column holds the total.
			cursor.moveToFirst();
	        resultCount = cursor.getInt(0);
			cursor.close();
		 }	        
        return resultCount;
	}
}
