/*
 * Saves and loads User rows by integer id through a lazily built singleton OrmLite DAO that shares
 * the SQLiteHelper connection. createOrUpdateUser writes only users that pass isValid and reports
 * whether the write succeeded. getUserById returns null when no row matches or the query fails.
 * SQL errors are printed, not thrown.
 */
package cn.lorrovel.htwatch.db.dao;

import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.db.SQLiteHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;

/**
 * 用户数据操作类
 */
public class UserDao {
    private Dao<User, Integer> dao;
    private static volatile UserDao instance = null;

    /**
     * The volatile field plus a second null check inside the lock ensure one instance across
     * threads.
     */
    public static UserDao getInstance() {
        if (instance == null) {
            synchronized (UserDao.class) {
                if (instance == null) {
                    instance = new UserDao();
                }
            }
        }
        return instance;
    }

    private UserDao() {
        try {
            OrmLiteSqliteOpenHelper sqLiteHelper = OpenHelperManager.getHelper(MyApplication.getInstance(), SQLiteHelper.class);
            dao = DaoManager.createDao(sqLiteHelper.getConnectionSource(), User.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        OpenHelperManager.releaseHelper();
    }

    /**
     * 添加或更新用户
     *
     * @param user 用户信息
     * @return true 操作成功 false 失败
     */
    public boolean createOrUpdateUser(User user) {
        boolean result = false;
        // A null user, or one failing isValid, is not written, and the method returns false
        // without touching the database.
        if (user != null && user.isValid()) {
            try {
                Dao.CreateOrUpdateStatus status = dao.createOrUpdate(user);
                // createOrUpdate inserts when no row has the user's id and updates otherwise.
                // Either outcome counts as success, and an exception leaves result false.
                if (status.isCreated() || status.isUpdated()) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取用户信息
     *
     * @param id 用户ID
     * @return User 对象信息
     */
    public User getUserById(int id) {
        User result = null;
        try {
            result = dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
