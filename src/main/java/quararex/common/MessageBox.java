/*
 * Builds and shows a modal message dialog with either one OK button or Yes and No buttons, chosen
 * by style. A click, or Enter on a focused button, records a return code (0 for OK, 1 for Yes, -1
 * for No) and disposes the dialog. Since show on a modal dialog blocks, the constructor returns
 * only after that, and the caller then reads the code with getRetCode. All the buttons it creates
 * share one action, focus and key listener instance.
 */
package quararex.common;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class MessageBox extends xDialog
{
	private Button okButton;
	private Button yesButton;
    private Button noButton;
	private java.awt.Label messageLabel;
    /**
     * Keeps its default of 0 until a button sets it, which is the same value OK gives.
     */
    private int retCode;
    public static final int OKBUTTON = 0;
    public static final int YESNOBUTTONS = 1;


	public MessageBox(Frame frame, String title, String message)
	{
		super(frame, title);
        // The three-argument form always uses the single OK button.
        createMessageBox(message, OKBUTTON, frame);
	} // MessageBox()
    
    
    public MessageBox(Frame frame, String title, String message, int style)
	{
		super(frame, title);
        createMessageBox(message, style, frame);
	} // MessageBox()


    public int getRetCode()
    {
        return retCode;
    } // getRetCode


	private void createMessageBox(String message, int style, Frame frame)
	{
		setResizable(false);
		setBackground(Color.white);
		// Two rows: the message panel above the button panel.
		setLayout(new java.awt.GridLayout(2, 1, 10, 10));
		messageLabel = new java.awt.Label(message);
        Container messagePanel =  new Panel();
        messagePanel.add(messageLabel);
        Container buttonPanel = new Panel();
        ActionListener okAction = new mfwActionListener();     
        FocusAdapter okFocus = new mfwFocusAdapter(this);
        KeyAdapter okKey = new mfwKeyAdapter(this);
        // A style other than the two constants adds no buttons, so the second row stays empty.
        if (style == YESNOBUTTONS)
        {
		    yesButton = new Button(" Yes ");
            noButton = new Button(" No ");
            yesButton.setFont(new Font("SansSerif", Font.PLAIN, 12));
            noButton.setFont(new Font("SansSerif", Font.PLAIN, 12));
            yesButton.addActionListener(okAction);
            yesButton.addFocusListener(okFocus);
            yesButton.addKeyListener(okKey);
            noButton.addActionListener(okAction);
            noButton.addFocusListener(okFocus);
            noButton.addKeyListener(okKey);
            buttonPanel.add(yesButton);
            buttonPanel.add(noButton);
        } // if
        else if (style == OKBUTTON)
        {
            okButton = new Button("  OK  ");
            okButton.setFont(new Font("SansSerif", Font.PLAIN, 12));
            okButton.addActionListener(okAction);
            okButton.addFocusListener(okFocus);
            okButton.addKeyListener(okKey);
            buttonPanel.add(okButton);
        } // else
		add(messagePanel);
		add(buttonPanel);
        
		pack();
      	centerWindow(frame, this);
		// Blocks here until a button handler disposes the dialog.
		show();
	} // createMessageBox()




	public class mfwActionListener implements ActionListener
	{
        public void actionPerformed(ActionEvent ae)
        {
            Object cc = ae.getSource();
           	// Buttons of the other style stay null, and an event source is never null, so those
           	// comparisons never match.
           	if (cc == okButton)
            {
                retCode = 0;
                dispose();
                }
            else if (cc == yesButton)
            {
                retCode = 1;
                dispose();
            } // else if
            else if (cc == noButton)
            {
                retCode = -1;
                dispose();
            } // else if
        } // actionPerformed()
	} // mfwActionListener()



    public static class mfwFocusAdapter extends FocusAdapter
    {
        private MessageBox messageBox;
    
        public mfwFocusAdapter(MessageBox messageBox)
        {
            this.messageBox = messageBox;
        } // mfwFocusAdapter
    } // mfwFocusAdapter
    
    
    /**
     * Gives Enter on a focused button the same codes as a click; being static, it sets the private
     * fields through the box passed in.
     */
    public static class mfwKeyAdapter extends KeyAdapter
    {
 	    private MessageBox messageBox;
        public void keyPressed(KeyEvent ke)
		{
	    	Object cc = ke.getSource();
        	if (ke.getKeyCode() == KeyEvent.VK_ENTER)
        	{
        		if (cc == messageBox.okButton)
                {
                    messageBox.retCode = 0;
                    messageBox.dispose();
                }
                else if (cc == messageBox.yesButton)
                {
                    messageBox.retCode = 1;
                    messageBox.dispose();
                }
                else if (cc == messageBox.noButton)
                {
                    messageBox.retCode = -1;
                    messageBox.dispose();
                } // if..else
           } // if
        } // keypressed()

    	public mfwKeyAdapter(MessageBox messageBox)
    	{
        	this.messageBox = messageBox;
    	} // mfwKeyAdapter()
    } // mfwKeyAdaptor


}// MessageBox
