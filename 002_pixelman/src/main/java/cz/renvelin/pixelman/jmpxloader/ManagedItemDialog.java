/*
 * Shows a Swing window that lists the plugins reported by JavaWrapper and, for the selected
 * plugin, fills tabbed tables with its created events, filter chains, functions, frame attributes
 * and menu items. showDialog builds the frame on first use through createDialog, which lays out
 * the shared components, attaches the selection handlers, packs and centres the window, and fills
 * the plugin list. Picking a plugin runs loadPluginInfo, which asks JavaWrapper for each kind of
 * data through getters that all follow the same count-then-fill protocol. Picking a function row
 * then shows its input and output parameters from the array kept in mActualPluginFuncs.
 * closeDialog disposes the frame and clears the reference, so the next showDialog builds a new one
 * around the same models and components.
 */
package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.ExtCBEventInfo;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.ExtFrameAttrib;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.jplugininterface.structs.ItemInfo;
import cz.renvelin.pixelman.javawrapper.JavaWrapper;
import cz.renvelin.pixelman.shared.dialogs.JFrameWithIcon;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog zobrazující informace o načtených pluginech využívající java wrapper.
 *
 */
public class ManagedItemDialog
{
    /**
     * One grid colour shared by all seven tables in layoutPanels.
     */
    private static final Color GRID_COLOR = Color.lightGray;
    /**
     * Null until the first showDialog and again after closeDialog; showDialog treats null as
     * "frame not built yet".
     */
    private JFrameWithIcon mDialog = null;

    /**
     * Zviditelní dialog s informacemi o načtených pluginech.
     */
    public void showDialog()
    {
        // Lazy construction: the frame and its JavaWrapper queries are created only on the first
        // showing after a close.
        if (mDialog == null)
        {
            createDialog();
        }

        mDialog.setVisible(true);
        // On a repeated call the window is already visible, so toFront is what brings it back
        // above other windows.
        mDialog.toFront();
    }

    /**
     * Schová dialog a uvolní z paměti.
     */
    public void closeDialog()
    {
        // Expects a built frame; clearing the field afterwards makes the next showDialog build a
        // fresh one.
        mDialog.setVisible(false);
        mDialog.dispose();
        mDialog = null;
    }

