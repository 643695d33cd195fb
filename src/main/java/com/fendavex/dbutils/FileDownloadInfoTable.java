/*
 * Keeps per-file download progress in an SQLite table, with each row identified by device did,
 * directory name and file name. Instances come from DBHelper through the Context overload, or from
 * the package-level factory that wraps a given database, and CreateTable must have built the table
 * before any query. Reads return plain strings or string maps keyed by column name. Every write
 * method first looks the row up with isFileExist, then updates it or inserts it. saveDownloadList
 * works out each file's state from its sizes and hands the row to updateDownloadSize.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于记录文件下载进度信息
 */
public class FileDownloadInfoTable {
    /**
     * These column names also serve as the map keys that getAllFileInfoList and
     * getDownloadingFileInfo return and that saveDownloadList reads, so renaming one changes both
     * the schema and the map contract.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_DID = "did";
    public static final String DIRCTORY_NAME = "directory_name";
    public static final String FILE_NAME = "file_name";
    public static final String TOTAL_SIZE = "total_size";
    public static final String DOWNLOADED_SIZE = "downloaded_size";
    public static final String DOWNLOAD_STATE = "download_state";

    public static final String DATABASE_DOWNLOAD_INFO_TABLE = "download_info";

    /**
     * Only did is NOT NULL, and there is no unique constraint on did, directory and file, so the
     * one-row-per-file rule depends on the write methods checking isFileExist before they insert.
     */
    private static final String CREATE_DOWNLOAD_INFO_TABLE = String.format("create table %s(%s integer primary key autoincrement," +
                    "%s text not null, %s text,%s text,%s int,%s int,%s int)",
            DATABASE_DOWNLOAD_INFO_TABLE, KEY_ID, KEY_DID, DIRCTORY_NAME,
            FILE_NAME, TOTAL_SIZE, DOWNLOADED_SIZE, DOWNLOAD_STATE);

    /**
     * These are the values stored in the download_state column; saveDownloadList derives them from
     * sizes, and getWaitDownloadFiles, getDownloadingFileInfo and the three-argument
     * deleteDirectory filter on them.
     */
    public static final int WAIT_FOR_DOWNLOAD = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    /**
     * Source-retention marker on parameters that should receive one of the three state constants;
     * it adds no check at run time.
     */
    @Retention( RetentionPolicy.SOURCE )
    public @interface DownloadState {
    }

    private static FileDownloadInfoTable instance;

    /**
     * 用于创建FileDownloadInfoTable实例，包级可见
     */
    static FileDownloadInfoTable getInstance(SQLiteDatabase db) {
        // Builds a new wrapper on every call without caching, so instances share only the database
        // they are given.
        return new FileDownloadInfoTable(db);
    }

    public static FileDownloadInfoTable getInstance(Context context) {
        // Goes through DBHelper's instance, so callers with a Context get the table object that
        // DBHelper holds.
        return DBHelper.getInstance(context).getFileDownloadInfoTable();
    }

    /**
     * Assigned once in the constructor; CreateTable is the only method that checks it for null,
     * and every other method dereferences it directly.
     */
    private SQLiteDatabase _db;

    private FileDownloadInfoTable(SQLiteDatabase db) {
        _db = db;
    }

    /**
     * The statement has no "if not exists", so this must run only while the table is absent; on an
     * existing table SQLite rejects the create and execSQL throws.
     */
    void CreateTable() {
        if (_db != null)
            _db.execSQL(CREATE_DOWNLOAD_INFO_TABLE);
    }

