package com.fennolio.jsol.gui;

import com.fennolio.jsol.Emulator.Term;
import com.fennolio.jsol.IPMI.IPMISession;
import com.fennolio.jsol.JSOL;
import com.fennolio.jsol.communication.Connection;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Main frame with one tab per SOL session. m_IPMISessionList, connections and threads are parallel
 * arrays indexed by tab position, so removing a tab must shift all three.
 */
@SuppressWarnings("serial")
public class JSOLApp extends JFrame implements ActionListener, Runnable{
	// JSOL Application.
	
	private JMenuItem openSessionItem;
	private NewSessionDialog m_NewSessionDialog;
	private JTabbedPane SOLTabbedPane;
	
	private static String COPYRIGHT = "JSOL 1.13 \nCopyright (C) 2012 Example Vendor Inc.\n";
	private static JSOLApp m_JSOLApp; // JSOL application object.
	
	private static int maxTabNumber;
	private Connection[] connections; // Connections array.
	private IPMISession[] m_IPMISessionList;
	private Thread[] threads;

	/**
	 * <p>
	 * <center>
	 * Method Name: JSOLApp
	 * </center>
	 * </p>
	 * JSOL Application constructor.
	 * 
	 * <p><b>Description: </b></p>
	 * @param WindowTitle Windows Title of JSOL.
	 * @param MaxTabNumber Maximum number of session tabs.
	 */
	public JSOLApp(String WindowTitle, int MaxTabNumber) {
		super(WindowTitle); // Window Title.
		
		//Configure JSOL frame properties.
		this.setSize(1024, 768);
		maxTabNumber = MaxTabNumber;
		connections = new Connection[maxTabNumber];
		m_IPMISessionList = new IPMISession[maxTabNumber];
		threads = new Thread[maxTabNumber];
		this.enableEvents(AWTEvent.KEY_EVENT_MASK);
		this.addWindowListener(
			new WindowAdapter(){
				public void windowClosing(WindowEvent e){
					closeAll();
					// closeAll runs first because System.exit ends the process without closing the
					// IPMI sessions.
					System.exit(0);
				}
			}
		);
		
		// Set windows menu to JSOL.
		this.setJMenuBar(getSOLMenuBar());
		SOLTabbedPane = new JTabbedPane();
		add(SOLTabbedPane);
//		Listener for JMenu window resize.
		this.addComponentListener(new ComponentListener(){
			
			@Override
			public void componentHidden(ComponentEvent arg0) {
				
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {
				
			}

			@Override
			public void componentShown(ComponentEvent arg0) {
				
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
			}
		});
		this.setVisible(true);
		this.setResizable(false);
		
		//Configure JSOL frame for CMM.
		// When the static isCMMsupport equals 1, no session dialog opens here and getSOLMenuBar
		// leaves the open item off the menu.
		if(JSOL.isCMMsupport != 1)
			openSession();
	}
	
	/**
	 * <p>
	 * <center>
	 * Method Name: newSOL
	 * </center>
	 * </p>
	 * Opens a new SOL session in a new tab.
	 * 
	 * <p><b>Description: </b></p>
	 * @param IP BMC address.
	 * @param port BMC port.
	 * @param UName User name.
	 * @param Pwd Password.
	 * @param baudRate Baud rate index.
	 * @param nonVolatileBaudRate Non-volatile baud rate index.
	 */
	public void newSOL(String IP, short port, String UName, String Pwd, int baudRate, int nonVolatileBaudRate) {
		IPMISession ipmisession = new IPMISession(IP, port, UName, Pwd, baudRate, nonVolatileBaudRate);
		/**
		 *  SOL Activation at the BMC.
		 */
		ipmisession.activateSOL();
		if(ipmisession.getIPMIConfStatus().isSOLActivated()) {
			// The session is stored at the index the next tab will take, before addPanel appends
			// that tab and start launches the thread that reads it.
			m_IPMISessionList[SOLTabbedPane.getTabCount()] = ipmisession;
				
				//Configure SOL screen.
				addPanel(IP);
				// start indexes by getTabCount() - 1, so it must follow addPanel.
				start();
		}
		else {
			JOptionPane.showMessageDialog(null,ipmisession.getIPMIConfStatus().getErrorString(),"Alert",JOptionPane.ERROR_MESSAGE);
		}
	}

	protected void addPanel(String TabName) {
		JSOLView newTerm = new JSOLView();
		SOLTabbedPane.addTab(TabName, newTerm);
		this.pack();
		SOLTabbedPane.getSelectedComponent().setVisible(true);
		SOLTabbedPane.getSelectedComponent().requestFocus();
		SOLTabbedPane.setSelectedIndex(SOLTabbedPane.getTabCount() - 1);
		// Opening is disabled once maxTabNumber tabs exist, which keeps tab indices inside the
		// three arrays.
		if(SOLTabbedPane.getTabCount() >= maxTabNumber) {
			openSessionItem.setEnabled(false);
		}
		
	}
	public void start() {
		threads[SOLTabbedPane.getTabCount() - 1] = new Thread(this);
		threads[SOLTabbedPane.getTabCount() - 1].start();
	}
	public void run() {
		if (threads != null) {
			try {
				// run binds to the tab whose slot start gave this thread, whichever tab is
				// selected by the time it executes.
				int index = Arrays.asList(threads).indexOf(Thread.currentThread());
				final OutputStream fout = m_IPMISessionList[index].getSOL().getSOLOutputStream();
				final InputStream fin = m_IPMISessionList[index].getSOL().getSOLInputStream();
				
			
					connections[index] = new Connection() {

					/*
					 * (non-Javadoc)
					 * 
					 * @see com.fennolio.jsol.communication.Connection#getInputStream()
					 */
					public InputStream getInputStream() {
					return fin;
					}

					/*
					 * (non-Javadoc)
					 * 
					 * @see com.fennolio.jsol.communication.Connection#getOutputStream()
					 */
					public OutputStream getOutputStream() {
					return fout;
					}

					/*
					 * (non-Javadoc)
					 * 
					 * @see com.fennolio.jsol.communication.Connection#requestResize(com.fennolio.jsol.Emulator.Term)
					 */
					public void requestResize(Term arg) {
					}

					/*
					 * (non-Javadoc)
					 * 
					 * @see com.fennolio.jsol.communication.Connection#close()
					 */
					public void close() {
					}
				};
				SOLTabbedPane.getSelectedComponent().requestFocus();
				((JSOLView)SOLTabbedPane.getComponentAt(index)).start(connections[index]);	
			} catch (Exception ex) {
				// Any failure here, including no session at its index, is only printed.
				System.out.println("Exception happened in class JSOLApp : " + ex);
				}
		}
	}

	/**
	 * Shows the new session dialog.
	 */
	public void openSession() {
		m_NewSessionDialog = new NewSessionDialog();
		m_NewSessionDialog.setVisible(true);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae) {
		String event = ae.getActionCommand();
		// These strings must match the action commands set in getSOLMenuBar.
		if (event.equals("Open SOL Session..."))
		openSession();
		else if (event.equals("Close SOL Session"))
			quit();
		else if (event.equals("About..."))
			JOptionPane.showMessageDialog(this, COPYRIGHT);
	}
	
	public JMenuBar getSOLMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Session");
		
		// Open Session in JSOL Window menu.
		openSessionItem = new JMenuItem("Open SOL Session...");
		openSessionItem.addActionListener(this);
		// openSessionItem is always created, even when it is left off the menu, because quit,
		// addPanel and checkSessionAlive call setEnabled on it.
		if(JSOL.isCMMsupport != 1)
		{
			openSessionItem.setActionCommand("Open SOL Session...");
			menu.add(openSessionItem);
		}
		
		// Close Session in JSOL Window menu.
		JMenuItem quitItem = new JMenuItem("Close SOL Session");
		quitItem.addActionListener(this);
		quitItem.setActionCommand("Close SOL Session");
		menu.add(quitItem);
		menuBar.add(menu);
		
		// Help menu.
		menu = new JMenu("Help");
		JMenuItem aboutItem = new JMenuItem("About...");
		aboutItem.addActionListener(this);
		aboutItem.setActionCommand("About...");
		menu.add(aboutItem);
		menuBar.add(menu);
		return menuBar;
	}
	
