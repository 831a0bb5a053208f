/*
 * Loads config.yml once when constructed, copying the bundled default on first start. It exposes
 * the parsed configuration and the configured server name.
 */
package com.solviria.config;

import com.solviria.SolviRia;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 读取插件配置 config.yml
 */
public class ConfigManager {

    private final FileConfiguration config;

    public ConfigManager(SolviRia plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // 首次启动时从 jar 复制默认配置，已有的文件不覆盖
        if (!file.exists()) {
            plugin.saveResource("config.yml", false);
        }
        // The file is parsed only here; nothing in this class reads it again.
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /** 当前服务器名称，未配置时为 "server" */
    public String getServerName() {
        return config.getString("server_name", "server");
    }
}
