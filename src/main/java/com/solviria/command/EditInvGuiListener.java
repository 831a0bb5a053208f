/*
 * Guards the admin edit GUIs, which are recognised by an EditInvHolder on the top inventory, and
 * keeps the editor's changes written back to the edited target. The last nine slots of the top
 * inventory are a navigation row. Clicks there run page and refresh actions. Number-key swaps,
 * drops and off-hand swaps are cancelled. Clicks or drags that would reach a slot locked for the
 * holder's type and page are cancelled too. Each allowed click or drag queues a one-tick-delayed
 * syncGuiToTarget. Closing the GUI syncs once more and, for the entity types, clears the editor's
 * editingEntityId entry.
 */
package com.solviria.command;

import com.solviria.SolviRia;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * 管理员编辑GUI事件监听器
 *
 * 最后一行 (9格) 为导航行
 */
public class EditInvGuiListener implements Listener {

    private final SolviRia plugin;

    public EditInvGuiListener(SolviRia plugin) {
        this.plugin = plugin;
    }

    /**
     * The handler is fetched from the command router on every call instead of being stored in a
     * field.
     */
    private EditInventoryCommandHandler handler() {
        return plugin.getCommandRouter().getEditInventoryHandler();
    }

    // ── InventoryClickEvent ──────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        // Any inventory whose top holder is not an EditInvHolder passes through untouched.
        if (!(holder instanceof EditInventoryCommandHandler.EditInvHolder editHolder)) return;

        Player editor = (Player) event.getWhoClicked();
        ClickType click = event.getClick();

        // 获取GUI大小
        int guiSize = top.getSize();
        // For example, a 54-slot GUI gives navStart 45, so slots 45 to 53 are navigation.
        int navStart = guiSize - 9;  // 导航行起始位置

        // 计算原始槽位
        int rawSlot = event.getRawSlot();
        // Raw slots 0 to guiSize-1 are the GUI. Higher raw slots are the editor's own inventory.
        // Negative values, such as a click outside the window, count as not inTop.
        boolean inTop = rawSlot >= 0 && rawSlot < guiSize;

        // 导航行可点击
        if (inTop && rawSlot >= navStart) {
            // Cancelling first keeps the navigation icon in place whatever action follows.
            event.setCancelled(true);
            handleNavClick(editor, top, editHolder, rawSlot, navStart);
            return;
        }

        // 数字键阻止
        if (click == ClickType.NUMBER_KEY) {
            // A number key swaps the hovered slot with a hotbar slot, so it is blocked in both
            // inventories.
            if (event.getHotbarButton() >= 0) {
                event.setCancelled(true);
                return;
            }
        }

