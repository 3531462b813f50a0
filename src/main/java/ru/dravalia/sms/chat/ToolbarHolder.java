/*
 * Switches a screen between a normal toolbar and a selection toolbar and exposes their menu items.
 * The selection toolbar's title shows the selection count, and its select-all item is enabled by
 * item count.
 */
package ru.dravalia.sms.chat;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import ru.dravalia.sms.R;
import su.j2e.af.utils.ViewUtils;

public class ToolbarHolder {

    public final Toolbar toolbar;
    public final Toolbar selectToolbar;

    public final MenuItem selectAllItem;

    /**
     * A menu resource of -1 means that toolbar keeps its layout menu. The selection menu must
     * contain m_sel_all, or construction fails with a RuntimeException.
     */
    public ToolbarHolder(View root, int toolbarMenuRes, int selectToolbarMenuRes) {
        toolbar = root.findViewById(R.id.toolbar);
        if (toolbarMenuRes != -1) {
            toolbar.inflateMenu(toolbarMenuRes);
        }

        selectToolbar = root.findViewById(R.id.sec_toolbar);
        if (selectToolbarMenuRes != -1) {
            selectToolbar.inflateMenu(selectToolbarMenuRes);
        }

        selectAllItem = selectToolbar.getMenu().findItem(R.id.m_sel_all);
        if (selectAllItem == null) {
            throw new RuntimeException("No select all item found");
        }
    }

    /**
     * Hides the selection toolbar in either case, so showToolbar(false) leaves both toolbars
     * hidden.
     */
    public void showToolbar(boolean visible) {
        ViewUtils.setVisible(toolbar, visible);
        ViewUtils.setVisible(selectToolbar, false);
    }

    public void showSelection(int selectionCount) {
        ViewUtils.setVisible(toolbar, false);
        ViewUtils.setVisible(selectToolbar, true);

        // Example: 3 selected items give the title "3".
        selectToolbar.setTitle(String.valueOf(selectionCount));
    }

    public void showNormal() {
        ViewUtils.setVisible(toolbar, true);
        ViewUtils.setVisible(selectToolbar, false);
    }

    public MenuItem findToolbarItem(int itemId) {
        return toolbar.getMenu().findItem(itemId);
    }

    public MenuItem findSelectItem(int itemId) {
        return selectToolbar.getMenu().findItem(itemId);
    }

    public void updateSelectAll(int itemCount) {
        // Select all is enabled only when the list has more than one item.
        ViewUtils.setItemEnabled(selectAllItem, itemCount > 1);
    }

}
