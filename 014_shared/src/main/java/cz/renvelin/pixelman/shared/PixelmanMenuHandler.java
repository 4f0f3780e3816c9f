/*
 * Builds AWT and Swing menus from the flat list of menu items that the Pixelman interface reports.
 * Each item becomes a string of '|'-separated path segments followed by "§X<id>§", and the list is
 * sorted. The private insert methods then walk each path recursively, reusing or creating one
 * submenu per segment. At the final segment they add a leaf whose action calls the interface back
 * with the item's ID. The JMenu fill methods clear the target menu first, so they can be called
 * repeatedly to refresh it.
 */
package cz.renvelin.pixelman.shared;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;

import java.awt.Component;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Builds and inserts Pixelman menu items into AWT or Swing containers.
 */
public class PixelmanMenuHandler {
    /**
     * Source of the item list and target of every click callback; when null, every builder
     * produces an empty menu.
     */
    private PixelmanFuncsInterface mPixelmanFuncs;

    public PixelmanMenuHandler(PixelmanFuncsInterface pixelmanFuncs) {
        mPixelmanFuncs = pixelmanFuncs;
    }

    /** Creates a PopupMenu containing all Pixelman menu items. */
    public PopupMenu createPixelmanMenu(){
        PopupMenu menu = new PopupMenu("Pixelman");

        Vector<String> menus = getAllMenusItems();
        for (int i = 0; i < menus.size(); i++){
            // An item whose encoded string contains "S~" anywhere gets a separator placed just
            // before it.
            if (menus.get(i).contains("S~")) menu.addSeparator();
            insertPopupMenu(menus.get(i), menu, 0);
        }
        return menu;
    }

    /** Creates a swing JPopupMenu containing all Pixelman menu items. */
    public JPopupMenu createPixelmanMenuSwing(){
        JPopupMenu pmenu = new JPopupMenu("Pixelman");

        Vector<String> menus = getAllMenusItems();
        for (int i = 0; i < menus.size(); i++){
            if (menus.get(i).contains("S~")) pmenu.addSeparator();
            // The top-level call passes only the popup; deeper recursion passes only the JMenu.
            insertPopupMenuSwing(menus.get(i), pmenu, null, 0);
        }
        return pmenu;
    }

    /** Fills the given JMenu with the menu items belonging to the device with the given ID. */
    public void insertDeviceMenu(int devID, JMenu menu){
        String[] menuPath = new String[1];
        // When there is no interface, menuPath[0] stays null, but the item list is then empty, so
        // the loop never uses it.
        if (mPixelmanFuncs != null) mPixelmanFuncs.getMpxMenuPath(devID, menuPath);

        List<String> menus = getAllMenusItems();
        menu.removeAll();

        for (int i = 0; i < menus.size(); i++){
            // The path is matched anywhere in the string, and every occurrence of path+"|" is
            // removed before insertion at level 1.
            if (menus.get(i).contains(menuPath[0]))
                insertPopupMenuSwing(menus.get(i).replace(menuPath[0]+"|", ""), null, menu, 1);
        }
    }

    /** Inserts menu items from multiple top-level menu paths into a JMenu. */
    public void insertMenus(String[] names, JMenu menu)	{
        List<String> menus = getAllMenusItems();
        menu.removeAll();

        for (int n = 0; n < names.length; n++){
            String name = names[n];
            // A separator goes in only before the first matching item of each group after the
            // first, so a name with no matches adds none.
            boolean sepInserted = false;
            for (int i = 0; i < menus.size(); i++){
                if (menus.get(i).startsWith(name))
                {
                    if ((n > 0) && !sepInserted) {
                        menu.addSeparator();
                        sepInserted = true;
                    }
                    insertPopupMenuSwing(menus.get(i).replace(name+"|", ""), null, menu, 1);
                }
            }
        }
    }