	/**
	 * Works on the selected tab; with no tab open there is nothing to close.
	 */
	public void quit() {
		if (SOLTabbedPane.getTabCount() == 0)
			return;
		//clean up the window.
		((JSOLView)SOLTabbedPane.getSelectedComponent()).setEmuloatorRunning(false);

		/**
		 * Close IPMI session.
		 */
		if (!m_IPMISessionList[SOLTabbedPane.getSelectedIndex()].closeSession()) {
			System.out.println("Close IPMI Session failure.");
		}
		// Shifts the parallel arrays left over the closed slot while getTabCount still includes
		// it. The last slot keeps its old reference until a later newSOL overwrites it.
		for(int i=SOLTabbedPane.getSelectedIndex();i<SOLTabbedPane.getTabCount()-1;i++){
			m_IPMISessionList[i] = m_IPMISessionList[i+1];
			connections[i] = connections[i+1];
			threads[i] = threads[i+1];
		}
		SOLTabbedPane.remove(SOLTabbedPane.getSelectedIndex());
		if(SOLTabbedPane.getTabCount() != 0)
			SOLTabbedPane.getSelectedComponent().requestFocus();
		// A slot is free again, so opening is re-enabled.
		openSessionItem.setEnabled(true);
	}
	
	public void closeAll() {
		// Closes every open session and ignores each closeSession result.
		for(int i=0;i<SOLTabbedPane.getTabCount();i++){
			m_IPMISessionList[i].closeSession();
		}
	}
	
