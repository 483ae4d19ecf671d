/*
 * Reads and writes ResponseData rows through a lazily built singleton OrmLite DAO, selecting rows
 * by their integer timeStamp column and by a flag column that setDataFlag moves from 0 to 1.
 * getSleepStart and getSleepEnd scan a time window by the sleep column to find where a sleep
 * period begins and ends. Every SQL error is printed and swallowed, so callers get 0, null or no
 * change instead of an exception.
 */
package cn.lorrovel.htwatch.db.dao;

import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.db.SQLiteHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class ResponseDataDao {
    private Dao<ResponseData, Integer> dao;
    private static volatile ResponseDataDao instance = null;

    public static ResponseDataDao getInstance() {
        if (instance == null) {
            synchronized (ResponseDataDao.class) {
                if (instance == null) {
                    instance = new ResponseDataDao();
                }
            }
        }
        return instance;
    }

    private ResponseDataDao() {
        try {
            OrmLiteSqliteOpenHelper sqLiteHelper = OpenHelperManager.getHelper(MyApplication.getInstance(), SQLiteHelper.class);
            dao = DaoManager.createDao(sqLiteHelper.getConnectionSource(), ResponseData.class);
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
        // lt is strict, so a row stamped exactly at begin is kept. For example, begin 1000 deletes
        // a row at 999 but not one at 1000.
        DeleteBuilder<ResponseData, Integer> builder = dao.deleteBuilder();
        try {
            builder.where().lt("timeStamp", begin);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询指定时间戳之前flag为0的记录数
     *
     * @return 记录数
     */
    public long getCountBeforeTime(int timestamp) {
        QueryBuilder<ResponseData, Integer> builder = dao.queryBuilder();
        long result = 0;
        try {
            // Counts only rows still flagged 0 that lie before the timestamp, the same set
            // setDataFlag would mark for the same value.
            builder.where().lt("timeStamp", timestamp).and().eq("flag", 0);
            result = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查询两个时间戳之间的记录列表。例如昨天的数据，开始时间戳为昨日零点，结束时间戳为今日零点。
     *
     * @return 记录
     */
    public List<ResponseData> getDataBetween(int startTimestamp, int endTimestamp) {
        QueryBuilder<ResponseData, Integer> builder = dao.queryBuilder();
        // Stays null if the query throws, so callers must handle null as well as an empty list.
        List<ResponseData> result = null;
        try {
            // The window is half-open: start 100 and end 200 returns rows stamped 100 through 199,
            // in ascending time order.
            builder.where().ge("timeStamp", startTimestamp).and().lt("timeStamp", endTimestamp);
            builder.orderBy("timeStamp", true);
            PreparedQuery<ResponseData> stmt = builder.prepare();
            result = dao.query(stmt);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查询两个时间戳之间第一个sleep值不为0且不为4的记录项。
     *
     * @return 记录
     */
    public ResponseData getSleepStart(int startTimestamp, int endTimestamp) {
        QueryBuilder<ResponseData, Integer> builder = dao.queryBuilder();
        ResponseData result = null;
        try {
            // between includes both ends, unlike getDataBetween, so a row at exactly endTimestamp
            // can match.
            builder.where().between("timeStamp", startTimestamp, endTimestamp)
                    .and().ne("sleep", 0)
                    .and().ne("sleep", 4);
            builder.orderBy("timeStamp", true);
            PreparedQuery<ResponseData> stmt = builder.prepare();
            // Ascending order plus queryForFirst yields the earliest matching row, or null when
            // none match.
            result = dao.queryForFirst(stmt);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查询两个时间戳之间第一个sleep值为0的记录项；没有时以区间内最后一条记录的时间
     * (无记录时为结束时间戳)构造一条记录。
     *
     * @return 记录
     */
    public ResponseData getSleepEnd(int startTimestamp, int endTimestamp) {
        ResponseData result = null;
        QueryBuilder<ResponseData, Integer> builder = dao.queryBuilder();
        try {
            builder.where().between("timeStamp", startTimestamp, endTimestamp)
                    .and().eq("sleep", 0);
            builder.orderBy("timeStamp", true);
            PreparedQuery<ResponseData> stmt = builder.prepare();
            result = dao.queryForFirst(stmt);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // When no row in the window has sleep 0, or the query failed, an end record is built
        // instead of returning null.
        if (result == null) {
            ResponseData maxTimeStampData = null;
            // reset clears the earlier where clause and ordering so the second query starts from
            // an empty builder.
            builder.reset();
            try {
                builder.where().between("timeStamp", startTimestamp, endTimestamp);
                // Descending order makes queryForFirst return the latest row in the window.
                builder.orderBy("timeStamp", false);
                PreparedQuery<ResponseData> stmt = builder.prepare();
                maxTimeStampData = dao.queryForFirst(stmt);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // This record exists only in memory and is not saved. It has flag 1, sleep 0 and one
            // of the two times chosen below.
            result = new ResponseData();
            result.setFlag(1);
            result.setSleep(0);
            // Example: for window 100 to 200 with rows at 120 and 150 and none with sleep 0, the
            // result's time is 150. With no rows at all it is 200.
            if (maxTimeStampData == null) {
                result.setTimeStamp(endTimestamp);
            } else {
                result.setTimeStamp(maxTimeStampData.getTimeStamp());
            }
        }
        return result;
    }

    /**
     * 创建或更新
     *
     * @param data 目标值
     */
    public void createOrUpdate(ResponseData data) {
        try {
            dao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将指定时间前flag为0的数据的同步标志设为1
     *
     * @param lastDatTimestamp  设置该时间前的同步标志
     * @param currentDayFlag    未使用
     */
    public void setDataFlag(int lastDatTimestamp, int currentDayFlag) {
        // Sets flag to 1 on every row still at 0 that is older than lastDatTimestamp, in one
        // UPDATE. Rows stamped exactly at that time stay at 0.
        UpdateBuilder<ResponseData, Integer> builder = dao.updateBuilder();
        try {
            builder.updateColumnValue("flag", 1);
            builder.where().lt("timeStamp", lastDatTimestamp).and().eq("flag", 0);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