    /**
     * Example: "|File|Save§X12§" gives submenu "File", then recursion on "Save§X12§" adds leaf
     * "Save" with ID 12.
     */
    private void insertPopupMenu(String menuPath, PopupMenu menu, int level){
        if (menuPath.indexOf('|',1) > 0){
            // True only at level 0 for a path without a leading '|'.
            boolean deviceSubMenu = !((menuPath.indexOf('|') == 0) || (level > 0));
            String menuName = menuPath.substring(0, menuPath.indexOf('|', 1)).replaceAll("\\|", "");
            // The regex removes any leading pipes, the first segment and its closing pipe.
            menuPath = menuPath.replaceFirst("[\\|]*[^\\|]*\\|", "");

            // Existing submenus are found by the name set below, so items sharing a prefix land in
            // the same submenu.
            for (int i = 0; i < menu.getItemCount(); i++)
            {
                if (menu.getItem(i).getName().equals(menuName))
                {
                    insertPopupMenu(menuPath, (PopupMenu)(menu.getItem(i)), level+1);
                    return;
                }
            }

            PopupMenu popup = new PopupMenu(menuName);
            popup.setName(menuName);
            // New top-level submenus go to index 0, so with sorted input they appear in reverse
            // order, above the leaves appended at the end.
            if (deviceSubMenu || (level == 0)) menu.insert(popup, 0);
            else menu.add(popup);

            insertPopupMenu(menuPath, popup, level+1);
        }
        else{
            // The label drops pipes, the "§X…§" ID tag and any "~…~" marker; both regexes are
            // greedy.
            final java.awt.MenuItem item = new java.awt.MenuItem(menuPath.replaceAll("\\|", "").
                    replaceAll("§X.*§", "").replaceAll("~.*~", ""));
            // Takes the text after the last "§X"; a non-numeric value throws
            // NumberFormatException.
            final int itemID = Integer.valueOf(menuPath.replaceAll(".*§X", "").replaceAll("§", ""));
            item.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Runs directly on the AWT event thread.
                    mPixelmanFuncs.callMenuItemByID(itemID);
                }
            });
            menu.add(item);
        }
    }


    /**
     * Swing variant of insertPopupMenu; exactly one of pmenu or menu is expected to be non-null.
     */
    private void insertPopupMenuSwing(String menuPath, JPopupMenu pmenu, JMenu menu, int level){
        if (menuPath.indexOf('|',1) > 0){
            boolean deviceSubMenu = !((menuPath.indexOf('|') == 0) || (level > 0));
            String menuName = menuPath.substring(0, menuPath.indexOf('|', 1)).replaceAll("\\|", "");
            menuPath = menuPath.replaceFirst("[\\|]*[^\\|]*\\|", "");

            // A JPopupMenu lists its children with getComponents, while a JMenu needs
            // getMenuComponents.
            Component[] subItems = pmenu != null ? pmenu.getComponents() : menu.getMenuComponents();

            if (subItems != null)
                for (int i = 0; i < subItems.length; i++){
                    // Only JMenu children whose text matches are reused; plain items with the same
                    // label are ignored.
                    if ((subItems[i] instanceof JMenu) && ((JMenu)subItems[i]).getText().equals(menuName))
                    {
                        insertPopupMenuSwing(menuPath, null, (JMenu)(subItems[i]), level+1);
                        return;
                    }
                }

            JMenu item = new JMenu(menuName);
            item.setName(menuName);
            if (deviceSubMenu || (level == 0)) {
                if (pmenu != null) pmenu.add(item, 0);
                else menu.add(item, 0);
            }
            else{
                if (pmenu != null) pmenu.add(item);
                else menu.add(item);
            }

            insertPopupMenuSwing(menuPath, null, item, level+1);
        }
        else{
            final javax.swing.JMenuItem item = new javax.swing.JMenuItem(menuPath.replaceAll("\\|", "").
                    replaceAll("§X.*§", "").replaceAll("~.*~", ""));
            final int itemID = Integer.valueOf(menuPath.replaceAll(".*§X", "").replaceAll("§", ""));
            // Each click starts a new thread, so the callback runs off the Swing event thread.
            item.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    // start a new thread to call the function
                    new Thread(new Runnable() {
                        public void run() {
                            mPixelmanFuncs.callMenuItemInUIThread(itemID);
                        }
                    }).start();
                }
            });
            if (pmenu != null) pmenu.add(item);
            else menu.add(item);
        }
    }

    /**
     * Returns the encoded item strings, or an empty list when there is no interface.
     */
    private Vector<String> getAllMenusItems(){
        Vector<String> menuList = new Vector<String>();

        if (mPixelmanFuncs == null) return menuList;

        java.util.List<cz.renvelin.jplugininterface.structs.MenuItem> menuListTmp = mPixelmanFuncs.getMenuItemsList();
        for (cz.renvelin.jplugininterface.structs.MenuItem item : menuListTmp){
            menuList.add(item.name + "§X"+item.itemID+"§");
        }
        // Lexicographic sort puts items with a shared path prefix next to each other, so their
        // submenu is built in one run.
        Collections.sort(menuList);
        return menuList;
    }
}
