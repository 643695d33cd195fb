/*
 * Stores camera records, saved video and picture paths, and first-picture paths in one SQLite
 * database, all linked by the did column. On first creation it also builds the tables owned by
 * MotionEventTable, EventTable, RecordTable and the other table classes. There are two ways to use
 * it. Instance methods work on the db field, which getInstance opens once and close() shuts. The
 * static methods that take a Context (apart from getReadableDB and getWritableDB) open their own
 * database for each call and close it before returning. The table getters hand out table objects
 * bound to this helper's db.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Used only as the log tag in onUpgrade's error handler.
     */
    private String TAG = "DataBaseHelper";

    /**
     * Set only by getInstance right after construction; every instance method and table getter
     * reads it, and close() closes it.
     */
    private SQLiteDatabase db;

    private static final String DATABASE_NAME = "p2p_camera_database"; // 数据库名字

    private static final String DATABASE_TABLE = "cameralist"; // 表格名字

    /**
     * One row per saved file, told apart by the type column holding TYPE_VIDEO or TYPE_PICTURE.
     */
    private static final String DATABASW_VIDEOPICTURE_TABLE = "cameravidpic";

    /**
     * Holds file paths per did, written by addFirstpic and read by queryFirstpic.
     */
    private static final String DATABASE_FIRSTPIC_TABLE = "firstpic";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases created with a lower
     * number.
     */
    private static final int DATABASE_VERSION = 1; //　数据库版本

    /**
     * Column names shared by the three tables built here; did appears in all of them and is what
     * the per-camera update, query and delete methods match on.
     */
    public static final String KEY_ID = "id";

    public static final String KEY_NAME = "name";

    public static final String KEY_DID = "did";

    public static final String KEY_USER = "user";

    public static final String KEY_PWD = "pwd";

    public static final String KEY_FILEPATH = "filepath";

    public static final String KEY_CREATETIME = "createtime";

    public static final String KEY_TYPE = "type";

    /**
     * Values stored in the type column; queryAllVideo and queryAllPicture embed them in the SQL as
     * quoted literals.
     */
    public static final String TYPE_PICTURE = "picture";

    public static final String TYPE_VIDEO = "video";

    // 创建数据表的代码
    private static final String CREATE_CAMERA_TABLE =

            "create table " +

                    DATABASE_TABLE +

                    " (" + // there is a space

                    KEY_ID + " integer primary key autoincrement, " +

                    KEY_NAME + " text not null, " +

                    KEY_DID + " text not null, " +

                    KEY_USER + " text not null," +

                    KEY_PWD + " text" +

                    ");";

    /**
     * No unique constraint on did and filepath, so calling createVideoOrPic twice with one path
     * stores two rows, and deleteVideoOrPicture then removes both.
     */
    private static final String CREATE_VIDEO_PICTURE_TABLE =

            "create table " +

                    DATABASW_VIDEOPICTURE_TABLE +

                    "(" +

                    KEY_ID + " integer primary key autoincrement, " +

                    KEY_DID + " text not null, " +

                    KEY_FILEPATH + " text not null, " +

                    KEY_CREATETIME + " text not null, " +

                    KEY_TYPE + " text not null" +

                    ");";

    /**
     * Nothing limits this table to one row per did, so queryFirstpic returns every row added for
     * that did.
     */
    private static final String CREATE_FIRSTPIC_TABLE =

            "create table " +

                    DATABASE_FIRSTPIC_TABLE +

                    "(" +

                    KEY_ID + " integer primary key autoincrement," +

                    KEY_DID + " text not null, " +

                    KEY_FILEPATH + " text not null" +

                    ")";

    // 构造函数
    private DBHelper(Context context) {
        // A null cursor factory means default cursors; the database file is created or upgraded
        // only on the first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds a fresh helper on each call and opens its database writable; this is the only path
     * that sets db, and the caller owns the helper and ends it with close().
     */
    public static DBHelper getInstance(Context context) {
        DBHelper helper = new DBHelper(context);
        helper.db = helper.getWritableDatabase();
        return helper;
    }

    /**
     * The helper itself is dropped; the caller must close the returned database, as each static
     * method here does.
     */
    public static SQLiteDatabase getReadableDB(Context context) {
        DBHelper helper = new DBHelper(context);
        return helper.getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDB(Context context) {
        DBHelper helper = new DBHelper(context);
        return helper.getWritableDatabase();
    }

    // 创建数据表
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first made; SQLiteOpenHelper wraps onCreate in a
        // transaction, so an exception from any statement here leaves none of the tables behind.
        db.execSQL(CREATE_CAMERA_TABLE);
        db.execSQL(CREATE_VIDEO_PICTURE_TABLE);
        db.execSQL(CREATE_FIRSTPIC_TABLE);
        // Each getInstance call binds that class's shared object to the database being created, so
        // CreateTable runs against this same connection.
        MotionEventTable.getInstance(db).createTable();
        EventTable.getInstance(db).CreateTable();
        RecordTable.getInstance(db).CreateTable();
        EventIndexTable.getInstance(db).CreateTable();
        FileDownloadInfoTable.getInstance(db).CreateTable();
        EventDeleteTable.getInstance(db).CreateTable();
        EventDownloadedIndexTable.getInstance(db).CreateTable();
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    // 当版本号需要更新时,将会调用这里的代码
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If a step throws, setTransactionSuccessful is skipped, endTransaction discards the
        // changes, and the error is only logged, not rethrown.
        db.beginTransaction(); // 管理事务
        try{
            for (int version = oldVersion; version != newVersion; version++) {

            }
            // 如果成功，设置事务的标志
            db.setTransactionSuccessful();
        }catch (Throwable e){
            Log.e(TAG,e.getMessage(), e);
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Each table object returned works on this helper's db.
     */
    public EventIndexTable getEventIndexTable() {
        return EventIndexTable.getInstance(db);
    }

    public EventTable getEventTable() {
        return EventTable.getInstance(db);
    }

    public RecordTable getRecordTable(){
        return RecordTable.getInstance(db);
    }

    public FileDownloadInfoTable getFileDownloadInfoTable() {
        return FileDownloadInfoTable.getInstance(db);
    }

    public EventDeleteTable getEventDeleteTable() {
        return EventDeleteTable.getInstance(db);
    }

    public EventDownloadedIndexTable getEventDownloadedIndexTable() {
        return EventDownloadedIndexTable.getInstance(db);
    }

    // 关闭数据库
    public void close(){
        // Closes the database opened by getInstance; table objects already handed out by the
        // getters still hold this now-closed db.
        db.close();
    }

    // 在表格里添加一行数据，如果成功则返回行号，否则返回－1
    public long createCamera(String name, String did, String user, String pwd) {

        // Unlike addCamera, this does not check for an existing did, so a second call with the
        // same did adds a second row.
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_NAME, name);

        initialValues.put(KEY_DID, did);

        initialValues.put(KEY_USER, user);

        initialValues.put(KEY_PWD, pwd);

        return db.insert(DATABASE_TABLE, null, initialValues);

    }

    /**
     * Updates the row for did if one exists, otherwise inserts. It returns the count of rows
     * updated: for example 1 when an existing camera was overwritten, and 0 when a new row was
     * inserted.
     */
    public static int addCamera(Context context, String name, String did, String user, String pwd) {

        SQLiteDatabase db = getWritableDB(context);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_DID, did);
        initialValues.put(KEY_USER, user);
        initialValues.put(KEY_PWD, pwd);

        int affectRows = 0;
        // The did is bound as an argument, not pasted into the SQL.
        final String selection = DBHelper.KEY_DID + "=?";
        String args[] = new String[] { did };
        String[] columns = new String[] { DBHelper.KEY_ID, DBHelper.KEY_NAME, DBHelper.KEY_DID, DBHelper.KEY_USER, DBHelper.KEY_PWD };
        // This query serves only to test whether any row has this did.
        Cursor cursor = db.query(DBHelper.DATABASE_TABLE, columns, selection, args, null, null, null);
        // 已存在则更新，否则插入
        if (cursor != null && cursor.moveToNext()) {
            affectRows = db.update(DBHelper.DATABASE_TABLE, initialValues, selection, args);
        }
        // Covers both the no-match case and an update that touched zero rows; either way a new row
        // is inserted.
        if (affectRows == 0) {
            db.insert(DBHelper.DATABASE_TABLE, null, initialValues);
        }
        db.close();
        return affectRows;
    }

    // 根据did更新user,pwd
    public static long updateCameraUser(Context context, String did, String user, String psw) {
        // Returns the number of rows changed, 0 when no camera has this did. String.valueOf turns
        // a null did into the text "null", which is then matched literally.
        SQLiteDatabase db = getWritableDB(context);
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER, user);
        updateValues.put(KEY_PWD, psw);
        long result = db.update(DATABASE_TABLE, updateValues, KEY_DID + "=?", new String[] { String.valueOf(did) });
        db.close();
        return result;
    }

    // update camera name
    public static void changeCameraName(Context context, String did, String savedname) {
        // Renames every row with this did; nothing is returned, so an unknown did goes unnoticed.
        SQLiteDatabase db = getWritableDB(context);
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_NAME, savedname);
        final String whereClause = String.format("%s = ?", KEY_DID);
        final String[] whereArgs = { did };
        db.update(DATABASE_TABLE, updateValues, whereClause, whereArgs);
        db.close();
    }

    // 根据id删除列
    public boolean deleteCamera(long rowId) {

        // rowId is a long, so the concatenated clause holds only digits and a minus sign; returns
        // true only if a row was removed.
        return db.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;

    }

    // 根据did删除列
    public boolean deleteCamera(String did){
        // Media rows for the did go first, then the camera row. The result reflects only the
        // camera table: if media rows are removed but no camera row exists, it returns false.
        String[] whereArgs = { String.valueOf(did) };
        db.delete(DATABASE_FIRSTPIC_TABLE, KEY_DID + "=?", whereArgs);
        db.delete(DATABASW_VIDEOPICTURE_TABLE, KEY_DID + "=?", whereArgs);
        return db.delete(DATABASE_TABLE, KEY_DID + "=?", whereArgs) > 0;

    }

    // delete camera
    public static boolean deleteCamera(Context context, String did) {
        SQLiteDatabase db = getWritableDB(context);
        String[] whereArgs = { String.valueOf(did) };
        db.delete(DBHelper.DATABASE_FIRSTPIC_TABLE, DBHelper.KEY_DID + "=?", whereArgs);
        db.delete(DBHelper.DATABASW_VIDEOPICTURE_TABLE, DBHelper.KEY_DID + "=?", whereArgs);
        // These literal table names must match the names the table classes create; a rename there
        // has to be repeated here.
        db.delete("motion_event", DBHelper.KEY_DID + "=?", whereArgs);
        db.delete("record", DBHelper.KEY_DID + "=?", whereArgs);
        db.delete("event_index", DBHelper.KEY_DID + "=?", whereArgs);
        // Returns true only if a camera row was deleted. Rows in event_delete and
        // event_downloaded_info are removed by those classes' own delete(Context, did).
        int affectRows = db.delete(DBHelper.DATABASE_TABLE, DBHelper.KEY_DID + "=?", whereArgs);
        db.close();
        return  affectRows > 0;
    }

    // 返回所有表格中的内容
    public Cursor fetchAllCameras() {

        // Returns an open cursor on db that the caller must close; columns come in the order id,
        // name, did, user, pwd, at indexes 0 through 4.
        return db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_NAME, KEY_DID,KEY_USER,KEY_PWD}, null, null, null, null, null);

    }

    // 返回符合did的内容
    public Cursor fetchCamera(String did) {
        String args[] =new String[]{did};
        // Can yield several rows, since createCamera allows duplicate dids.
        return db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_NAME, KEY_DID,KEY_USER,KEY_PWD},KEY_DID + "=?", args , null, null, null);
    }

    // get all camera info list
    public static List<Map<String, String>> getAllCameras(Context context) {
        // Builds one map per camera with the keys name, did, user and pwd; an empty table gives an
        // empty list.
        List<Map<String, String>> dev_arrary = new ArrayList<Map<String, String>>();
        SQLiteDatabase db = getReadableDB(context);
        Cursor cursor = db.query(DBHelper.DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_DID, KEY_USER, KEY_PWD }, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indexes follow the column array above; index 0 (id) is skipped.
                String name = cursor.getString(1);
                String did = cursor.getString(2);
                String user = cursor.getString(3);
                String pwd = cursor.getString(4);
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", name);
                map.put("did", did);
                map.put("user", user);
                map.put("pwd", pwd);
                dev_arrary.add(map);
            }
        }
        db.close();
        return dev_arrary;
    }

    /**事件*/
    public static long SaveEvent(Context context, String did, int fileID, int eventIndex, int eventTime, int isEnd, int updateTime) {
        // Opens a database just for this save, lets EventTable write through it, closes it, and
        // passes on whatever EventTable.Save returned.
        SQLiteDatabase database = new DBHelper(context).getWritableDatabase();
        EventTable table = EventTable.getInstance(database);
        long result =  table.Save(did, fileID, eventIndex, eventTime, isEnd, updateTime);
        database.close();
        return result;
    }

    /**
     * The arguments come as createType before createtime, which is not the column order; the
     * result is the new row id or -1.
     */
    public long createVideoOrPic(String did, String filepath, String createType, String createtime) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DID, did);
        initialValues.put(KEY_FILEPATH, filepath);
        initialValues.put(KEY_TYPE, createType);
        initialValues.put(KEY_CREATETIME, createtime);
        return db.insert(DATABASW_VIDEOPICTURE_TABLE, null, initialValues);
    }

    public Cursor queryAllVideo(String did){
        // Only did is bound. Rows sort by filepath text in descending order, so "b.mp4" comes
        // before "a.mp4".
        String querySql = "select * from " + DATABASW_VIDEOPICTURE_TABLE + " where "
                + " type=" + "'" + TYPE_VIDEO + "'" + " and did=?" + " order by filepath desc";

        return db.rawQuery(querySql, new String[]{String.valueOf(did)});
    }

    public Cursor queryAllPicture(String did){
        // There is no order by, so rows come back in whatever order SQLite yields them.
        String querySql = "select * from " + DATABASW_VIDEOPICTURE_TABLE + " where "
                + " type=" + "'" + TYPE_PICTURE + "'" + " and did=?";

        return db.rawQuery(querySql, new String[]{String.valueOf(did)});
    }

    public Cursor queryVideoOrPictureByDate(String did, String date, String type){
        // createtime is matched exactly as text, so the date argument must be stored in the same
        // form; for example, a value stored with a time part does not match a date-only argument.
        String querySql = "select * from " + DATABASW_VIDEOPICTURE_TABLE + " where "
                + " type=?" + " and did=?" + " and "
                + "createtime" + "=?";

        return db.rawQuery(querySql, new String[]{type, String.valueOf(did), String.valueOf(date)});

    }

    public boolean deleteVideoOrPicture(String did, String path, String type){
        // Deletes every row matching all three values; true if at least one was removed.
        return  db.delete(DATABASW_VIDEOPICTURE_TABLE, "did=? and filepath=? and type=?", new String[]{did, path, type}) > 0;
    }

    public boolean deleteAllVideoOrPicture(String did, String type){
        // Removes all files of one type for the did; deldteAllVideoPicture below removes every
        // type.
        return  db.delete(DATABASW_VIDEOPICTURE_TABLE, "did=? and type=?", new String[]{did, type}) > 0;
    }

    public boolean deldteAllVideoPicture(String did){
        return  db.delete(DATABASW_VIDEOPICTURE_TABLE, "did=?", new String[]{did}) > 0;
    }

    public boolean addFirstpic(String did, String path) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DID, did);
        initialValues.put(KEY_FILEPATH, path);
        // insert returns -1 on failure, and autoincrement ids start at 1, so "> 0" means the row
        // was stored.
        return db.insert(DATABASE_FIRSTPIC_TABLE, null, initialValues) > 0;
    }

    public Cursor queryFirstpic(String did) {
        // Returns every path recorded for the did, as an open cursor the caller must close.
        final String search = "select * " + " from " + DATABASE_FIRSTPIC_TABLE + " where " + KEY_DID + "=?";
        return db.rawQuery(search, new String[]{String.valueOf(did)});
    }

    public void clearEventTable() {
        // Empties the event table completely.
        this.db.delete("event", null, null);
    }

    public void clearEventTableExcludeNoSDCardEvent() {
        // Produces "fileID != ?". Rows whose fileID is -1 are kept, and so are rows with a NULL
        // fileID, because a comparison with NULL is never true.
        final String whereClause = String.format("%s != ?", "fileID");
        // fileID -1 标记无SD卡事件
        String[] whereArgs = { String.valueOf(-1) };
        this.db.delete("event", whereClause, whereArgs);
    }

    public void clearRecordTable() {
        // Empties the record table; clearEventIndexTable below does the same for event_index.
        this.db.delete("record", null, null);
    }

    public void clearEventIndexTable() {
        this.db.delete("event_index", null, null);
    }

}
