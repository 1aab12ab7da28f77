/*
 * Shows a block of help text as a modal dialog centered over the given frame, in a read-only text
 * area with a vertical scrollbar and an OK button. The constructor stores the frame and text, then
 * builds and shows the window. Clicking OK, or pressing Enter while OK has focus, disposes it.
 */
package quararex.common;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class HelpWindow extends xDialog
{
	private Button okButton;
	private TextArea HelpText;
    private Frame HelpFrame;
    private String text;

	public HelpWindow(Frame frame, String title, String text)
	{
		super(frame, title);
        HelpFrame = frame;
        this.text = text;
        // createHelpWindow reads HelpFrame and text, so both must be set before this call.
        createHelpWindow();
	} // HelpWindow

	private void createHelpWindow()
	{
    	setResizable(false);
		setBackground(Color.white);
      	setLayout(new java.awt.FlowLayout(FlowLayout.CENTER, 20, 20));
      	HelpText = new TextArea("", 20, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
      	HelpText.setEditable(false);
		HelpText.setText(text);
		okButton = new Button("  OK  ");
      	okButton.addActionListener(new mfwActionListener());
      	okButton.addKeyListener(new mfwKeyAdapter(this));
	  	add(HelpText);
      	add(okButton);
		pack();
		// Setting the size after pack overrides the packed size and fixes the dialog at 500 by 425
		// pixels.
		setSize(500, 425);
      	centerWindow(HelpFrame, this);
      	// The dialog is modal, so show blocks here until OK disposes it, and the constructor
      	// returns only after the window closes.
      	show();
	} // createHelpWindow()




	public class mfwActionListener implements ActionListener
	{
        public void actionPerformed(ActionEvent ae)
        {
            Object cc = ae.getSource();
           	if (cc == okButton)
            	dispose();
        } // actionPerformed()
	} // mfwActionListener()



    /**
     * Being static, it gets the window passed in and reaches okButton through it.
     */
    public static class mfwKeyAdapter extends KeyAdapter
    {
 	    private HelpWindow helpWindow;

		public void keyPressed(KeyEvent ke)
		{
	    	Object cc = ke.getSource();
        	if (ke.getKeyCode() == KeyEvent.VK_ENTER)
        	{
        		if (cc == helpWindow.okButton)
               		helpWindow.dispose();
            }
    	} // keypressed()

    	public mfwKeyAdapter(HelpWindow helpWindow)
    	{
        	this.helpWindow = helpWindow;
    	} // mfwKeyAdapter()
    } // mfwKeyAdaptor


}// HelpWindow
