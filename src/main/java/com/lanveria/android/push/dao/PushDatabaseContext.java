/*
 * Wraps an application Context so that database files resolve to external storage instead of the
 * app's internal database directory. Under scoped storage, getDatabasePath picks an app-specific
 * Documents directory; otherwise it uses a fixed folder under the external storage root. It
 * creates the file if needed and returns null whenever a precondition fails. Both
 * openOrCreateDatabase overloads open whatever file getDatabasePath returns.
 */
package com.lanveria.android.push.dao;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.lanveria.android.push.utils.DeviceInfo;
import com.lanveria.android.push.utils.PushLog;

import java.io.File;
import java.io.IOException;

public class PushDatabaseContext extends ContextWrapper {
    public PushDatabaseContext(Context base) {
        super(base);
    }

    /**
     * 获得数据库路径，如果不存在，则创建对象对象
     */
    @Override
    public File getDatabasePath(String name) {
        File dbFile=null;

        // Outside scoped storage, this process must hold the write-external-storage permission;
        // under scoped storage the check is skipped. In both cases external storage must be
        // mounted, or null is returned.
        if(!DeviceInfo.isScopedStorage() && checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())!= PackageManager.PERMISSION_GRANTED){
            return null;
        }else if(!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())){
            PushLog.debug(new String[]{"SD卡管理：", "SD卡不存在，请加载SD卡"});
            return null;
        }

        if(DeviceInfo.isScopedStorage()) {
            // Only the first entry, the primary external volume, is used; a missing or unavailable
            // volume gives null.
            File[] files = getExternalFilesDirs("Documents");
            File dir0 = null;
            if (files != null && files.length > 0) {
                dir0 = files[0];
            }

            if (dir0 == null)
                return null;
            dbFile = new File(dir0.getAbsolutePath(), name);
        }else {

            //数据库所在目录
            String dirPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/lanveria/push/database";
            //数据库文件
            String dbPath = dirPath +"/"+ name;
            File dirFile = new File(dirPath);
            //判断文件夹是否存在,不存在就新建一个
            if (!dirFile.exists()) {
                // Creates any missing parent folders; if that does not succeed, createNewFile
                // below throws and null is returned.
                dirFile.mkdirs();
            }
            dbFile = new File(dbPath);
            //判断数据库文件是否存在，不存在就新建一个
        }
        // Stays false if createNewFile returns false or throws, which leads to the null return at
        // the end.
        boolean isFileCreateSuccess = false;
        if (!dbFile.exists()) {
            try {
                isFileCreateSuccess = dbFile.createNewFile();//创建文件
            } catch (IOException e) {
                PushLog.error(new String[]{"数据库文件创建失败 e = " + e.toString()});
                e.printStackTrace();
            }
        }else{
            isFileCreateSuccess = true;
        }

        if(isFileCreateSuccess){
            return dbFile;
        }else{
            PushLog.debug(new String[]{"SD卡管理：数据库文件创建失败"});
        }

        return null;
    }

    /**
     * 重载这个方法，是用来打开SD卡上的数据库的。
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory) {
        // mode, factory and the error handler are not passed on. PushStorage checks
        // getDatabasePath for null before opening, because its result goes straight to
        // SQLiteDatabase here.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    /**
     * 打开SD卡上的数据库。
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
