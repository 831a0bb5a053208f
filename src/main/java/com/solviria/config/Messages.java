/*
 * Looks up message text by key, first in the data-folder messages.yml and then in the copy bundled
 * in the jar. getRaw does the lookup and turns '&' colour codes into '§'. get builds on getRaw and
 * replaces placeholders given as pairs.
 */
package com.solviria.config;

import com.solviria.SolviRia;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 读取 messages.yml 中的提示文本
 */
public class Messages {

    /** '&' 后可转换为颜色代码的字符 */
    private static final String COLOR_CODES = "0123456789abcdefklmnor";

    private final FileConfiguration messages;
    /** jar 内自带的 messages.yml，数据文件夹中缺少的键从这里取 */
    private final FileConfiguration defaults;

    public Messages(SolviRia plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // 首次启动时从 jar 复制默认文件，已有的文件不覆盖
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        this.messages = YamlConfiguration.loadConfiguration(file);

        InputStream in = plugin.getResource("messages.yml");
        if (in != null) {
            // The bundled file is read explicitly as UTF-8, so non-ASCII text decodes the same
            // whatever the platform's default charset.
            this.defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } else {
            plugin.getLogger().warning("messages.yml not found in jar, no default messages");
            this.defaults = null;
        }
    }

    /**
     * 取原始文本并转换颜色代码。键不存在时返回 "<<key>>"（调用方据此判断缺失）。
     */
    public String getRaw(String key) {
        String value = messages.getString(key);
        if (value == null && defaults != null) {
            value = defaults.getString(key);
        }
        if (value == null) {
            // For example, a key "a.b" found in neither file yields "<<a.b>>".
            return "<<" + key + ">>";
        }
        // Colour codes are converted before get substitutes placeholders, so any '&' inside a
        // substituted value stays as it is.
        return colorize(value);
    }

    /**
     * 取文本并按 (占位符, 值) 成对替换，例如 get("register.removed", "{id}", "3")。
     * 值为 null 时替换为空字符串。
     */
    public String get(String key, String... replacements) {
        String text = getRaw(key);
        // 成对读取，末尾多出的单个参数忽略
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String placeholder = replacements[i];
            // An empty placeholder is skipped, because String.replace with an empty target would
            // insert the value between every character.
            if (placeholder == null || placeholder.isEmpty()) continue;
            String value = replacements[i + 1] != null ? replacements[i + 1] : "";
            text = text.replace(placeholder, value);
        }
        return text;
    }

    /** 将 '&' 颜色代码转换为 '§'，例如 "&a" → "§a" */
    private static String colorize(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            // Only the '&' is replaced and the code character stays. For "&&a", index 0 is skipped
            // because '&' is not a code, and index 1 becomes '§', giving "&§a"; "&z" is left
            // unchanged.
            if (chars[i] == '&' && COLOR_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '§';
            }
        }
        return new String(chars);
    }
}
