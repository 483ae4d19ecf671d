/*
 * Opens the ht.db SQLite database through OrmLite and builds the User, ResponseData, TransformData
 * and AppNotice tables the first time the file is created. The DAO singletons obtain this helper
 * via OpenHelperManager, so they share one connection source.
 */
package cn.lorrovel.htwatch.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lorrovel.htwatch.bean.AppNotice;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.bean.TransformData;
import cn.lorrovel.htwatch.bean.User;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 数据库初始化类
 */
public class SQLiteHelper extends OrmLiteSqliteOpenHelper {

    /**
     * 数据库版本号
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * 数据库名
     */
    public static final String DATABASE_NAME = "ht.db";

    public SQLiteHelper(Context context) {
        // The null argument keeps SQLite's default cursor factory. Android compares
        // DATABASE_VERSION with the stored version to decide whether to call onCreate or
        // onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // WAL mode lets reads proceed while another connection is writing.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // IfNotExists keeps a table that is already present from causing this call to fail.
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, ResponseData.class);
            TableUtils.createTableIfNotExists(connectionSource, TransformData.class);
            TableUtils.createTableIfNotExists(connectionSource, AppNotice.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }
}
