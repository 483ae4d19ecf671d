/*
 * Stores TransformData rows through a lazily built singleton OrmLite DAO with Integer keys. Rows
 * can be saved singly or from a list, pruned by timeStamp, looked up by a timestamp used as the
 * DAO key, and fetched when their id column is 0. SQL errors are printed and swallowed, which
 * leaves null results or partly written lists.
 */
package cn.lorrovel.htwatch.db.dao;

import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.bean.TransformData;
import cn.lorrovel.htwatch.db.SQLiteHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class TransformDataDao {
    private Dao<TransformData, Integer> dao;
    private static volatile TransformDataDao instance = null;

    public static TransformDataDao getInstance() {
        if (instance == null) {
            synchronized (TransformDataDao.class) {
                if (instance == null) {
                    instance = new TransformDataDao();
                }
            }
        }
        return instance;
    }

    private TransformDataDao() {
        try {
            OrmLiteSqliteOpenHelper sqLiteHelper = OpenHelperManager.getHelper(MyApplication.getInstance(), SQLiteHelper.class);
            dao = DaoManager.createDao(sqLiteHelper.getConnectionSource(), TransformData.class);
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
     * 删除早于指定时间戳的数据
     */
    public void clearExpireData(int begin) {
        // Rows stamped exactly at begin are kept, since lt is strict.
        DeleteBuilder<TransformData, Integer> builder = dao.deleteBuilder();
        try {
            builder.where().lt("timeStamp", begin);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建或更新
     *
     * @param data 目标值
     */
    public void createOrUpdate(TransformData data) {
        try {
            dao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建或更新
     *
     * @param datas 目标值
     */
    public void createOrUpdate(List<TransformData> datas) {
        // A null or empty list returns without touching the database.
        if (datas == null || datas.size() <= 0) {
            return;
        }
        try {
            // The try wraps the whole loop, so the first failing row stops every row after it from
            // being written. Null entries are skipped.
            for (TransformData data : datas) {
                if (data != null)
                    dao.createOrUpdate(data);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取未上传的数据
     *
     * @return id为0的数据
     */
    public List<TransformData> getUnUploadData() {
        QueryBuilder<TransformData, Integer> builder = dao.queryBuilder();
        List<TransformData> result = null;
        try {
            // Matches rows whose id column equals 0. Returns null if the query throws.
            builder.where().eq("id", 0);
            result = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据实时时间获取实时数据
     *
     * @param timeStamp 时间戳
     * @return 实时数据
     */
    public TransformData getDataByTime(int timeStamp) {
        TransformData result = null;
        try {
            // queryForId matches the table's ID field, so the timestamp serves as the row key. The
            // result is null when no row has that key.
            result = dao.queryForId(timeStamp);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
