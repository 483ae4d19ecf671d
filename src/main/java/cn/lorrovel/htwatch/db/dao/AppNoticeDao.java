/*
 * Stores per-package notice entries in the AppNotice table, keyed by the package name string. A
 * lazily built singleton holds the OrmLite DAO. createOrUpdate and delete change rows, and isOpen
 * reports whether a row exists for a package. SQL errors are printed and swallowed, so callers
 * never see an exception.
 */
package cn.lorrovel.htwatch.db.dao;

import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.bean.AppNotice;
import cn.lorrovel.htwatch.db.SQLiteHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;

public class AppNoticeDao {
    private Dao<AppNotice, String> dao;
    private static volatile AppNoticeDao instance = null;

    /**
     * Double-checked locking: the volatile field publishes the fully built instance to other
     * threads, and the lock ensures only one instance is constructed.
     */
    public static AppNoticeDao getInstance() {
        if (instance == null) {
            synchronized (AppNoticeDao.class) {
                if (instance == null) {
                    instance = new AppNoticeDao();
                }
            }
        }
        return instance;
    }

    private AppNoticeDao() {
        try {
            // OpenHelperManager returns a shared, reference-counted SQLiteHelper. The
            // releaseHelper call in finalize drops this DAO's reference.
            OrmLiteSqliteOpenHelper sqLiteHelper = OpenHelperManager.getHelper(MyApplication.getInstance(), SQLiteHelper.class);
            dao = DaoManager.createDao(sqLiteHelper.getConnectionSource(), AppNotice.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        OpenHelperManager.releaseHelper();
    }

    public void createOrUpdate(AppNotice noticeConfig) {
        try {
            dao.createOrUpdate(noticeConfig);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(AppNotice noticeConfig) {
        try {
            dao.delete(noticeConfig);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A package counts as open only if a row with that id exists; the row's contents are not
     * checked. A query error also yields false.
     */
    public boolean isOpen(String packageName) {
        boolean isOpen = false;
        try {
            AppNotice noticeConfig = dao.queryForId(packageName);
            if (noticeConfig != null) {
                isOpen = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isOpen;
    }
}