    /**
     * Vytvoří dialog, přidá handlery, umístí okno
     * a načte informace o nahraných pluginech.
     */
    private void createDialog()
    {
        mDialog = new JFrameWithIcon();
        mDialog.setTitle("Managed Items");
        mDialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                // Reacts only to the frame currently held, so a closed event from a frame that
                // closeDialog has already cleared finds mDialog null or replaced and is ignored.
                if (e.getWindow() == mDialog) closeDialog();
            }
        });

        // Components must be added before pack, because pack sizes the frame from their preferred
        // sizes; centring with a null parent comes last so it uses the packed size.
        layoutPanels();
        addHandlers();
        mDialog.pack();
        mDialog.setLocationRelativeTo(null);

        //naplní seznam název plugin
        List<String> plugins = getListOfPlugins();

        // Adding elements does not select anything, so no plugin details are loaded until the user
        // picks one.
        for (String plugin : plugins)
        {
            mPluginsModel.addElement(plugin);
        }
    }

    /**
     * Přidá handlery na události v dialogu.
     */
    private void addHandlers()
    {
        jLstPlugins.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                String plugin = (String) jLstPlugins.getSelectedValue();
                // Cleared before the reload so that, until the new function list is assigned,
                // loadFunctionParams returns early instead of reading the previous plugin's
                // functions.
                mActualPluginFuncs = null;
                loadPluginInfo(plugin);
            }
        });
        jTblFunctions.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // getSelectedRow gives -1 when the selection is cleared, which happens when the
                // function rows are removed; loadFunctionParams rejects it. Row i matches element
                // i of mActualPluginFuncs because rows are added in array order and no sorter is
                // set.
                loadFunctionParams(jTblFunctions.getSelectedRow());
            }
        });
    }

    /**
     * Načte všechny informae o pluginu do dialogu.
     * 
     * @param pluginName Název pluginu.
     */
    private void loadPluginInfo(String pluginName)
    {
        //události
        ExtCBEventInfo events[] = getPluginEvents(pluginName);
        // A null result means a JavaWrapper call returned a non-zero code; treating it as empty
        // still clears the table below.
        if (events == null) events = new ExtCBEventInfo[0];
        // Also removes the single blank row each model was constructed with.
        mEventsModel.setRowCount(0);

        for (ExtCBEventInfo event : events)
        {
            mEventsModel.addRow(new String[]
                    {
                        pluginName,
                        event.cbEventName,
                        event.description
                    });
        }
        //filtry
        ExtFilterChainInfo filters[] = getPlutinFilterChains(pluginName);
        if (filters == null) filters = new ExtFilterChainInfo[0];
        mFiltersModel.setRowCount(0);

        for (ExtFilterChainInfo filter : filters)
        {
            mFiltersModel.addRow(new String[]
                    {
                        pluginName,
                        filter.filterChainName,
                        filter.filterNames
                    });
        }
        //atributy
        ExtFrameAttrib attribs[] = getPluginAttribs(pluginName);
        if (attribs == null) attribs = new ExtFrameAttrib[0];
        mAttribsModel.setRowCount(0);

        for (ExtFrameAttrib attrib : attribs)
        {
            mAttribsModel.addRow(new String[]
                    {
                        pluginName,
                        attrib.name,
                        attrib.desc,
                        DataTypes.dataTypeToString(attrib.type)
                    });
        }
        //položky menu
        ItemInfo[] menus = getPluginMenuItems(pluginName);
        if (menus == null) menus = new ItemInfo[0];
        mMenusModel.setRowCount(0);

        for (ItemInfo menu : menus)
        {
            // Example: "File|Export|PNG" splits to three parts, so the name column gets "PNG". A
            // name with no '|' gives one part, the whole name.
            String itms[] = menu.name.split("\\|");
            // For "File|Export|PNG" the last '|' is at index 11, so the path is "File|Export".
            // With no '|', lastIndexOf gives -1, Math.max turns it into 0, and the path is empty.
            String path = menu.name.substring(0,Math.max(0,menu.name.lastIndexOf('|')));

            mMenusModel.addRow(new String[]
                    {
                        pluginName,
                        itms[itms.length - 1],
                        path,
                        String.valueOf(menu.count),
                        String.valueOf(menu.flags)
                    });
        }
        //funkce
        mActualPluginFuncs = getPluginFunctions(pluginName);
        // An empty array keeps the bounds check in loadFunctionParams valid, so every row index is
        // rejected.
        if (mActualPluginFuncs == null) mActualPluginFuncs = new ExtFunctionInfo[0];
        mFunctionsModel.setRowCount(0);

        for (ExtFunctionInfo info : mActualPluginFuncs)
        {
            mFunctionsModel.addRow(new String[]
                    {
                        pluginName,
                        info.functionName,
                        info.description,
                        getParamsAsText(info.paramsInfoIn,info.paramInCount),
                        getParamsAsText(info.paramsInfoOut,info.paramOutCount)
                    });
        }
    }
    /**
     * Written by loadPluginInfo and read by loadFunctionParams; it holds the functions of the
     * currently selected plugin in table row order.
     */
    private ExtFunctionInfo mActualPluginFuncs[];

    /**
     * Načte informace o jedné funkci pluginu do dialogu.
     * 
     * @param index Indexv seznamu funkcí pluginu.
     */
    private void loadFunctionParams(int index)
    {
        if(mActualPluginFuncs == null)
        {
            return;
        }
        // Rejects -1 (no selected row) and any row beyond the loaded functions.
        if (index > mActualPluginFuncs.length - 1 || index < 0)
        {
            return;
        }

        ExtParamInfo[] paramsIn = mActualPluginFuncs[index].paramsInfoIn;
        ExtParamInfo[] paramsOut = mActualPluginFuncs[index].paramsInfoOut;
        // The loops below are driven by these counts, not by the array lengths, so each array must
        // hold at least that many entries.
        int inCount = mActualPluginFuncs[index].paramInCount;
        int outCount = mActualPluginFuncs[index].paramOutCount;

        // Both parameter tables are emptied first so rows from the previously selected function
        // never remain.
        mParamsIn.setRowCount(0);
        mParamsOut.setRowCount(0);

        for (int i=0;i<inCount;i++)
        {
            mParamsIn.addRow(new String[]
                    {
                        String.valueOf(paramsIn[i].count),
                        DataTypes.dataTypeToString(paramsIn[i].type),
                        paramsIn[i].description
                    });
        }
        for (int i=0;i<outCount;i++)
        {
            mParamsOut.addRow(new String[]
                    {
                        String.valueOf(paramsOut[i].count),
                        DataTypes.dataTypeToString(paramsOut[i].type),
                        paramsOut[i].description
                    });
        }
    }

    /**
     * Metoda vrátí informace o parametrech funkce v čitelné formě.
     * 
     * @param params Pole s informacemi o parametrech.
     * @param count Počet nalezených parametrů.
     * 
     * @return Informace o parametrech v čitelné formě.
     */
    private String getParamsAsText(ExtParamInfo[] params, int count)
    {
        // Example: count 2 with parameters (1, typeA, "x") and (3, typeB, "y") yields "2 param.:
        // [1 x typeA: x][3 x typeB: y]", where the type texts come from
        // DataTypes.dataTypeToString. Count 0 yields "0 param.: ".
        String result = count+" param.: ";
        
        for(int i=0;i<count;i++)
        {
            ExtParamInfo param = params[i];
            result += "["+param.count+" x "+DataTypes.dataTypeToString(param.type)+": "+param.description+"]";
        }

        return result;
    }

    /**
     * Metoda vrátí seznam názvů nahraných pluginů.
     * 
     * @return Seznam názvů nahraných plžginů.
     */
    private List<String> getListOfPlugins()
    {
        ArrayList<String> list = new ArrayList();

        // Single-element arrays serve as out-parameters that JavaWrapper fills with the current
        // plugin's id and name.
        long[] id =
        {0};
        String[] name =
        {""};
        int rc;

        rc = JavaWrapper.getFirstPlugin(id,name);
        // A return code of 0 means another plugin was produced. The first non-zero code ends the
        // walk, so a failing getFirstPlugin gives an empty list.
        while (rc == 0)
        {
            list.add(name[0]);
            rc = JavaWrapper.getNextPlugin(id,name);
        }

        return list;
    }

    /**
     * Metoda vrátí seznam funkcí exportovaných pluginem.
     * 
     * @param pluginName Název pluginu.
     * 
     * @return Seznam funkcí pluginu nebo null.
     */
    private ExtFunctionInfo[] getPluginFunctions(String pluginName)
    {
        int count[] =
        {0};
        int rc;

        // First of two calls: the count sizes the array, then the second call fills it. A non-zero
        // code at either step yields null.
        rc = JavaWrapper.getPluginFuncCount(pluginName,count);

        if (rc != 0)
        {
            return null;
        }

        ExtFunctionInfo[] infos = new ExtFunctionInfo[count[0]];
        // Every element is created here, so the fill call receives existing objects rather than
        // empty array slots.
        for (int i = 0; i < infos.length; i++)
        {
            infos[i] = new ExtFunctionInfo();
        }

        rc = JavaWrapper.getPluginFuncs(pluginName,infos);
        if (rc != 0)
        {
            return null;
        }

        return infos;
    }

    /**
     * Metoda vrátí seznam událostí vytvořených pluginem. Tyto události slouží
     * pro volání funkcí jiných pluginů.
     * 
     * @param pluginName Název pluginu.
     * 
     * @return Seznam událostí nebo null.
     */
    private ExtCBEventInfo[] getPluginEvents(String pluginName)
    {
        int count[] =
        {0};
        int rc;

        rc = JavaWrapper.getPluginEventCount(pluginName,count);
        if (rc != 0)
        {
            return null;
        }

        ExtCBEventInfo[] events = new ExtCBEventInfo[count[0]];
        for (int i = 0; i < events.length; i++)
        {
            events[i] = new ExtCBEventInfo();
        }

        rc = JavaWrapper.getPluginEvents(pluginName,events);
        if (rc != 0)
        {
            return null;
        }

        return events;
    }

    /**
     * Metoda vrátí seznam filtrů vytvořených pluginem.
     * 
     * @param pluginName Název pluginu.
     * 
     * @return Seznam vatvořených filtrů nebo null.
     */
    private ExtFilterChainInfo[] getPlutinFilterChains(String pluginName)
    {
        int count[] =
        {0};
        int rc;

        rc = JavaWrapper.getPluginFilterChainCount(pluginName,count);
        if (rc != 0)
        {
            return null;
        }

        ExtFilterChainInfo[] filters = new ExtFilterChainInfo[count[0]];
        for (int i = 0; i < filters.length; i++)
        {
            filters[i] = new ExtFilterChainInfo();
            // Set on every element before getPluginFilterChains receives the structs; none of the
            // other getters sets a field on its structs beforehand.
            filters[i].filterNamesSize = 2048;
        }

        rc = JavaWrapper.getPluginFilterChains(pluginName,filters);
        if (rc != 0)
        {
            return null;
        }

        return filters;
    }

    /**
     * Metoda vrátí seznam snímkových atributů exportovaných pluginem.
     * 
     * @param pluginName Název pluginu.
     * 
     * @return Seznam atributů nebo null.
     */
    private ExtFrameAttrib[] getPluginAttribs(String pluginName)
    {
        int count[] =
        {0};
        int rc;

        rc = JavaWrapper.getPluginFrameAttribCount(pluginName,count);
        if (rc != 0)
        {
            return null;
        }

        ExtFrameAttrib[] attribs = new ExtFrameAttrib[count[0]];
        for (int i = 0; i < attribs.length; i++)
        {
            attribs[i] = new ExtFrameAttrib();
        }

        // Same count-then-fill protocol as the other getters, and any non-zero code yields null.
        rc = JavaWrapper.getPluginFrameAttribs(pluginName,attribs);

        if (rc != 0)
        {
            return null;
        }

        return attribs;
    }

    /**
     * Metoda vrátí seznam položek v menu, které byly pluginem přidány.
     * 
     * @param pluginName Název pluginu.
     * 
     * @return Informace o položkách v menu nebo null.
     */
    private ItemInfo[] getPluginMenuItems(String pluginName)
    {
        int count[] =
        {0};
        int rc;

        rc = JavaWrapper.getPluginMenuItemCount(pluginName,count);
        if (rc != 0)
        {
            return null;
        }

        ItemInfo[] menus = new ItemInfo[count[0]];
        for (int i = 0; i < menus.length; i++)
        {
            // Pre-built like the other getters' elements, using the ItemInfo(int) constructor with
            // 0.
            menus[i] = new ItemInfo(0);
        }

        rc = JavaWrapper.getPluginMenuItems(pluginName,menus);
        if (rc != 0)
        {
            return null;
        }

        return menus;
    }
    /**
     * Header order must match the order of values in the matching addRow call in loadPluginInfo.
     */
    private String mEventColumns[] =
    {
        "Plugin Name",
        "CB Event Name",
        "Description"
    };
    private String mFiltersColumns[] =
    {
        "Plugin Name",
        "Filter Chain Name",
        "Contained Filters"
    };
    private String mFunctionsColumns[] =
    {
        "Plugin Name",
        "Function name",
        "Description",
        "Input parameters",
        "Output parameters"
    };
    private String mAttribsColumns[] =
    {
        "Plugin Name",
        "Attribute Name",
        "Description",
        "Data Type"
    };
    /**
     * "ID" is the column that receives ItemInfo.count.
     */
    private String mMenusColumns[] =
    {
        "Plugin Name",
        "Name",
        "Path",
        "ID",
        "Flags"
    };
    /**
     * One header array shared by the input and output parameter models.
     */
    private String mParams[] =
    {
        "Count",
        "Type",
        "Parameters Description"
    };
    /**
     * Field initializers run in textual order, so the column arrays above must stay declared
     * before these models, or the models would receive null headers.
     */
    private DefaultListModel mPluginsModel = new DefaultListModel();
    /**
     * Each model starts with one blank row, visible until the first plugin is loaded.
     */
    private DefaultTableModel mEventsModel = new DefaultTableModel(mEventColumns,1);
    private DefaultTableModel mFiltersModel = new DefaultTableModel(mFiltersColumns,1);
    private DefaultTableModel mFunctionsModel = new DefaultTableModel(mFunctionsColumns,1);
    private DefaultTableModel mAttribsModel = new DefaultTableModel(mAttribsColumns,1);
    private DefaultTableModel mMenusModel = new DefaultTableModel(mMenusColumns,1);
    private DefaultTableModel mParamsIn = new DefaultTableModel(mParams,1);
    private DefaultTableModel mParamsOut = new DefaultTableModel(mParams,1);
    private JPanel jPnlMainPanel;
    private JPanel jPnlPlugins;
    /**
     * Components are created once per ManagedItemDialog and kept across close and reopen;
     * layoutPanels places them into each new frame.
     */
    private JList jLstPlugins = new JList(mPluginsModel);
    private JPanel jPnlPluginInfo;
    private JTable jTblEvents = new JTable(mEventsModel);
    private JTable jTblFilters = new JTable(mFiltersModel);
    private JTable jTblFunctions = new JTable(mFunctionsModel);
    private JTable jTblAttribs = new JTable(mAttribsModel);
    private JTable jTblMenus = new JTable(mMenusModel);
    private JTable jTblInputParams = new JTable(mParamsIn);
    private JTable jTblOutputParams = new JTable(mParamsOut);
    private JTabbedPane jTpInfo = new JTabbedPane(JTabbedPane.TOP);
    private JPanel jPnlFunctions;

    //<editor-fold defaultstate="collapsed" desc="Méně podstatný kód">
    /**
     * Metoda vytvoří grafické prvky a rozmístí je v dialogu.
     */
    private void layoutPanels()
    {
        //panely
        mDialog.add(jPnlMainPanel = new JPanel(new MigLayout("",
                "10 [fill] r [grow, fill] 10",
                "10 [t, grow, fill] 10")));
        // MigLayout column and row strings use "r" for the related gap and fixed numbers for pixel
        // insets; "grow, fill" lets a cell take the spare space.
        jPnlMainPanel.add(jPnlPlugins = new JPanel(new MigLayout("",
                "r [fill] r",
                "r [fill, grow] r")));
        // ":200:" in MigLayout's min:pref:max form sets only a preferred width of 200 for the
        // plugin list.
        jPnlPlugins.add(new JScrollPane(jLstPlugins), "w :200:");
        jPnlMainPanel.add(jPnlPluginInfo = new JPanel(new MigLayout("",
                " r [fill, grow] r",
                " r [fill, grow] r")));
        //jednotrlivé části
        jPnlFunctions = new JPanel(new MigLayout("",
                "0 [grow, fill] r [grow, fill] 0",
                "0 [grow, fill] r [grow, fill] 0"));
        JScrollPane spFunctions,spIn,spOut;
        // The functions table spans both columns and ends the row, so the input and output
        // parameter tables sit side by side beneath it.
        jPnlFunctions.add(spFunctions = new JScrollPane(jTblFunctions),"span 2, wrap");
        jPnlFunctions.add(spIn = new JScrollPane(jTblInputParams),"");
        jPnlFunctions.add(spOut = new JScrollPane(jTblOutputParams),"");

        JScrollPane spEvents,spFilters,spAttributes,spMenus;
        jTpInfo.add("Created Events",spEvents = new JScrollPane(jTblEvents));
        jTpInfo.add("Created Filters",spFilters = new JScrollPane(jTblFilters));
        jTpInfo.add("Functions",jPnlFunctions);
        jTpInfo.add("Frame Attributes",spAttributes = new JScrollPane(jTblAttribs));
        jTpInfo.add("Menu Items",spMenus = new JScrollPane(jTblMenus));

        // A preferred size of 800 by 500 for the tabs; pack in createDialog uses it for the
        // initial window size.
        jPnlPluginInfo.add(jTpInfo, "w :800:, h :500:");

        //nastavení rozměrů tabulek
        jTblInputParams.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // With auto-resize off, the preferred widths 50, 60 and 270 (380 in all) are kept as set
        // rather than squeezed to the viewport width.
        jTblInputParams.getColumnModel().getColumn(0).setPreferredWidth(50);
        jTblInputParams.getColumnModel().getColumn(1).setPreferredWidth(60);
        jTblInputParams.getColumnModel().getColumn(2).setPreferredWidth(270);
        jTblOutputParams.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTblOutputParams.getColumnModel().getColumn(0).setPreferredWidth(50);
        jTblOutputParams.getColumnModel().getColumn(1).setPreferredWidth(60);
        jTblOutputParams.getColumnModel().getColumn(2).setPreferredWidth(270);

        //nastavení posuvníků
        spIn.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Together with the as-needed horizontal policy, a 380-pixel-wide table in a narrower pane
        // can be scrolled sideways.
        spIn.setAutoscrolls(true);
        spOut.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Same scroll settings for the output parameters as for the input parameters.
        spOut.setAutoscrolls(true);

        //barva tabulek
        spIn.getViewport().setBackground(Color.white);
        spOut.getViewport().setBackground(Color.white);
        // A white viewport makes the empty area below the last row match the table cells instead
        // of showing the panel background.
        spFunctions.getViewport().setBackground(Color.white);
        spEvents.getViewport().setBackground(Color.white);
        spAttributes.getViewport().setBackground(Color.white);
        spFilters.getViewport().setBackground(Color.white);
        spMenus.getViewport().setBackground(Color.white);
        // Each table gets the shared light grey grid colour.
        jTblAttribs.setGridColor(GRID_COLOR);
        jTblEvents.setGridColor(GRID_COLOR);
        jTblFilters.setGridColor(GRID_COLOR);
        jTblFunctions.setGridColor(GRID_COLOR);
        jTblInputParams.setGridColor(GRID_COLOR);
        jTblMenus.setGridColor(GRID_COLOR);
        jTblOutputParams.setGridColor(GRID_COLOR);
    }
    //</editor-fold> 
}
