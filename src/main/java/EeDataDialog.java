import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

// This class creates a table containing the EEPROM
// data read from PIC device.  Useful for viewing
// data and changing it on-the-fly.
public class EeDataDialog extends JDialog implements
												ActionListener
{
	static final long serialVersionUID = 0L;			// For serializable objects

	private final int WIDTH = 500;						// Width of dialog window
	private final int HEIGHT = 500;						// Height of dialog window
 	private final int ADDRESS_WIDTH = 60;				// Width of first column in table
 	private final int CELL_WIDTH = 30;					// Width of each data column in table
 	private final int ADDRESS_COLUMN = 0;				// Address column in table
 	private final int NUM_DATA_COLS = 8;				// Number of data columns in table

	private JTable eeDataTable;							// Data stored in this EEPROM table
	private Bootloader bootloader;						// Bootloader object
	private PicDevice device;							// PIC device in use
	
	// Creates an EEPROM data table dialog window
	public EeDataDialog(Bootloader bootloader, SerialConnection connection)
	{
		super(bootloader, true);

		final String [] columnNames = { BootloaderResourceBundle.getString("ADDRESS_TEXT"),
											"+0",
											"+1",
											"+2",
											"+3",
											"+4",
											"+5",
											"+6",
											"+7" }; 
			
		final Container contentPane = getContentPane();
		final JPanel panel =  new JPanel();
			
		this.bootloader = bootloader;
		this.device = bootloader.getDevice();
		
		// Create cells and assign some initial data
		final int numRows = (device.hiEeData - device.loEeData + 1) / NUM_DATA_COLS;
		// Integer division drops any remainder; for example, range 0..255 gives 256 / 8 = 32 rows.
		// Bytes past the last full row get no cell.
		final Object [][] cells = new Object[numRows][NUM_DATA_COLS + 1];
		for (int i = 0; i < numRows; i++)
		{
			// The address shown is the offset from loEeData, not the absolute address, split into
			// its high and low bytes; for example, row 33 gives 264, with high 0x01 and low 0x08.
			String address = Utils.hexToAscii(i * NUM_DATA_COLS >> 8) +
							 Utils.hexToAscii(i * NUM_DATA_COLS & 0xff);

			cells[i][ADDRESS_COLUMN] = address;
			
			for (int j = 0; j < NUM_DATA_COLS; j++)
			{	
				// Cell j of row i holds the byte at loEeData + i * 8 + j, shifted one column right
				// past the address.
				String data = Utils.hexToAscii(bootloader.getEeData(device.loEeData + i * NUM_DATA_COLS + j));	
				cells[i][j + 1] = data;				
			}
		}
		
		// Create table model
		final DefaultTableModel defaultTableModel = new DefaultTableModel(cells, columnNames);
		
		// Override certain methods to have it our way
		final EeDataTableModel eeDataTableModel = new EeDataTableModel(defaultTableModel);
		// The wrapper passes every call through to the DefaultTableModel, so edits are stored
		// there, and it adds the read-only address column.
		eeDataTable = new JTable(eeDataTableModel);
		
		eeDataTable.setRowSelectionAllowed(false);
		eeDataTable.setColumnSelectionAllowed(false);
		
		final TableColumnModel columnModel = eeDataTable.getColumnModel();
		for (int i = 0; i < NUM_DATA_COLS + 1; i++)
		{		
			final TableColumn column = columnModel.getColumn(i);
			column.setResizable(false);
			if (i == ADDRESS_COLUMN)
			{
				// The header renderer makes the address column look like row headers.
				column.setCellRenderer(eeDataTable.getTableHeader().getDefaultRenderer());
				column.setPreferredWidth(ADDRESS_WIDTH);
			}
			else
				column.setPreferredWidth(CELL_WIDTH);
		}

		final JScrollPane scrollPane = new JScrollPane(eeDataTable);
		panel.add(scrollPane);
		contentPane.add(panel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		
		JButton button = new JButton(BootloaderResourceBundle.getString("OK_TEXT"));
		button.addActionListener(this);
		buttonPanel.add(button);
			
		button = new JButton(BootloaderResourceBundle.getString("CANCEL_TEXT"));
		button.addActionListener(this);
		buttonPanel.add(button);
		
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		// Place dialog slightly offset from the parent window
		setSize(WIDTH, HEIGHT);
		setLocation(bootloader.getLocationOnScreen().x + 30, bootloader.getLocationOnScreen().y + 30);

		setTitle(BootloaderResourceBundle.getString("EDIT_EEPROM_DATA_TEXT"));
		// Being modal, this blocks until OK or Cancel disposes the dialog.
		setVisible(true);
		setResizable(false);
	}
	
	// The following class wraps a TableModel to define the specific behavior we want
	class EeDataTableModel extends AbstractTableModel
	{
		static final long serialVersionUID = 0L;		// For serialized objects
		
		private TableModel model;
		
		public EeDataTableModel(TableModel tableModel) 
		{
			this.model = tableModel;
		}

		// Only data cells can be edited
		public boolean isCellEditable(int row, int column)
		{
			// Only the address column is read-only; all data cells accept any text.
			if (column == ADDRESS_COLUMN)
				return false;

			return true;
		}

		// Returns a cell value
		public Object getValueAt(int row, int column)
		{
			return model.getValueAt(row, column);
		}
		
		// When receiving a new cell value
		public void setValueAt(Object value, int row, int column)
		{
			model.setValueAt(value, row, column);
		}
		
		// Returns the number of rows
		public int getRowCount() 
		{
			return model.getRowCount();
		}
		
		// Returns the number of columns
		public int getColumnCount()
		{
			return model.getColumnCount();
		}
			
		// Returns a column name give its index
		public String getColumnName(int column)
		{
			return model.getColumnName(column);
		}
			
		// Returns the type of a column
		public Class getColumnClass(int column)
		{
			return model.getColumnClass(column);
		}
	}
	
	// The following class renders a cell's value in a bold
	// Courier font using the table's colors.
	class DataHeaderCellRenderer implements
											TableCellRenderer 
	{
		/**
		 * A new panel is built on every call. It draws value.toString() at the top-left, so value
		 * must not be null.
		 */
		public Component getTableCellRendererComponent(final JTable table, 
														final Object value,
														boolean isSelected, 
														boolean cellHasFocus,
														int row,
														int column)
		{
			return new JPanel()
						{
							static final long serialVersionUID = 0L;
							public void paintComponent(Graphics g)
							{
								Font font = new Font("Courier", Font.BOLD, 12);
								String text = value.toString();
								FontMetrics fm = g.getFontMetrics(font);
					
								g.setColor(table.getBackground());
	     		   				g.fillRect(0, 0, getWidth(), getHeight());
								g.setColor(table.getForeground());
								g.setFont(font);
								g.drawString(text, 0, fm.getAscent());
							}
						};
		}           
	}
	
	// Receives notification from button
	public void actionPerformed(ActionEvent e)
	{
		// A JButton's action command defaults to its label, so OK is recognised by the same
		// OK_TEXT string that labels it. Cancel just closes.
		String cmd = e.getActionCommand();

		// If OK button has been pressed
		if (cmd.equals(BootloaderResourceBundle.getString("OK_TEXT")))
		{
			// A cell still being edited holds its text in the editor until editing stops.
			if (eeDataTable.isEditing())
				eeDataTable.getCellEditor().stopCellEditing();

			// Load all EEPROM data from the table back into the bootloader
			for (int i = device.loEeData; i <= device.hiEeData; i++)
			{
				// The index is mapped back to a cell with row = offset / 8 and column = offset % 8
				// + 1; for example, offset 13 gives row 1, column 6.
				Object obj = eeDataTable.getValueAt((i - device.loEeData) / NUM_DATA_COLS, (i - device.loEeData) % NUM_DATA_COLS + 1);
				
				// Text is parsed as hex. A cell that is not hex, or empty, keeps its byte.
				int val;
				try
				{
					val = Integer.parseInt(obj.toString(), 16);
				}
				catch (NumberFormatException nfe)
				{
					continue;
				}
								
				// The cast keeps only the low 8 bits, so "1FF" loads as 0xFF.
				bootloader.loadData(i, (byte)val);
			}
		}

		setVisible(false);
		dispose();
	}
}
