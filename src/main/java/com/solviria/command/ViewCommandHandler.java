/*
 * Shared pieces for the read-only inventory views: the ViewType values and the ViewGuiHolder
 * attached to every view. The holder lets listeners recognise a view and rebuild it, while static
 * helpers build the border pane and the paged title. Holders link to their predecessor through
 * back, forming a chain that the back button walks up.
 */
package com.solviria.command;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 只读查看 GUI 的公共部分：holder、视图类型、边框与标题
 */
public class ViewCommandHandler {

    public enum ViewType {
        PLAYER_INV, PLAYER_INV_LIST, CONTAINER_LIST, CONTAINER_VIEW,
        ENTITY_INV_DIRECT, ENTITY_EQUIP_DIRECT, ENTITY_COMBINED_DIRECT
    }

    /**
     * 标识只读 GUI 并保存翻页、刷新和返回所需的上下文
     */
    public static class ViewGuiHolder implements InventoryHolder {
        public final ViewType type;
        /** 刷新用的上下文，如 "chunk:world:cx:cz" */
        public final String context;
        /**
         * Pages are 1-based: the listener treats 1 as the first page and totalPages as the last.
         */
        public final int page;
        public final int totalPages;
        /** 返回按钮回到的视图，可为 null */
        public final ViewGuiHolder back;
        /** 槽位 → 未加说明的物品副本 */
        public final Map<Integer, ItemStack> cleanItems = new HashMap<>();
        /** 槽位 → 点击目标（玩家名，或 "cx:cz"） */
        public final Map<Integer, String> slotContext = new HashMap<>();
        /** 容器视图 {索引, x, y, z}，实体视图 {x, y, z} */
        public int[] extraData;

        public ViewGuiHolder(ViewType type, String context, int page, int totalPages, ViewGuiHolder back) {
            this.type = type;
            this.context = context;
            this.page = page;
            this.totalPages = totalPages;
            this.back = back;
        }

        public boolean hasBack() {
            return back != null;
        }

        /** GUI 由打开它的方法自行创建 */
        @Override
        public Inventory getInventory() {
            // ViewGuiListener recognises views only through an instanceof check on the holder and
            // does not call this method.
            return null;
        }
    }

    /** 边框玻璃板（无名称） */
    public static ItemStack borderPaneStatic() {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            // A single-space name makes the hover tooltip show a blank name instead of the
            // material name.
            meta.setDisplayName(" ");
            pane.setItemMeta(meta);
        }
        return pane;
    }

    /** 多页时在标题后附加 [页/总页] */
    public static String buildTitleStatic(String prefix, int page, int totalPages) {
        // For example, buildTitleStatic("Chest", 2, 5) gives "Chest §8[2/5]", while a totalPages
        // of 1 or 0 leaves just "Chest".
        return totalPages > 1 ? buildTitleRaw(prefix + " §8[" + page + "/" + totalPages + "]") : buildTitleRaw(prefix);
    }

    /** 标题原样使用 */
    public static String buildTitleRaw(String title) {
        return title;
    }
}
