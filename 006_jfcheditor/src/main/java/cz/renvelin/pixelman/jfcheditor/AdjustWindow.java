package cz.renvelin.pixelman.jfcheditor;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.gui.EditableTableCellRenderer;
import cz.renvelin.pixelman.shared.gui.JEditableTable;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Adjustment window for filter instance.
 */
public class AdjustWindow {

	public static final String FRAME_TITLE_PREFIX = "Filter Settings";

	// Color of table grid.
	private static final Color GRID_COLOR = Color.lightGray;
	
	// Main dialog.
	private JEscDialog mDialog;
	
	// Table model for the settings table.
	private AdjFilterParamsTableModel mTableModel;
	
	/**
	 * Creates new instance of AdjustWindow.
	 * @param owner - Parent window.
	 * @param filterInstanceName - the name of the instance.
	 * @param funcs - To call the parameters.
     * @param instID - ID of filter instance.
	 */
	public AdjustWindow(JFrame owner, String filterInstanceName, PixelmanFuncsInterface funcs, long instID) {
		
		// The dialog title is always the fixed prefix; the filterInstanceName argument is not
		// used.
		mDialog = new JEscDialog(owner, FRAME_TITLE_PREFIX);
		mDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Modal, so showWindow blocks until the dialog is closed and callers proceed only after
		// editing ends.
		mDialog.setModal(true);
		
		// Layout must run before the model is set because it places the table inside the scroll
		// pane that pack() measures.
		layoutPanels();
		
		jTable.setModel(mTableModel = new AdjFilterParamsTableModel(funcs, instID));
		jTable.setDefaultRenderer(String.class, new EditableTableCellRenderer());
		jTable.setGridColor(GRID_COLOR);
		
		// Parameters are loaded before pack() so the dialog sizes itself around the filled table.
		mTableModel.updateParamList();
		
		mDialog.pack();
		mDialog.setLocationRelativeTo(null);		
	}
	
	/**
	 * Shows the adjustment window.
	 */
	public void showWindow() {
		mDialog.setVisible(true);
	}
	
	//------------------------------------------------------------------------------------------------
	// All the GUI elements:
	//------------------------------------------------------------------------------------------------
	
	private JEditableTable jTable = new JEditableTable(); // table with settings
	
	/**
	 * Creates main panel.
	 */
	private void layoutPanels() {
		
		// Set main panel layout manager, border is set to 10.
		mDialog.setLayout(new MigLayout("", " 10 [fill, grow] 10", "10 [fill, grow] 10"));
		
		// Add scroll pane
		JScrollPane scrlPane = new JScrollPane(jTable);
		// Minimum size of 500 by 200 pixels for the table area.
		mDialog.add(scrlPane, "w :500:, h :200:");
		scrlPane.getViewport().setBackground(Color.white);
		scrlPane.setAutoscrolls(true);
	}
}
