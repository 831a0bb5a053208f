/*
 * Stores plugin data over a single JDBC connection to SQLite or MySQL/MariaDB, chosen by
 * database.type. connect resets state, builds the URL, opens the connection and creates the tables
 * and index. Later calls go through conn(), which reopens the connection when it finds it closed,
 * until close clears the URL. The load methods log failures and return empty lists. Add returns -1
 * on failure, while remove and clear report failures through exceptionally completed futures.
 */
package com.solviria.database;

import com.solviria.SolviRia;
import org.bukkit.configuration.file.FileConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * 数据库访问层（SQLite / MySQL / MariaDB）
 *
 * <p>只持有一个 Connection，所有方法 synchronized。返回的 CompletableFuture
 * 都在调用线程上立即完成，调用方可以在回调里直接修改内存缓存。
 */
public class DatabaseManager {

    /** MySQL/MariaDB 错误码：索引名已存在 */
    private static final int ER_DUP_KEYNAME = 1061;

    private final SolviRia plugin;

    /**
     * This one connection serves every query; conn() replaces it lazily when it has been closed.
     */
    private Connection connection;
    /**
     * Set by connect. It selects the driver, the connection call, the auto-increment syntax, the
     * table charset and the index statement.
     */
    private boolean mysql;
    /**
     * url also acts as the connected flag. It is null before connect and after close, and then
     * conn() throws instead of reconnecting.
     */
    private String url;
    private String user;
    /**
     * user and password are used only for MySQL; SQLite connects with the URL alone and leaves
     * both null.
     */
    private String password;

    public record RegisteredItemEntry(int id, String itemHash, String itemSnapshot,
                                      String playerUuid, String playerName, String registeredBy) {}

    /**
     * Holds one violation_records row. The table has no NOT NULL columns, so the string fields may
     * be null and a NULL chunk coordinate reads as 0.
     */
    public record UnifiedRecord(int id, String serverName, String world, int chunkX, int chunkZ,
                                String containerLoc, String severity) {}

    public record RegionEntry(String world, int chunkX, int chunkZ) {}

    public record PlayerEntry(String playerUuid, String playerName) {}

    public DatabaseManager(SolviRia plugin) {
        this.plugin = plugin;
    }

    // ════════════════════════════════════
    //  连接与建表
    // ════════════════════════════════════

    /** 按配置打开连接并建表 */
    public synchronized void connect() throws SQLException {
        // Closing first releases any earlier connection when connect runs again. close also clears
        // url, so if anything below throws, conn() will not reconnect.
        close();
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // Input is trimmed and lowercased, so " MariaDB " counts as MySQL. Any value other than
        // mysql, mariadb or sqlite falls back to SQLite after the warning.
        String type = config.getString("database.type", "sqlite").trim().toLowerCase(Locale.ROOT);
        mysql = type.equals("mysql") || type.equals("mariadb");
        if (!mysql && !type.equals("sqlite")) {
            plugin.getLogger().warning("Unknown database.type '" + type + "', using SQLite");
        }

        if (mysql) {
            String host = config.getString("database.mysql.host", "localhost");
            int port = config.getInt("database.mysql.port", 3306);
            String database = config.getString("database.mysql.database", "solviria");
            url = "jdbc:mysql://" + host + ":" + port + "/" + database
                    + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8";
            user = config.getString("database.mysql.user", "solviria");
            password = config.getString("database.mysql.password", "");
        } else {
            File folder = plugin.getDataFolder();
            // mkdirs is attempted only when the folder is missing, and the connection fails only
            // if the folder still cannot be created.
            if (!folder.exists() && !folder.mkdirs()) {
                throw new SQLException("Cannot create data folder " + folder);
            }
            // database.sqlite_file is resolved against the data folder, and the URL carries the
            // absolute path.
            File file = new File(folder, config.getString("database.sqlite_file", "solviria.db"));
            url = "jdbc:sqlite:" + file.getAbsolutePath();
            user = null;
            password = null;
        }

        // The connection is stored before createTables, which obtains it again through conn() and
        // so reuses it.
        connection = open();
        createTables();
        plugin.getLogger().info("Database connected: " + (mysql ? "MySQL/MariaDB" : "SQLite"));
    }

