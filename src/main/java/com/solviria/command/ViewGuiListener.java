/*
 * Handles clicks and drags in the read-only views marked by ViewGuiHolder. Every click is
 * cancelled, and the last row of the view acts as navigation. In list views an item click opens a
 * deeper view through InventoryCommandHandler, passing the current holder as back so that the back
 * button can reopen it. Paging and refresh create a new holder with the same type and context and
 * ask the handler to redraw it.
 */
package com.solviria.command;

import com.solviria.command.ViewCommandHandler.ViewGuiHolder;
import com.solviria.command.ViewCommandHandler.ViewType;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

import java.util.UUID;

/**
 * 只读查看 GUI 的事件监听器
 *
 * 所有点击与拖拽都被取消；最后一行为导航行：
 * 0 上一页, 1 返回, 2 传送, 3 刷新, 5 实体装备开关（列表视图）, 8 下一页
 */
public class ViewGuiListener implements Listener {

    private final InventoryCommandHandler handler;

    public ViewGuiListener(InventoryCommandHandler handler) {
        this.handler = handler;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Any other GUI is left untouched; the pattern binds holder for use below.
        if (!(top.getHolder() instanceof ViewGuiHolder holder)) return;
        // Views are read-only: clicks in the player's own inventory are cancelled too, so a
        // shift-click cannot move an item into the view.
        event.setCancelled(true);
        int rawSlot = event.getRawSlot();
        // A negative raw slot is a click outside the window, and raw slots at or above the top
        // size belong to the player's own inventory. Both cases stay cancelled but do nothing
        // else.
        if (rawSlot < 0 || rawSlot >= top.getSize()) return;
        Player p = (Player) event.getWhoClicked();

        // The navigation row is the last 9 slots. In a 54-slot view navStart is 45, so slot 53
        // gives offset 8 (next page) and slot 49 gives offset 4, which does nothing.
        int navStart = top.getSize() - 9;
        if (rawSlot >= navStart) {
            handleNavClick(p, holder, rawSlot - navStart);
            return;
        }
        if (event.getCurrentItem() == null) return;

        String target = holder.slotContext.get(rawSlot);
        if (holder.type == ViewType.PLAYER_INV_LIST && target != null) {
            handler.openPlayerInvView(p, target, 1, holder);
        } else if (holder.type == ViewType.CONTAINER_LIST && holder.context.startsWith("world:") && target != null) {
            // 世界列表：点击区块图标 → 该区块的容器列表
            String[] c = target.split(":");
            // substring(6) strips the six-character "world:" prefix to get the world name, and a
            // target of "3:-2" opens chunk 3, -2.
            handler.openContainerListView(p, holder.context.substring(6),
                    Integer.parseInt(c[0]), Integer.parseInt(c[1]), 1, holder);
        } else if (holder.type == ViewType.CONTAINER_LIST && holder.context.startsWith("chunk:")) {
            // 区块列表：点击容器图标 → 按其在排序列表中的索引打开
            String[] c = holder.context.split(":");
            // This turns the slot into an index in the chunk's whole sorted list. Page 3, slot 10
            // gives 2 * PAGE_SIZE + 10, which assumes each page fills slots from 0 with PAGE_SIZE
            // entries.
            int index = (holder.page - 1) * InventoryCommandHandler.PAGE_SIZE + rawSlot;
            // The context has the form "chunk:world:cx:cz", so c[1] is the world and c[2] and c[3]
            // are the chunk coordinates.
            handler.openContainerView(p, c[1], Integer.parseInt(c[2]), Integer.parseInt(c[3]), index, 1, holder);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ViewGuiHolder)) return;
        for (int slot : event.getRawSlots()) {
            // A drag that touches any slot of the view is cancelled as a whole, while drags
            // confined to the player's own inventory stay allowed.
            if (slot < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private void handleNavClick(Player p, ViewGuiHolder holder, int offset) {
        switch (offset) {
            case 0 -> { if (holder.page > 1) openPage(p, holder, holder.page - 1); }
            // The previous holder is reopened at its own page and keeps its own back link, so
            // repeated presses walk up the chain.
            case 1 -> { if (holder.hasBack()) openPage(p, holder.back, holder.back.page); }
            case 2 -> teleport(p, holder);
            case 3 -> openPage(p, holder, holder.page);
            case 5 -> {
                if (holder.type == ViewType.CONTAINER_LIST) {
                    handler.toggleEntityEquipment(p);
                    // The current list is redrawn straight after the toggle so the change shows
                    // without a manual refresh.
                    handler.handleRefresh(p, holder);
                }
            }
            // The limit is the totalPages stored when this view was built.
            case 8 -> { if (holder.page < holder.totalPages) openPage(p, holder, holder.page + 1); }
            default -> { }
        }
    }

    /** 以同一上下文重新打开某页（刷新、翻页、返回） */
    private void openPage(Player p, ViewGuiHolder holder, int page) {
        if (holder.type == ViewType.PLAYER_INV_LIST) {
            handler.openPlayerInvListView(p, page, holder.back);
        } else {
            // A new holder is needed because its fields are final. In the new holder extraData is
            // null and both slot maps are empty.
            handler.handleRefresh(p, new ViewGuiHolder(holder.type, holder.context, page, holder.totalPages, holder.back));
        }
    }

    /** 传送到容器或实体：容器坐标在 extraData[1..3]，实体视图按 UUID 取其当前位置 */
    private void teleport(Player p, ViewGuiHolder holder) {
        if (holder.extraData == null) return;
        Location to;
        String ctx = holder.context;
        if (ctx.startsWith("entity_")) {
            // The UUID is the text after the first ':'. Bukkit.getEntity returns null when the
            // entity is not loaded, and then nothing happens.
            Entity entity = Bukkit.getEntity(UUID.fromString(ctx.substring(ctx.indexOf(':') + 1)));
            if (entity == null) return;
            to = entity.getLocation();
        } else {
            // The world name is the second ':'-separated field of the context.
            World world = Bukkit.getWorld(ctx.split(":")[1]);
            int[] d = holder.extraData;
            if (world == null) return;
            // extraData[1..3] holds block coordinates. Adding 0.5 centres the player on the block
            // and adding 1 stands them on top, so {2, 10, 64, -5} becomes (10.5, 65, -4.5).
            to = new Location(world, d[1] + 0.5, d[2] + 1, d[3] + 0.5);
        }
        p.closeInventory();
        p.teleport(to);
    }
}