    /**
     * 获取下载目录列表
     */
    public List<String> getDirectoryList(String did) {
        List<String> directoryList = new ArrayList<>();
        String selection = String.format("%s = ?", KEY_DID);
        String[] selectionArgs = {did};
        // Grouping by directory_name returns each directory once even though every file row
        // repeats it; for example, three rows for one did spread over two directories yield two
        // entries.
        Cursor cursor = _db.query(DATABASE_DOWNLOAD_INFO_TABLE, new String[]{DIRCTORY_NAME}, selection, selectionArgs, DIRCTORY_NAME, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                directoryList.add(cursor.getString(0));
            }
            cursor.close();
        }
        return directoryList;
    }

    /**
     * 根据下载路径获取文件列表
     */
    public List<String> getAllFileNameList(String did, String directoryName) {
        List<String> fileList = new ArrayList<>();

        String selection = String.format("%s = ? and %s = ?", KEY_DID, DIRCTORY_NAME);
        String[] selectionArgs = {did, directoryName};
        // No state filter is applied, so files in every state are returned, in whatever order
        // SQLite produces.
        Cursor cursor = _db.query(DATABASE_DOWNLOAD_INFO_TABLE, new String[]{FILE_NAME}, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                fileList.add(cursor.getString(0));
            }
            cursor.close();
        }
        return fileList;
    }

    /**
     * 根据设备did和下载路径获取文件列表信息，包含每个文件的下载进度
     */
    public List<Map<String, String>> getAllFileInfoList(String did, String directoryName) {
        List<Map<String, String>> fileList = new ArrayList<>();

        String selection = String.format("%s = ? and %s = ?", KEY_DID, DIRCTORY_NAME);  //查找条件
        String[] selectionArgs = {did, directoryName};  //参数列表
        // A null column list selects every column, including id, and getString turns the integer
        // columns into text, so sizes arrive as strings such as "1024".
        Cursor cursor = _db.query(DATABASE_DOWNLOAD_INFO_TABLE, null, selection, selectionArgs, null, null, null);  //Cursor指针指向查找到的数据，是一个二维关系数据表
        while (cursor.moveToNext()) {  //cursor移动到(当前位置 + 1)的位置
            Map<String, String> fileInfo = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {  //内层循环对应外层的每一行，对行内的每一个字段循环取值
                fileInfo.put(cursor.getColumnName(i), cursor.getString(i));  //填入fileInfo(fileInfo为一个Map，相对应于数据表的每一行)
            }
            fileList.add(fileInfo);  //fileList为List指向fileInfo，相当于每多一行，fileList就多指向一个fileInfo，
                                     //整个fileList就对应于整个数据表
        }
        cursor.close();
        return fileList;
    }

    /**
     * 获取等待下载的文件
     */
    public List<String> getWaitDownloadFiles(String did, String directoryName) {
        List<String> needDownload = new ArrayList<>();
        String selection = String.format("%s = ? and  %s = ? and  %s = ?", KEY_DID, DIRCTORY_NAME, DOWNLOAD_STATE);
        // The state is bound as the string "0"; because the column has integer affinity, SQLite
        // compares it numerically with the stored 0.
        String[] selectionArgs = {did, directoryName, String.valueOf(WAIT_FOR_DOWNLOAD)};
        Cursor cursor = _db.query(DATABASE_DOWNLOAD_INFO_TABLE, new String[] {FILE_NAME}, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                needDownload.add(cursor.getString(0));
            }
            cursor.close();
        }
        return needDownload;
    }

    /**
     * 获取正在下载的文件信息, 如果没有则返回值为map.size()==0
     */
    public Map<String, String> getDownloadingFileInfo(String did, String directoryName) {
        Map<String, String> fileInfoMap = new HashMap<>();
        String selection = String.format("%s = ? and %s = ? and %s = ?", KEY_DID, DIRCTORY_NAME, DOWNLOAD_STATE);
        String[] selectionArgs = {did, directoryName, String.valueOf(DOWNLOADING)};
        Cursor cursor = _db.query(DATABASE_DOWNLOAD_INFO_TABLE, null, selection, selectionArgs, null, null, null);

        // Only the first matching row is read, so if several files in the directory are
        // DOWNLOADING, the one returned depends on the query order; with no match the map stays
        // empty.
        if(cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                fileInfoMap.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        cursor.close();
        return fileInfoMap;
    }

    /**
     * 保存文件下载列表，下载状态根据文件大小和已下载大小得出
     */
    public void saveDownloadList(List<Map<String, String>> fileList) {
        for (Map<String, String> fileInfo : fileList) {
            String did = fileInfo.get(KEY_DID);
            String directoryName = fileInfo.get(DIRCTORY_NAME);
            String fileName = fileInfo.get(FILE_NAME);
            // Integer.valueOf throws NumberFormatException when a size is missing or not numeric,
            // so rows earlier in the list stay saved while the rest are skipped.
            int totalSize = Integer.valueOf(fileInfo.get(TOTAL_SIZE));
            int downloadedSize = Integer.valueOf(fileInfo.get(DOWNLOADED_SIZE));
            // A total of 100 with 40 downloaded gives DOWNLOADING, 100 of 100 (or more) gives
            // DOWNLOADED, and a total of 0 gives WAIT_FOR_DOWNLOAD whatever the downloaded size.
            int downloadState = totalSize > 0 ? (downloadedSize < totalSize ? DOWNLOADING : DOWNLOADED) : WAIT_FOR_DOWNLOAD;
            updateDownloadSize(did, directoryName, fileName, totalSize, downloadedSize, downloadState);
        }
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(String did, String directoryName, String fileName) {
        String selection = String.format("%s = ? and %s = ? and %s = ?", KEY_DID, DIRCTORY_NAME, FILE_NAME);
        String[] selectionArgs = {did, directoryName, fileName};
        // True when at least one row matched and was removed, false when nothing matched.
        return _db.delete(DATABASE_DOWNLOAD_INFO_TABLE, selection, selectionArgs) > 0;
    }

    /**
     * 删除路径
     *
     * @return 成功删除返回true
     */
    public boolean deleteDirectory(String did, String directoryName) {
        String selection = String.format("%s = ? and %s = ?", KEY_DID, DIRCTORY_NAME);
        String[] selectionArgs = {did, directoryName};
        return _db.delete(DATABASE_DOWNLOAD_INFO_TABLE, selection, selectionArgs) > 0;
    }

    /**
     * 删除路径下的某种状态的文件
     *
     * @return 成功删除返回true
     */
    public boolean deleteDirectory(String did, String directoryName, @DownloadState int downloadState) {
        // Narrows the delete to one state; for example, passing DOWNLOADED clears finished entries
        // and keeps waiting and in-progress ones.
        String selection = String.format("%s = ? and %s = ? and %s = ?", KEY_DID, DIRCTORY_NAME, DOWNLOAD_STATE);
        String[] selectionArgs = {did, directoryName, String.valueOf(downloadState)};
        return _db.delete(DATABASE_DOWNLOAD_INFO_TABLE, selection, selectionArgs) > 0;
    }

    /**
     * 删除设备
     */
    public boolean deleteDevice(String did) {
        String selection = String.format("%s= ?", KEY_DID);
        String[] selectionArgs = {did};
        return _db.delete(DATABASE_DOWNLOAD_INFO_TABLE, selection, selectionArgs) > 0;
    }

    /**
     * 取消下载
     */
    public boolean cancelDownloadFile(String did, String directoryName, String fileName) {
        String selection = String.format("%s = ? and %s = ? and %s = ?",KEY_DID, DIRCTORY_NAME, FILE_NAME);
        String[] selectionArgs = {did, directoryName, fileName};
        // Uses the same condition as deleteFile, so cancelling removes the progress row entirely
        // rather than changing its state.
        return _db.delete(DATABASE_DOWNLOAD_INFO_TABLE, selection, selectionArgs) > 0;
    }

    /**
     * 更新此文件的下载状态，记录不存在时插入一条大小为0的新记录
     */
    public void updateDownloadState(String did, String directoryName, String fileName, @DownloadState int downloadState) {
        // An existing row keeps its sizes and changes only its state; if duplicate rows exist, all
        // of them are updated.
        if (isFileExist(_db, did, directoryName, fileName)) {
            ContentValues values = new ContentValues();
            values.put(DOWNLOAD_STATE, downloadState);
            String selection = String.format("%s = ? and %s = ? and %s = ?",KEY_DID, DIRCTORY_NAME, FILE_NAME);
            String[] selectionArgs = {did, directoryName, fileName};
            _db.update(DATABASE_DOWNLOAD_INFO_TABLE, values, selection, selectionArgs);
        } else {
            // A file not yet recorded is inserted with both sizes at 0, which saveDownloadList
            // would later classify as WAIT_FOR_DOWNLOAD.
            ContentValues values = new ContentValues();
            values.put(KEY_DID, did);
            values.put(DIRCTORY_NAME, directoryName);
            values.put(FILE_NAME, fileName);
            values.put(TOTAL_SIZE, 0);
            values.put(DOWNLOADED_SIZE, 0);
            values.put(DOWNLOAD_STATE, downloadState);
            _db.insert(DATABASE_DOWNLOAD_INFO_TABLE, null, values);
        }
    }

    /**
     * 更新下载大小
     */
    public void updateDownloadSize(String did, String directoryName, String fileName, int totalSize, int downloadedSize, @DownloadState int downloadState) {
        // Writes sizes and state together, so a caller passing a state that disagrees with the
        // sizes stores it as given, with no re-derivation here.
        if (isFileExist(_db, did, directoryName, fileName)) {
            ContentValues values = new ContentValues();
            values.put(TOTAL_SIZE, totalSize);
            values.put(DOWNLOADED_SIZE, downloadedSize);
            values.put(DOWNLOAD_STATE, downloadState);
            String selection = String.format("%s = ? and %s = ? and %s = ?", KEY_DID, DIRCTORY_NAME, FILE_NAME);
            String[] selectionArgs = {did, directoryName, fileName};
            _db.update(DATABASE_DOWNLOAD_INFO_TABLE, values, selection, selectionArgs);
        } else {
            // A missing row is created with the given sizes, which lets saveDownloadList fill an
            // empty table as well as update one.
            ContentValues values = new ContentValues();
            values.put(KEY_DID, did);
            values.put(DIRCTORY_NAME, directoryName);
            values.put(FILE_NAME, fileName);
            values.put(TOTAL_SIZE, totalSize);
            values.put(DOWNLOADED_SIZE, downloadedSize);
            values.put(DOWNLOAD_STATE, downloadState);
            _db.insert(DATABASE_DOWNLOAD_INFO_TABLE, null, values);
        }
    }

    /**
     * Called with _db by both update methods; on a fresh cursor moveToNext steps to the first row,
     * so the result is true exactly when at least one row matches the three keys.
     */
    private boolean isFileExist(SQLiteDatabase db, String did, String directoryName, String fileName) {
        boolean isExist = false;
        Cursor cursor = db.query(DATABASE_DOWNLOAD_INFO_TABLE, null, String.format("%s = ? and  %s = ? and  %s = ?", KEY_DID, DIRCTORY_NAME, FILE_NAME),
                new String[]{did, directoryName, fileName}, null, null, null);
        if (cursor != null) {
            isExist = cursor.moveToNext();
            cursor.close();
        }
        return isExist;
    }
}
