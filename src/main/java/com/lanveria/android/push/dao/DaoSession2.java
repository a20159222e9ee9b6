/*
 * Opens a greenDAO session over the master's database with one DAO per entity, AppInfo and
 * ClientId. Each DAO gets its own clone of the master's config, so the identity cache chosen by
 * the scope type belongs to this session alone. getAppInfoDao and getClientIdDao hand out those
 * DAOs; clear empties both caches.
 */
package com.lanveria.android.push.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession2 extends AbstractDaoSession {

    private final DaoConfig appInfoDaoConfig;
    private final DaoConfig clientIdDaoConfig;

    private final AppInfoDao appInfoDao;
    private final ClientIdDao clientIdDao;

    public DaoSession2(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that this session's identity scope is not shared with other sessions. If the
        // master never registered the DAO class, get returns null and the clone throws a
        // NullPointerException.
        appInfoDaoConfig = daoConfigMap.get(AppInfoDao.class).clone();
        appInfoDaoConfig.initIdentityScope(type);

        clientIdDaoConfig = daoConfigMap.get(ClientIdDao.class).clone();
        clientIdDaoConfig.initIdentityScope(type);

        appInfoDao = new AppInfoDao(appInfoDaoConfig, this);
        clientIdDao = new ClientIdDao(clientIdDaoConfig, this);

        registerDao(AppInfo.class, appInfoDao);
        registerDao(ClientId.class, clientIdDao);
    }

    /**
     * Empties only the in-memory entity caches; no row in the database is touched.
     */
    public void clear() {
        appInfoDaoConfig.getIdentityScope().clear();
        clientIdDaoConfig.getIdentityScope().clear();
    }

    public AppInfoDao getAppInfoDao() {
        return appInfoDao;
    }

    public ClientIdDao getClientIdDao() {
        return clientIdDao;
    }

}
