/*
 * Offers one-call static operations on the push database file lanveria_push.db: reading all app
 * records; finding, adding, updating or deleting one; and storing or reading a client id. Each
 * operation first asks a PushDatabaseContext for the file path and does nothing when that returns
 * null. Otherwise it opens a helper and database, builds a session, and runs a single DAO query or
 * write. It then clears the session and closes the database and helper. No connection or session
 * is kept between calls, so each call opens the file anew.
 */
package com.lanveria.android.push.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanveria.android.push.utils.PushLog;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.List;

public class PushStorage {
    /**
     * 描述：加载所有的appinfo.
     */
    public static List<AppInfo> loadAllAppInfo(Context context) {
    	List<AppInfo> appInfos = null;
    	//context必须是此处定义的 PushDatabaseContext
    	PushDatabaseContext databaseContext = new PushDatabaseContext(context);
    	// A null path means storage is unmounted or the permission is missing; the method then
    	// returns null without touching the database.
    	File appInfoFile = databaseContext.getDatabasePath("lanveria_push.db");
    	if (appInfoFile != null) {
    		DaoMaster2.DevOpenHelper helper = new DaoMaster2.DevOpenHelper(databaseContext, "lanveria_push.db", null);
    		SQLiteDatabase appInfoDb = helper.getReadableDatabase();
    		DaoMaster2 daoMaster = new DaoMaster2(appInfoDb);
    		DaoSession2 daoSession = daoMaster.newSession();
    		AppInfoDao dao = daoSession.getAppInfoDao();
    		appInfos = dao.loadAll();
    		// Clearing the session drops its cached entities before the database is closed, and
    		// the returned list remains usable.
    		daoSession.clear();
    		if (appInfoDb.isOpen()) {
    			appInfoDb.close();
			}
    		helper.close();
    	}
        PushLog.info(new String[]{"loadAllAppInfo,list.size = " + (appInfos == null ? 0 : appInfos.size())});
        return appInfos;
    }
    
    public static void deleteAppInfo(Context context, AppInfo appInfo) {
    	// appInfo must be non-null, since toString is called on it before any check.
    	PushLog.info(new String[]{"deleteAppInfo 调用: appInfo = " + appInfo.toString()});
    	//context必须是此处定义的 PushDatabaseContext
    	PushDatabaseContext databaseContext = new PushDatabaseContext(context);
    	File appInfoFile = databaseContext.getDatabasePath("lanveria_push.db");
    	if (appInfoFile != null) {
    		DaoMaster2.DevOpenHelper helper = new DaoMaster2.DevOpenHelper(databaseContext, "lanveria_push.db", null);
    		SQLiteDatabase appInfoDb = helper.getWritableDatabase();
    		DaoMaster2 daoMaster = new DaoMaster2(appInfoDb);
    		DaoSession2 daoSession = daoMaster.newSession();
    		AppInfoDao dao = daoSession.getAppInfoDao();
    		
    		String appId = appInfo.getAppId();
    		String packageName = appInfo.getPackageName();
    		QueryBuilder<AppInfo> builder = dao.queryBuilder();
    		// Each non-empty field adds an equality condition, and repeated where calls are ANDed.
    		// With both fields empty the query has no condition and matches every row.
    		if (!TextUtils.isEmpty(appId)) {
    			builder.where(AppInfoDao.Properties.AppId.eq(appId));
			}
    		if (!TextUtils.isEmpty(packageName)) {
    			builder.where(AppInfoDao.Properties.PackageName.eq(packageName));
    		}
    		
    		List<AppInfo> appInfos = builder.list();
    		// Only the first match is deleted. For example, if two rows share the given appId and
    		// no package name is given, one of them remains.
    		if (appInfos != null && !appInfos.isEmpty()) {
    			PushLog.info(new String[]{"真正删除AppInfo :" + appInfos.get(0).toString()});
    			dao.delete(appInfos.get(0));
			}
    		
    		daoSession.clear();
			if (appInfoDb.isOpen()) {
				appInfoDb.close();
			}
			helper.close();
		}
    }
    
    public static void insertClientId(Context context, String clientId) {
    	//context必须是此处定义的 PushDatabaseContext
    	PushDatabaseContext databaseContext = new PushDatabaseContext(context);
    	File clientIdFile = databaseContext.getDatabasePath("lanveria_push.db");
    	if (clientIdFile != null) {
    		DaoMaster2.DevOpenHelper helper = new DaoMaster2.DevOpenHelper(databaseContext, "lanveria_push.db", null);
    		SQLiteDatabase appInfoDb = helper.getWritableDatabase();
    		DaoMaster2 daoMaster = new DaoMaster2(appInfoDb);
    		DaoSession2 daoSession = daoMaster.newSession();
    		ClientIdDao clientIdDao = daoSession.getClientIdDao();
    		// A new row is inserted on every call, and earlier client ids are not removed.
    		ClientId clientIdEntity = new ClientId();
    		clientIdEntity.setClientId(clientId);
    		clientIdDao.insert(clientIdEntity);
    		PushLog.info(new String[]{"insertClientId,clientId = " + clientId});
    		daoSession.clear();
    		if (appInfoDb.isOpen()) {
    			appInfoDb.close();
			}
    		helper.close();
    	}
    }
    
