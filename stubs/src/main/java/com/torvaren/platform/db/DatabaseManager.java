// Stand-in for the web platform's database manager: the MariaDB pool, the table prefix and the
// platform's own DAOs. Java, so that `userDao` and `getUserDao()` are one member.
package com.torvaren.platform.db;

import com.torvaren.platform.db.dao.PanelActivityLogDao;
import com.torvaren.platform.db.dao.PostDao;
import com.torvaren.platform.db.dao.UserDao;
import io.vertx.sqlclient.Pool;

public class DatabaseManager {
    private static DatabaseManager instance;

    private final Pool sqlClient;
    private final String tablePrefix;
    private final UserDao userDao = new UserDao();
    private final PanelActivityLogDao panelActivityLogDao = new PanelActivityLogDao();
    private final PostDao postDao = new PostDao();

    public DatabaseManager(Pool sqlClient, String tablePrefix) {
        this.sqlClient = sqlClient;
        this.tablePrefix = tablePrefix;
        instance = this;
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    public Pool getSqlClient() {
        return sqlClient;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public PanelActivityLogDao getPanelActivityLogDao() {
        return panelActivityLogDao;
    }

    public PostDao getPostDao() {
        return postDao;
    }
}