    /** 新建一个连接 */
    private Connection open() throws SQLException {
        // 加载驱动类，确保它已在 DriverManager 中注册
        String driver = mysql ? "com.mysql.cj.jdbc.Driver" : "org.sqlite.JDBC";
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            // A missing driver becomes an SQLException, so onEnable's catch treats it like any
            // other failed connection.
            throw new SQLException("JDBC driver not found: " + driver, e);
        }
        return mysql
                ? DriverManager.getConnection(url, user, password)
                : DriverManager.getConnection(url);
    }

    /** 当前连接；若连接已被关闭（如 MySQL 断线）则重新打开 */
    private Connection conn() throws SQLException {
        if (url == null) throw new SQLException("Database not connected");
        if (connection == null || connection.isClosed()) {
            // Reopening uses the url, user and password that connect saved.
            connection = open();
        }
        return connection;
    }

    private void createTables() throws SQLException {
        // 自增主键写法按方言区分，其余 SQL 两边通用
        String idColumn = mysql
                ? "id INT AUTO_INCREMENT PRIMARY KEY"
                : "id INTEGER PRIMARY KEY AUTOINCREMENT";
        // MySQL 默认字符集可能是 latin1，显式使用 utf8mb4 以保存中文名称与快照
        String tableOptions = mysql ? " DEFAULT CHARSET=utf8mb4" : "";
        // All DDL shares one Statement. The first failing statement aborts the rest and propagates
        // out of connect to onEnable.
        try (Statement st = conn().createStatement()) {
            // registered_items 的 hash / uuid 不可为空：RegisteredItemManager 以它们作缓存键
            st.executeUpdate("CREATE TABLE IF NOT EXISTS registered_items ("
                    + idColumn + ", "
                    + "item_hash VARCHAR(64) NOT NULL, "
                    + "item_snapshot TEXT, "
                    + "player_uuid VARCHAR(36) NOT NULL, "
                    + "player_name VARCHAR(64), "
                    + "registered_by VARCHAR(64), "
                    + "created_at BIGINT)" + tableOptions);
            // violation_records 由其他服务器和历史扫描写入，这里不加额外约束
            st.executeUpdate("CREATE TABLE IF NOT EXISTS violation_records ("
                    + idColumn + ", "
                    + "server_name VARCHAR(64), "
                    + "world VARCHAR(64), "
                    + "chunk_x INT, "
                    + "chunk_z INT, "
                    + "container_loc VARCHAR(128), "
                    + "severity VARCHAR(16), "
                    + "created_at BIGINT)" + tableOptions);
            st.executeUpdate("CREATE TABLE IF NOT EXISTS region_whitelist ("
                    + idColumn + ", "
                    + "world VARCHAR(64), "
                    + "chunk_x INT, "
                    + "chunk_z INT)" + tableOptions);
            st.executeUpdate("CREATE TABLE IF NOT EXISTS player_whitelist ("
                    + idColumn + ", "
                    + "player_uuid VARCHAR(36), "
                    + "player_name VARCHAR(64))" + tableOptions);

            // MySQL 不支持 CREATE INDEX IF NOT EXISTS，索引已存在时忽略 1061 错误
            if (mysql) {
                try {
                    st.executeUpdate("CREATE INDEX idx_violation_chunk"
                            + " ON violation_records (world, chunk_x, chunk_z)");
                } catch (SQLException e) {
                    // Running createTables against an existing MySQL database raises error 1061
                    // for the index, which is ignored here; any other error code is rethrown.
                    if (e.getErrorCode() != ER_DUP_KEYNAME) throw e;
                }
            } else {
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_violation_chunk"
                        + " ON violation_records (world, chunk_x, chunk_z)");
            }
        }
    }

    /**
     * synchronized like the other methods, so a mysql value written by connect on one thread is
     * visible to callers on another.
     */
    public synchronized boolean isMySQL() {
        return mysql;
    }

    /** 关闭连接；从未连接时什么也不做。关闭后不再自动重连 */
    public synchronized void close() {
        // url is cleared before the null check, so even without an open connection close prevents
        // later reconnects.
        url = null;
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close database: " + e.getMessage());
        }
        // The field is cleared even when closing threw.
        connection = null;
    }

    // ════════════════════════════════════
    //  跨服记录
    // ════════════════════════════════════

    /** violation_records 中出现过的服务器名（排序、去重） */
    public synchronized List<String> getDistinctServers() {
        List<String> servers = new ArrayList<>();
        // Rows with a null server_name are excluded, and DISTINCT with ORDER BY gives each name
        // once in sorted order.
        String sql = "SELECT DISTINCT server_name FROM violation_records"
                + " WHERE server_name IS NOT NULL ORDER BY server_name";
        try (PreparedStatement ps = conn().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) servers.add(rs.getString(1));
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load server names: " + e.getMessage());
            // The caller gets the same empty result as when no records exist; the cause appears
            // only in the log.
            return new ArrayList<>();
        }
        return servers;
    }

    /** 某区块的违规记录，按 id 排序分页（page 从 1 开始） */
    public synchronized List<UnifiedRecord> getRecordsByChunk(String world, int cx, int cz,
                                                              int page, int pageSize) {
        List<UnifiedRecord> records = new ArrayList<>();
        String sql = "SELECT id, server_name, world, chunk_x, chunk_z, container_loc, severity"
                + " FROM violation_records WHERE world = ? AND chunk_x = ? AND chunk_z = ?"
                + " ORDER BY id LIMIT ? OFFSET ?";
        // 用 long 计算与绑定，pageSize 为 Integer.MAX_VALUE 时也不会溢出
        long offset = Math.max(0L, (long) (page - 1) * pageSize);
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setInt(2, cx);
            ps.setInt(3, cz);
            // A negative pageSize binds LIMIT 0 and returns no rows.
            ps.setLong(4, Math.max(0, pageSize));
            ps.setLong(5, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    records.add(new UnifiedRecord(
                            rs.getInt("id"),
                            rs.getString("server_name"),
                            rs.getString("world"),
                            rs.getInt("chunk_x"),
                            rs.getInt("chunk_z"),
                            rs.getString("container_loc"),
                            rs.getString("severity")));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load records of chunk "
                    + world + ":" + cx + ":" + cz + ": " + e.getMessage());
            return new ArrayList<>();
        }
        return records;
    }

    // ════════════════════════════════════
    //  预注册物品
    // ════════════════════════════════════

    /** 读取全部预注册物品，按 id 排序 */
    public synchronized List<RegisteredItemEntry> loadRegisteredItems() {
        List<RegisteredItemEntry> entries = new ArrayList<>();
        String sql = "SELECT id, item_hash, item_snapshot, player_uuid, player_name, registered_by"
                + " FROM registered_items ORDER BY id";
        try (PreparedStatement ps = conn().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                entries.add(new RegisteredItemEntry(
                        rs.getInt("id"),
                        rs.getString("item_hash"),
                        rs.getString("item_snapshot"),
                        rs.getString("player_uuid"),
                        rs.getString("player_name"),
                        rs.getString("registered_by")));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load registered items: " + e.getMessage());
            return new ArrayList<>();
        }
        return entries;
    }

    /** 插入一条注册，返回生成的 id；失败时返回 -1 */
    public synchronized CompletableFuture<Integer> addRegisteredItem(
            String itemHash, String itemSnapshot,
            String playerUuid, String playerName, String registeredBy) {
        String sql = "INSERT INTO registered_items"
                + " (item_hash, item_snapshot, player_uuid, player_name, registered_by, created_at)"
                + " VALUES (?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS lets the auto-increment id of the new row be read back.
        try (PreparedStatement ps = conn().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, itemHash);
            ps.setString(2, itemSnapshot);
            ps.setString(3, playerUuid);
            ps.setString(4, playerName);
            ps.setString(5, registeredBy);
            // created_at is stored as epoch milliseconds; the load methods here do not read it
            // back.
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The future is already complete, so callbacks chained on it run at once on the
                // calling thread.
                if (keys.next()) return CompletableFuture.completedFuture(keys.getInt(1));
            }
            // The row was inserted but this path still returns -1, the same value as a failed
            // insert.
            plugin.getLogger().warning("Registered item stored, but no id was returned");
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to register item: " + e.getMessage());
        }
        return CompletableFuture.completedFuture(-1);
    }

    /** 按 id 删除；失败时 future 异常完成，调用方的缓存保持不变 */
    public synchronized CompletableFuture<Void> removeRegisteredItem(int id) {
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM registered_items WHERE id = ?")) {
            ps.setInt(1, id);
            // The affected-row count is ignored, so deleting an id that does not exist still
            // completes normally.
            ps.executeUpdate();
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to remove registered item " + id + ": " + e.getMessage());
            return CompletableFuture.failedFuture(e);
        }
    }

    /** 删除全部注册，返回删除行数；失败时 future 异常完成 */
    public synchronized CompletableFuture<Integer> clearRegisteredItems() {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM registered_items")) {
            // executeUpdate returns the number of deleted rows, which is 0 for an empty table.
            return CompletableFuture.completedFuture(ps.executeUpdate());
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to clear registered items: " + e.getMessage());
            return CompletableFuture.failedFuture(e);
        }
    }

    // ════════════════════════════════════
    //  区域 / 玩家白名单
    // ════════════════════════════════════

    public synchronized List<RegionEntry> loadRegionWhitelist() {
        // Rows come back in id order. The table has no NOT NULL columns, so world may be null and
        // NULL chunk coordinates read as 0.
        List<RegionEntry> regions = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT world, chunk_x, chunk_z FROM region_whitelist ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                regions.add(new RegionEntry(
                        rs.getString("world"), rs.getInt("chunk_x"), rs.getInt("chunk_z")));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load region whitelist: " + e.getMessage());
            return new ArrayList<>();
        }
        return regions;
    }

    public synchronized List<PlayerEntry> loadPlayerWhitelist() {
        // Duplicate rows in the table come back as separate entries; nothing here removes them.
        List<PlayerEntry> players = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT player_uuid, player_name FROM player_whitelist ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                players.add(new PlayerEntry(rs.getString("player_uuid"), rs.getString("player_name")));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load player whitelist: " + e.getMessage());
            return new ArrayList<>();
        }
        return players;
    }
}