    public static String getClientId(Context context) {
    	// Stays empty when the path is null or the table has no rows; if the first row holds NULL,
    	// null is returned instead.
    	String clientId = "";
    	//context必须是此处定义的 PushDatabaseContext
    	PushDatabaseContext databaseContext = new PushDatabaseContext(context);
    	File clientIdFile = databaseContext.getDatabasePath("lanveria_push.db");
    	if (clientIdFile != null) {
    		DaoMaster2.DevOpenHelper helper = new DaoMaster2.DevOpenHelper(databaseContext, "lanveria_push.db", null);
    		SQLiteDatabase appInfoDb = helper.getReadableDatabase();
    		DaoMaster2 daoMaster = new DaoMaster2(appInfoDb);
    		DaoSession2 daoSession = daoMaster.newSession();
    		ClientIdDao dao = daoSession.getClientIdDao();
    		List<ClientId> clientIds = dao.loadAll();
    		if (clientIds != null && !clientIds.isEmpty()) {
    			// Only the first row loaded is used, even if several were inserted over time.
    			clientId = clientIds.get(0).getClientId();
			}
    		daoSession.clear();
			if (appInfoDb.isOpen()) {
				appInfoDb.close();
			}
			helper.close();
    	}
    	PushLog.info(new String[]{"getClientId,clientId = " + clientId});
		return clientId;
    }
    
    public static void insertOrUpdateAppInfo(Context context, AppInfo appInfo) {
    	//context必须是此处定义的 PushDatabaseContext
    	PushDatabaseContext databaseContext = new PushDatabaseContext(context);
    	File appInfoFile = databaseContext.getDatabasePath("lanveria_push.db");
    	if (appInfoFile != null) {
    		DaoMaster2.DevOpenHelper helper = new DaoMaster2.DevOpenHelper(databaseContext, "lanveria_push.db", null);
    		SQLiteDatabase appInfoDb = helper.getWritableDatabase();
    		DaoMaster2 daoMaster = new DaoMaster2(appInfoDb);
    		DaoSession2 daoSession = daoMaster.newSession();
    		AppInfoDao dao = daoSession.getAppInfoDao();
    		// Looks up by appId alone and ignores the package name, so each appId is treated as
    		// one record.
    		List<AppInfo> appLists = dao.queryBuilder().where(AppInfoDao.Properties.AppId.eq(appInfo.getAppId())).list();
    		if (appLists != null && !appLists.isEmpty()) {
    			AppInfo appInfoSrc = appLists.get(0);
				// The stored package name cannot be null because of the NOT NULL column, so equals
				// does not throw. Stored (a1, com.x) with given (a1, com.y) updates the package to
				// com.y; given (a1, com.x), nothing changes.
				if (!appInfoSrc.getPackageName().equals(appInfo.getPackageName())) {//应用包名发生了变化，进行更新
					PushLog.info(new String[]{"insertAppInfo ,update appInfoSrc  = " + appInfoSrc.toString() + ",appInfoUpdate = " + appInfo.toString()});
					appInfoSrc.setPackageName(appInfo.getPackageName());
					dao.update(appInfoSrc);
				}
			}else {
					// Insert binds appId and packageName without null checks, so both must be set;
					// the new row id is written back into appInfo.
					dao.insert(appInfo);
					PushLog.info(new String[]{"insertAppInfo ,insert appInfo = " + appInfo.toString()});
				}
    		
    		daoSession.clear();
			if (appInfoDb.isOpen()) {
				appInfoDb.close();
			}
			helper.close();
		}
    }
    
    public static AppInfo getAppInfo(Context context, AppInfo appInfo) {
    	AppInfo info = null;
    	//context必须是此处定义的 PushDatabaseContext
    	PushDatabaseContext databaseContext = new PushDatabaseContext(context);
    	File appInfoFile = databaseContext.getDatabasePath("lanveria_push.db");
    	if (appInfoFile != null) {
    		DaoMaster2.DevOpenHelper helper = new DaoMaster2.DevOpenHelper(databaseContext, "lanveria_push.db", null);
    		SQLiteDatabase appInfoDb = helper.getReadableDatabase();
    		DaoMaster2 daoMaster = new DaoMaster2(appInfoDb);
    		DaoSession2 daoSession = daoMaster.newSession();
    		AppInfoDao dao = daoSession.getAppInfoDao();
    		
    		// Uses the same filter as deleteAppInfo: non-empty fields are ANDed, and with both
    		// fields empty any row can be returned.
    		String appId = appInfo.getAppId();
    		String packageName = appInfo.getPackageName();
    		QueryBuilder<AppInfo> builder = dao.queryBuilder();
    		if (!TextUtils.isEmpty(appId)) {
    			builder.where(AppInfoDao.Properties.AppId.eq(appId));
			}
    		if (!TextUtils.isEmpty(packageName)) {
    			builder.where(AppInfoDao.Properties.PackageName.eq(packageName));
    		}
    		
    		List<AppInfo> appInfos = builder.list();
    		if (appInfos != null && !appInfos.isEmpty()) {
    			// Returns the first match; info stays null when nothing matches or the path is
    			// null.
    			info  = appInfos.get(0);
			}
    		
    		daoSession.clear();
			if (appInfoDb.isOpen()) {
				appInfoDb.close();
			}
			helper.close();
		}
    	PushLog.info(new String[]{"getAppInfo"});
    	return info;
    }
}