	/**
	 * Returns the JSOL application object.
	 * 
	 * @return
	 */
	public static JSOLApp getInstance() {
		return m_JSOLApp;
	}
	
	/**
	 * Creates the JSOL application object.
	 * 
	 * @param WindowTitle
	 * @param MaxTabNumber
	 */
	public static void generateInst(String WindowTitle, int MaxTabNumber) {
		// getInstance returns only the frame built here. Constructing JSOLApp directly does not
		// set it.
		m_JSOLApp = new JSOLApp(WindowTitle, MaxTabNumber);
	}

	/**
	 * Each session reporting not alive is announced in an alert, and then its tab is removed. Each
	 * session's keepalive thread calls it, so one check runs at a time.
	 */
	public synchronized void checkSessionAlive() {
		for(int i=0;i<SOLTabbedPane.getTabCount();i++){
			if(!m_IPMISessionList[i].getIPMIConfStatus().getSessionAlive()) {
				String BMCIP = m_IPMISessionList[i].getIPMIConfStatus().getBMCIP();
				JOptionPane.showMessageDialog(null,"The server at "+ BMCIP +" has been unresponsive for 20 seconds. Session will be closed.","Alert",JOptionPane.ERROR_MESSAGE);
			// The same left shift as quit, done before remove(i) while the count still includes
			// this tab.
			for(int j=i;j<SOLTabbedPane.getTabCount()-1;j++){
				m_IPMISessionList[j] = m_IPMISessionList[j+1];
				connections[j] = connections[j+1];
				threads[j] = threads[j+1];
			}
				SOLTabbedPane.remove(i);
				// the next session has shifted into slot i, so i is checked again
				i--;
				if(SOLTabbedPane.getTabCount() != 0)
					SOLTabbedPane.getSelectedComponent().requestFocus();
				openSessionItem.setEnabled(true);
			}
		}
	}
}