        // Q丢弃阻止
        if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
            event.setCancelled(true);
            return;
        }

        // F切手阻止
        if (click == ClickType.SWAP_OFFHAND) {
            event.setCancelled(true);
            return;
        }

        // 菜单GUI点击玩家头颅
        if (editHolder.type() == EditInventoryCommandHandler.EditInvType.PLAYER_LIST && inTop) {
            // In the online list every top click is cancelled, and only a head whose owner is
            // online opens that player's page 1.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta instanceof SkullMeta skullMeta) {
                // getOwningPlayer can be null, and getPlayer gives null for an offline owner. Both
                // cases end with no action.
                Player target = skullMeta.getOwningPlayer() != null
                        ? skullMeta.getOwningPlayer().getPlayer() : null;
                if (target != null && target.isOnline()) {
                    handler().openEditablePlayerInv(editor, target, 1);
                }
            }
            return;
        }

        // 禁止区域检查
        // The slot rule applies to the clicked top slot, and to the first empty top slot that a
        // shift-click in the editor's own inventory moves its stack into; other clicks in the
        // editor's own inventory go straight to sync.
        int slot = inTop ? rawSlot : event.isShiftClick() ? top.firstEmpty() : -1;
        // When slot is -1, either from a plain click below or from firstEmpty on a full GUI, no
        // check runs. For example, on player page 1 a shift-click whose first empty slot is 40 is
        // cancelled, because 40 >= 36.
        if (slot >= navStart || (slot >= 0 && isNonEditableSlot(editHolder, slot))) {
            event.setCancelled(true);
            return;
        }

        // 合法操作 → 调度同步
        scheduleSync(editor, top, editHolder);
    }

    // ── InventoryDragEvent ──────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof EditInventoryCommandHandler.EditInvHolder editHolder)) return;

        Player editor = (Player) event.getWhoClicked();
        int guiSize = top.getSize();
        int navStart = guiSize - 9;

        // 拖拽跨过禁止区域则取消
        boolean blocked = false;
        // Raw slots at or above guiSize are the editor's own inventory and are skipped. One locked
        // top slot cancels the whole drag.
        for (int slot : event.getRawSlots()) {
            if (slot < guiSize) {  // 只检查顶部区域
                if (slot >= navStart) {
                    blocked = true;
                    break;
                }
                if (isNonEditableSlot(editHolder, slot)) {
                    blocked = true;
                    break;
                }
            }
        }

        if (blocked) {
            event.setCancelled(true);
        } else {
            scheduleSync(editor, top, editHolder);
        }
    }

    // ── InventoryCloseEvent ──────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClose(InventoryCloseEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof EditInventoryCommandHandler.EditInvHolder editHolder)) return;

        Player editor = (Player) event.getPlayer();
        // Deferred one tick so the close has finished. The GUI contents are then written to the
        // target whatever the type.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            handler().syncGuiToTarget(editor, top, editHolder);
            if (editHolder.type() == EditInventoryCommandHandler.EditInvType.ENTITY_INV
                    || editHolder.type() == EditInventoryCommandHandler.EditInvType.ENTITY_EQUIP
                    || editHolder.type() == EditInventoryCommandHandler.EditInvType.ENTITY_COMBINED) {
                // The entry is keyed by the editor's UUID and is removed only for the three entity
                // GUI types.
                handler().editingEntityId.remove(editor.getUniqueId());
            }
        });
    }

    // ── Helpers ──────────────────────────────────

    /**
     * 检查槽位是否为禁止编辑区域
     */
    private static boolean isNonEditableSlot(
            EditInventoryCommandHandler.EditInvHolder holder, int slot) {
        // Returns true for locked slots. The six slots 4, 13, 22, 23, 31 and 32 form the equipment
        // layout used by several cases.
        return switch (holder.type()) {
            // With entityInvSize 27, slots 0 to 26 are editable and the rest are locked.
            case ENTITY_INV -> slot >= holder.entityInvSize();
            case ENTITY_EQUIP -> !(slot == 4 || slot == 13 || slot == 22 || slot == 23 || slot == 31 || slot == 32);
            case ENTITY_COMBINED -> {
                if (slot == 4 || slot == 13 || slot == 22 || slot == 23 || slot == 31 || slot == 32) {
                    yield false;  // 装备区域可编辑
                }
                // 实体容器区域 (从36开始) 之外不可编辑
                if (slot < 36 || slot >= 36 + holder.entityInvSize()) {
                    yield true;  // 不可编辑
                }
                yield false;
            }
            // Page 1 allows slots 0 to 35, page 2 allows only the equipment slots, page 3 allows
            // slots 0 to 26, and any other page number is fully locked.
            case PLAYER_INV -> switch (holder.page()) {
                case 1 -> slot >= 36;
                case 2 -> !(slot == 4 || slot == 13 || slot == 22 || slot == 23 || slot == 31 || slot == 32);
                case 3 -> slot >= 27;
                default -> true;
            };
            // The online list is never written back, so nothing may be dropped into it.
            case PLAYER_LIST -> true;
        };
    }

    /**
     * 调度延迟同步（在Bukkit操作完成后执行）
     */
    private void scheduleSync(Player editor, Inventory top,
                               EditInventoryCommandHandler.EditInvHolder holder) {
        // Bukkit applies a click or drag only after the event returns, so reading the GUI on the
        // next tick sees the result.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            InventoryView view = editor.getOpenInventory();
            InventoryHolder h = view.getTopInventory().getHolder();
            // If the editor has closed or switched GUIs by then, this sync is skipped. The close
            // handler does its own sync.
            if (h instanceof EditInventoryCommandHandler.EditInvHolder eh && eh.equals(holder)) {
                handler().syncGuiToTarget(editor, top, holder);
            }
        });
    }

    /**
     * 处理导航行点击
     */
    private void handleNavClick(Player editor, Inventory top,
                                 EditInventoryCommandHandler.EditInvHolder holder,
                                 int rawSlot, int navStart) {
        // Offset 0 is previous, 3 is refresh and 8 is next. Other navigation slots do nothing.
        int offset = rawSlot - navStart;

        // offset 3 = 刷新，所有GUI类型通用
        if (offset == 3) {
            handler().handleRefresh(editor, holder);
            return;
        }

        if (holder.type() == EditInventoryCommandHandler.EditInvType.PLAYER_INV) {
            if (offset == 0 && holder.page() > 1) {
                // For example, offset 0 on page 2 of 3 saves page 2 and then opens page 1. On page
                // 1 the click does nothing.
                syncReload(editor, top, holder, holder.page() - 1);
            } else if (offset == 8 && holder.page() < holder.totalPages()) {
                syncReload(editor, top, holder, holder.page() + 1);
            }
        } else if (holder.type() == EditInventoryCommandHandler.EditInvType.PLAYER_LIST) {
            if (offset == 0 && holder.page() > 1) {
                handler().openPlayerListGui(editor, holder.page() - 1);
            } else if (offset == 8 && holder.page() < holder.totalPages()) {
                handler().openPlayerListGui(editor, holder.page() + 1);
            }
        }
    }

    private void syncReload(Player editor, Inventory top,
                             EditInventoryCommandHandler.EditInvHolder holder, int newPage) {
        // The current page is written back first, because opening the new page replaces the GUI,
        // and its edits would otherwise not be synced.
        handler().syncGuiToTarget(editor, top, holder);
        // The target is looked up again by the UUID stored in the holder.
        handler().openEditablePlayerInv(editor, Bukkit.getPlayer(holder.targetUuid()), newPage);
    }
}
