package com.solviria.command;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * 命令层公共工具方法
 */
public class CommandHelper {

    /**
     * consumed is how many arguments the coordinates used (2 or 3), so the caller knows where the
     * remaining arguments start.
     */
    public record ChunkCoords(String world, int cx, int cz, int consumed) {}

    /**
     * 解析区块坐标参数
     *
     * 支持：
     * - [x,z] 自动转换为区块号
     * - [x,z,world] 自动转换为区块号
     * - 参数不足或不是数字时返回 null（表示使用默认值）
     *
     * @return ChunkCoords 或 null（使用默认值时）
     */
    public static ChunkCoords parseChunkCoords(CommandSender sender, String[] args, int startIdx) {
        // 无足够参数
        if (args.length <= startIdx) return null;

        // 检查是否有 x z 坐标
        if (args.length <= startIdx + 1) return null;  // 只有1个参数，无法解析坐标

        int x, z;
        try {
            x = Integer.parseInt(args[startIdx]);
            z = Integer.parseInt(args[startIdx + 1]);
        } catch (NumberFormatException e) {
            return null;  // 不是有效坐标格式
        }

        // 方块坐标转区块 ( >> 4 = 除以16 )
        int cx = x >> 4;
        // The arithmetic shift rounds down, unlike /16: block -1 gives chunk -1 (where -1/16 would
        // give 0), and block 17 gives chunk 1.
        int cz = z >> 4;

        // 检查是否有世界名参数
        int consumed = 2;
        String world;

        if (args.length > startIdx + 2) {
            String next = args[startIdx + 2];
            try {
                // A numeric third argument is not taken as a world name; it is left for the caller
                // and consumed stays 2.
                Integer.parseInt(next);  // 尝试解析为数字
                // 成功 = 还是数字( x z ) 格式，使用命令发送者的世界
                world = defaultWorld(sender);
            } catch (NumberFormatException e) {
                // 失败 = 世界名格式 ( x z world ) 格式
                world = next;
                consumed = 3;
            }
        } else {
            // 只有 x z 两个坐标，使用命令发送者的世界
            world = defaultWorld(sender);
        }

        return new ChunkCoords(world, cx, cz, consumed);
    }

    /** 获取命令发送者所在世界，非玩家则使用 "world" */
    private static String defaultWorld(CommandSender sender) {
        if (sender instanceof Player p) {
            return p.getWorld().getName();
        }
        // Non-player senders, such as the console, get the literal world name "world".
        return "world";
    }

}
