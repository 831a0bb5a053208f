/*
 * Bootstraps the plugin. onEnable builds the config, messages and database in that order, and it
 * stops and disables the plugin if the connection fails. Only after that does it create the hash
 * service, the three whitelist caches and the live-view manager, and then wire the command router
 * and the listeners, which reach those objects through the getters. On MySQL a repeating task
 * calls reloadCaches so the caches pick up rows written by other servers. onDisable stops live
 * views before closing the database.
 */
package com.solviria;

import com.solviria.command.CommandRouter;
import com.solviria.command.EditInvGuiListener;
import com.solviria.command.ViewGuiListener;
import com.solviria.config.ConfigManager;
import com.solviria.config.Messages;
import com.solviria.database.DatabaseManager;
import com.solviria.scanner.ItemHashService;
import com.solviria.show.LiveViewListener;
import com.solviria.show.LiveViewManager;
import com.solviria.whitelist.PlayerWhitelistManager;
import com.solviria.whitelist.RegionWhitelistManager;
import com.solviria.whitelist.RegisteredItemManager;

import java.sql.SQLException;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 插件入口：配置、消息、数据库、缓存、命令与监听器
 */
public class SolviRia extends JavaPlugin {

    private ConfigManager configManager;
    private Messages messages;
    private DatabaseManager databaseManager;
    private ItemHashService itemHashService;
    private RegisteredItemManager registeredItemManager;
    private RegionWhitelistManager regionWhitelistManager;
    private PlayerWhitelistManager playerWhitelistManager;
    private LiveViewManager liveViewManager;
    private CommandRouter commandRouter;

    @Override
    public void onEnable() {
        // The order matters because DatabaseManager.connect reads its settings through
        // getConfigManager, so configManager must be assigned before connect runs.
        configManager = new ConfigManager(this);
        messages = new Messages(this);
        databaseManager = new DatabaseManager(this);
        try {
            databaseManager.connect();
        } catch (SQLException e) {
            // Without a database nothing else can work, so the plugin disables itself.
            getLogger().severe("Database connection failed: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            // Returning here leaves every field assigned below null, and the null checks in
            // onDisable cover this case.
            return;
        }
        itemHashService = new ItemHashService();
        registeredItemManager = new RegisteredItemManager(this);
        regionWhitelistManager = new RegionWhitelistManager(this);
        playerWhitelistManager = new PlayerWhitelistManager(this);
        liveViewManager = new LiveViewManager(this);

        // ViewGuiListener receives the router's own InventoryCommandHandler, so GUI clicks and the
        // inventory subcommand work through a single handler instance.
        commandRouter = new CommandRouter(this);
        // The command must be declared in plugin.yml; otherwise getCommand returns null and this
        // line throws.
        getCommand("solviria").setExecutor(commandRouter);
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new EditInvGuiListener(this), this);
        pm.registerEvents(new ViewGuiListener(commandRouter.getInventoryHandler()), this);
        pm.registerEvents(new LiveViewListener(this), this);

        // 跨服同步：MySQL 下按 server info 报告的间隔重载三份缓存
        if (databaseManager.isMySQL()) {
            // The configured seconds are clamped to at least 1 and converted to ticks at 20 per
            // second: the default 30 gives 600 ticks, and 0 or any negative value gives 20.
            long period = Math.max(1, configManager.getConfig().getInt("cross_server_sync.poll_interval_seconds", 30)) * 20L;
            // runTaskTimer runs on the main server thread, so reloadCaches runs there too, first
            // after one full period and then once every period.
            getServer().getScheduler().runTaskTimer(this, this::reloadCaches, period, period);
        }
        getLogger().info("SolviRia enabled (" + (databaseManager.isMySQL() ? "MySQL" : "SQLite") + ")");
    }

    /** 从数据库重新加载物品、区域与玩家白名单缓存 */
    public void reloadCaches() {
        registeredItemManager.loadCache();
        regionWhitelistManager.loadCache();
        playerWhitelistManager.loadCache();
    }

    @Override
    public void onDisable() {
        // Live views are stopped while the database is still open, and only then is the connection
        // closed.
        if (liveViewManager != null) liveViewManager.stopAll();
        if (databaseManager != null) databaseManager.close();
    }

    public ConfigManager getConfigManager() { return configManager; }

    public Messages getMessages() { return messages; }

    public DatabaseManager getDatabaseManager() { return databaseManager; }

    public ItemHashService getItemHashService() { return itemHashService; }

    public RegisteredItemManager getRegisteredItemManager() { return registeredItemManager; }

    public RegionWhitelistManager getRegionWhitelistManager() { return regionWhitelistManager; }

    public PlayerWhitelistManager getPlayerWhitelistManager() { return playerWhitelistManager; }

    public LiveViewManager getLiveViewManager() { return liveViewManager; }

    public CommandRouter getCommandRouter() { return commandRouter; }
}
