/*
 * A dialog that collects a BMC address, port, user, password and two baud-rate choices. OK, or
 * Enter through the default button, disposes the dialog and passes the values to
 * JSOLApp.getInstance().newSOL. Cancel only disposes it.
 */
package com.fennolio.jsol.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the BMC and the user of a new SOL session. It is not modal: JSOLApp's constructor shows
 * it before generateInst has stored the frame that OK reaches through JSOLApp.getInstance().
 */
@SuppressWarnings("serial")
public class NewSessionDialog extends JDialog implements ActionListener {
	
	// Indexes into this list are what SOL.getBaudRate maps.
	private static final String[] BAUD_RATES = { "9600", "19200", "38400", "57600", "115200" };
	
	private JTextField ipField = new JTextField(15);
	/**
	 * The port text must parse as a Java short, so the default 623 works but any value above 32767
	 * does not.
	 */
	private JTextField portField = new JTextField("623", 15);
	private JTextField userField = new JTextField(15);
	private JPasswordField passwordField = new JPasswordField(15);
	private JComboBox<String> baudRateBox = new JComboBox<String>(BAUD_RATES);
	private JComboBox<String> nonVolatileBaudRateBox = new JComboBox<String>(BAUD_RATES);
	
	public NewSessionDialog() {
		setTitle("Open SOL Session");
		// Both boxes start at the last entry, index 4 (115200), the same index JSOL passes for
		// both rates when a chassis management module starts it.
		baudRateBox.setSelectedIndex(BAUD_RATES.length - 1);
		nonVolatileBaudRateBox.setSelectedIndex(BAUD_RATES.length - 1);
		
		// Zero rows and two columns lets GridLayout add a row for each label and field pair, so
		// the six pairs below give six rows.
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel("BMC IP"));
		fields.add(ipField);
		fields.add(new JLabel("Port"));
		fields.add(portField);
		fields.add(new JLabel("User Name"));
		fields.add(userField);
		fields.add(new JLabel("Password"));
		fields.add(passwordField);
		fields.add(new JLabel("Baud Rate"));
		fields.add(baudRateBox);
		fields.add(new JLabel("Non-volatile Baud Rate"));
		fields.add(nonVolatileBaudRateBox);
		
		JPanel buttons = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(this);
		buttons.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		buttons.add(cancelButton);
		getRootPane().setDefaultButton(okButton);
		
		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}
	
	/**
	 * Both buttons share this listener and are told apart by action command, which for a JButton
	 * defaults to its label. Because dispose runs first, the dialog closes whichever button was
	 * pressed. The address and port are trimmed but the user name is passed as typed, and the
	 * password's char array becomes a String.
	 */
	public void actionPerformed(ActionEvent ae) {
		dispose();
		if (ae.getActionCommand().equals("OK")) {
			JSOLApp.getInstance().newSOL(ipField.getText().trim(), Short.parseShort(portField.getText().trim()),
					userField.getText(), new String(passwordField.getPassword()),
					baudRateBox.getSelectedIndex(), nonVolatileBaudRateBox.getSelectedIndex());
		}
	}
}
