/*
 * Shows a modeless table of log entries drained from JavaWrapper's log queue. showLog drains the
 * queue once, then schedules a timer task that posts another drain to the Swing event thread every
 * REFRESH_TIME milliseconds. Each drain copies entries into mLogItems, which the inner
 * LogTableModel reads directly as its rows. The Clear button empties that list, and disposing the
 * dialog cancels the latest task.
 */
package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.pixelman.javawrapper.JavaWrapper;
import cz.renvelin.pixelman.shared.SharedFuncs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class LogDialog{
	protected JDialog mDialog;
	private static final int REFRESH_TIME = 500;
	
	/**
	 * Rows of three strings: time, module and message. The model reads this list instead of
	 * DefaultTableModel's own data.
	 */
	private ArrayList<String[]> mLogItems = new ArrayList<String[]>();
	private LogTableModel mTableModel = null; 
	private Timer mTimer;
	private TimerTask mTimerTask = null;
		
	public LogDialog()
	{
		mDialog = new JDialog();
		mDialog.setTitle("Medipix Log");
		SharedFuncs.setDialogIconImage(mDialog);		
		
		mTableModel = new LogTableModel();		
		layoutDialog();
		
		// jTblLog and jBtnClear are initialized as fields before this constructor body runs, so
		// they already exist here although they are declared further down.
		jTblLog.setModel(mTableModel);
		jTblLog.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTblLog.setShowGrid(true);
		
		// With AUTO_RESIZE_OFF these widths stay as set: 220 + 150 + 900 = 1270 pixels, wider than
		// the 800 minimum, so the table scrolls sideways.
		jTblLog.getColumnModel().getColumn(0).setPreferredWidth(220);
		jTblLog.getColumnModel().getColumn(1).setPreferredWidth(150);
		jTblLog.getColumnModel().getColumn(2).setPreferredWidth(900);
		
		mDialog.pack();
		mDialog.setLocationRelativeTo(null);
		
		mDialog.addWindowListener(new WindowAdapter() 
		{
		    public void windowClosed( WindowEvent e ){
		    	if(mTimerTask != null)
		    		mTimerTask.cancel();
		    }
		});
		
		 jBtnClear.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				mLogItems.clear();
				mTableModel.fireTableDataChanged();
			}
		});	
		 
    	mTimer = new Timer("LogTimer");				
	}
	
	public void showLog()
	{
		loadNewLogItems();
		
		// Starting at new Date() runs the first poll at once, then again after a 500 ms delay
		// between runs; mTimerTask keeps a reference to the latest task only.
		mTimer.schedule(mTimerTask = new TimerTask() {
            @Override
            public void run() {
            	// The timer thread hands the poll to the Swing event thread, which paints the table
            	// and clears the list, so the list is only touched there.
            	SwingUtilities.invokeLater(new Runnable() {
            		public void run() {
            			loadNewLogItems();
            		}
            	});
            }
        }, new Date(), REFRESH_TIME);
		
		mDialog.setVisible(true);
	}
	
	private void loadNewLogItems()
	{
		String[] time = new String[1]; 
    	String[] module = new String[1];
    	String[] message = new String[1];
    	
    	int res = JavaWrapper.getLogItem(time, module, message);
    	
    	// A result of 0 means an entry was read. Each entry is copied into a new array because the
    	// out arrays are reused, then removed from the queue before the next fetch.
    	while(res == 0)
    	{
    		String[] item = new String[3]; 
    		item[0] = time[0];
    		item[1] = module[0];
    		item[2] = message[0];
    		
    		mLogItems.add(item);
    		
    		JavaWrapper.delLogItem();
    		res = JavaWrapper.getLogItem(time, module, message);
    	} 
    	
    	mTableModel.fireTableDataChanged();
	}
	
	public class LogTableModel extends DefaultTableModel
	{
		private static final int COLUMNS_COUNT = 3;
		private String[] columnNames = {"Time","Module","Message"};

		@Override
		public Class getColumnClass(int column){
			return String.class;
		}

		public int getColumnCount(){
			return COLUMNS_COUNT;
		}

		public String getColumnName(int column){
			return columnNames[column];
		}

		public int getRowCount(){
			return (mLogItems != null ? mLogItems.size() : 0);
		}

		public Object getValueAt(int row, int column){
			if (mLogItems == null) return null;
			// Columns past index 2 yield null rather than an index error.
			if (column > COLUMNS_COUNT-1) return null;
			return ((String[])mLogItems.get(row))[column];
		}

		public boolean isCellEditable(int row, int column){
			return false;
		}
	}
	
	private JTable jTblLog = new JTable();
	private JButton jBtnClear = new JButton("Clear");
	
	private void layoutDialog()
	{
		mDialog.setLayout(new MigLayout("", "10 [fill, grow] 10", "10 [fill, grow] 0 [] 10"));
		
		mDialog.add(new JScrollPane(jTblLog), "wrap, h 200::, w 800::");
		JPanel panel = new JPanel(new MigLayout("align right","0 [ ] 0"," r []0"));		
		panel.add(jBtnClear);
		mDialog.add(panel);
	}

}
