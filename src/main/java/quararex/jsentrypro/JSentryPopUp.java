/*
 * Shows an options dialog that loads the configuration through JSentryINI, lets the user edit it,
 * and writes it back. createWindow builds the form, then loads the stored values into the option
 * fields, and PopulateINI copies those fields into the widgets. When Update is clicked or receives
 * Enter, UpdateINI reads the widgets back into the same fields and hands them to
 * JSentryINI.updateINI. The nested listeners close the dialog only after a successful write or a
 * Cancel, and record the outcome in updated, which configUpdated reports.
 */
package quararex.jsentrypro;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import quararex.common.MessageBox;
import quararex.common.xButton;
import quararex.common.xDialog;
import quararex.common.xLabel;

/**
 * Options popup window.
*/
public class JSentryPopUp extends xDialog
{
   /**
    * These fields hold the values last loaded from or written to the configuration; PopulateINI
    * copies them into the widgets and UpdateINI refills them from the widgets. UpdateINI only
    * writes "ON" or "OFF" into the option strings, and PopulateINI treats any value other than
    * "ON" as off.
    */
   int PortNumber;
   String LogOption;
   String AuthOption;
   String BlockOption;
   String AutoStartOption;
   /**
    * Both vectors start empty and are replaced by the vectors JSentryINI returns on load;
    * UpdateINI clears and refills whichever vector objects they currently refer to.
    */
   Vector IP = new Vector();
   Vector Blocks = new Vector();
   JSentryINI ji;
   /**
    * Set true by the listeners only after UpdateINI returns 0, and set false on Cancel.
    */
   boolean updated;
   TextArea Sites;
   TextArea Users;
   xButton Update;
   xButton Cancel;
   TextField Port;
   CheckboxGroup Logging;
   CheckboxGroup AuthUsers;
   CheckboxGroup Blocking;
   CheckboxGroup AutoStart;
   Checkbox LogOn, LogOff;
   Checkbox AuthOn, AuthOff;
   Checkbox BlockOn, BlockOff;
   Checkbox AutoOn, AutoOff;
   String Path;
   Frame parentFrame;

   /**
    * Constructor that creates instance of JSentryPopUp.
    *
    * @param   parent Frame
    * @param   String directory
    * @return  none
   */
   public JSentryPopUp(Frame parent, String directory)
   {
      super(parent, "JSentryPro Options");
      // Save directory for use with JSentryINI(String)
      Path = directory;
      parentFrame = parent;
      // The directory is stored before createWindow runs, because createWindow builds the
      // JSentryINI object from Path.
      createWindow(parent);
   }

   private void createWindow(Frame parent)
   {
      Panel main = new Panel();
      main.setBackground(Color.lightGray);
      main.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 20));

      /*******************************************************************
      * Create label buttons, textboxs, and objects needed
      * to represent configuration file optons.
      *******************************************************************/

      // Site restriction text fields
      Sites = new TextArea("", 6, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);
      Sites.setBackground(Color.white);
      Sites.setFont(new Font("SansSerif", Font.PLAIN, 12));
   
      // User IP address text fields
      Users = new TextArea("", 6, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);
      Users.setFont(new Font("SansSerif", Font.PLAIN, 12));
      Users.setBackground(Color.white);
   
      // Update button
      Update = new xButton(" Update ");
      Update.addMouseListener(new MyMouseListener(this));
      Update.addKeyListener(new MyKeyListener(this));
   
      // Cancel button
      Cancel = new xButton(" Cancel ");
      Cancel.addMouseListener(new MyMouseListener(this));
      Cancel.addKeyListener(new MyKeyListener(this));

      // Port number text field
      Port = new TextField(15);
      Port.setBackground(Color.white);
      Port.setFont(new Font("SansSerif", Font.PLAIN, 12));
   
      // Options
      Logging = new CheckboxGroup();
      AuthUsers = new CheckboxGroup();
      Blocking = new CheckboxGroup();
      AutoStart = new CheckboxGroup();
      // Each On/Off pair shares a CheckboxGroup, so selecting one clears the other. On starts
      // selected, and that stays on screen if the configuration cannot be loaded.
      LogOn = new Checkbox("On", Logging, true);
      LogOn.setFont(new Font("SansSerif", Font.PLAIN, 12));
      LogOff = new Checkbox("Off", Logging, false);
      LogOff.setFont(new Font("SansSerif", Font.PLAIN, 12));
      AuthOn = new Checkbox("On", AuthUsers, true);
      AuthOn.setFont(new Font("SansSerif", Font.PLAIN, 12));
      AuthOff = new Checkbox("Off", AuthUsers, false);
      AuthOff.setFont(new Font("SansSerif", Font.PLAIN, 12));
      BlockOn = new Checkbox("On", Blocking, true);
      BlockOn.setFont(new Font("SansSerif", Font.PLAIN, 12));
      BlockOff = new Checkbox("Off", Blocking, false);
      BlockOff.setFont(new Font("SansSerif", Font.PLAIN, 12));
      AutoOn = new Checkbox("On", AutoStart, true);
      AutoOn.setFont(new Font("SansSerif", Font.PLAIN, 12));
      AutoOff = new Checkbox("Off", AutoStart, false);
      AutoOff.setFont(new Font("SansSerif", Font.PLAIN, 12));

      /*******************************************************************
      * Set up panels.
      *******************************************************************/

      // Logging option
      Panel logMode = new Panel(new GridLayout(2, 6, 2, 2));
      logMode.add(new xLabel("Logging: ", Label.RIGHT, Color.lightGray));
      logMode.add(LogOn);
      logMode.add(LogOff);
      // Auto-Start option
      logMode.add(new xLabel("Auto Start: ", Label.RIGHT, Color.lightGray));
      logMode.add(AutoOn);
      logMode.add(AutoOff);
      // Authorized User option
      logMode.add(new xLabel("Auth Users: ", Label.RIGHT, Color.lightGray));
      logMode.add(AuthOn);
      logMode.add(AuthOff);
      // Blocking option
      logMode.add(new xLabel("Site Block: ", Label.RIGHT, Color.lightGray));
      logMode.add(BlockOn);
      logMode.add(BlockOff);
   
      // Port number
      Panel portLabel = new Panel(new GridLayout(1, 2, 5, 5));
      portLabel.add(new xLabel("Port: ", Label.RIGHT, Color.lightGray));
      portLabel.add(Port);
   
      // IP address and Blocked site labels
      Panel labels = new Panel(new GridLayout(1, 2, 50, 50));
      labels.add(new xLabel("Authorized User IP Addresses", Label.CENTER, Color.lightGray));
      labels.add(new xLabel("Restricted Internet Web Sites", Label.CENTER, Color.lightGray));
   
      // IP address and blocked sites text boxes
      Panel boxes = new Panel(new GridLayout(1, 2, 5, 5));
      boxes.add(Users);
      boxes.add(Sites);
   
      // Update and Cancel buttons
      Panel buttons = new Panel(new GridLayout(1, 2, 5, 5));
      buttons.add(Update);
      buttons.add(Cancel);
   
      // Add panels to main frame
      main.add(logMode);
      main.add(portLabel);
      main.add(labels);
      main.add(boxes);
      main.add(buttons);
   
      // Add main to this frame
      this.add(main);

      /*******************************************************************
      * Load configuration file values into objects or variables.
      *******************************************************************/

      // Create JSentryINI object with saved directory path
      ji = new JSentryINI(Path);
      // A -1 from loadINI leaves the fields unset and the widgets at their defaults: empty text
      // areas, an empty port field, and every option On.
      if (ji.loadINI() == -1)
         new MessageBox(parentFrame, "Error", "Could Not Load Configuration File", MessageBox.OKBUTTON);
      else {
         PortNumber = ji.getPort();
         System.out.println(PortNumber);
         LogOption = ji.getLogging();
         AuthOption = ji.getAuthUsers();
         BlockOption = ji.getBlockSites();
         AutoStartOption = ji.getAutoStart();
         IP = ji.getVIpAddress();
         Blocks = ji.getVBlockedSites();
         PopulateINI();
      }
      this.pack();
      // setSize after pack replaces the packed size with a fixed 600 by 400 window.
      this.setSize(600, 400);
      centerWindow(parent, this);
      this.show();
   }

   /**
    * Returns 0 once the configuration is written, and -1 on a non-numeric port or a failed write.
    * The port is parsed first, so a value such as "80a" or " 80" throws, shows the error box and
    * returns before any other field changes; the listeners then keep the dialog open with the
    * user's edits. Any value Integer.parseInt accepts, including a negative one, is passed on.
    */
   private int UpdateINI()
   {
      // Check that Port value is numeric
      try {
         PortNumber = (Integer.parseInt(Port.getText()));
      } catch (NumberFormatException nfe) {
         new MessageBox(parentFrame, "Error", "Port Must Be Numeric", MessageBox.OKBUTTON);
         return -1;
      }
      // A field changes only when one of its boxes is selected; if neither box in a pair is
      // selected, the previous value is kept.
      if (LogOn.getState())
         LogOption = "ON";
      if (LogOff.getState())
         LogOption = "OFF";
      if (AuthOn.getState())
         AuthOption = "ON";
      if (AuthOff.getState())
         AuthOption = "OFF";
      if (BlockOn.getState())
         BlockOption = "ON";
      if (BlockOff.getState())
         BlockOption = "OFF";
      if (AutoOn.getState())
         AutoStartOption = "ON";
      if (AutoOff.getState())
         AutoStartOption = "OFF";
      // Remove current IP address vector to reload
      IP.removeAllElements();
      // Load values into IP address vector
      StringTokenizer st = new StringTokenizer(Users.getText(), "\n");
      while (st.hasMoreTokens())
         IP.addElement(st.nextToken());
      // Remove blocks
      Blocks.removeAllElements();
      st = new StringTokenizer(Sites.getText(), "\n");
      while (st.hasMoreTokens())
         Blocks.addElement(st.nextToken());
      // Update configuration file
      if (ji.updateINI(PortNumber, LogOption, AuthOption, BlockOption, IP, Blocks,
         AutoStartOption) == -1)
      {
         new MessageBox(parentFrame, "Error", "Could not update configuration", MessageBox.OKBUTTON);
         return -1;
      } else {
         // Returning 0 after the confirmation box is what lets the calling listener set updated
         // and dispose the dialog.
         new MessageBox(parentFrame, "Update", "Configuration successfully updated",	MessageBox.OKBUTTON);
         return 0;
      }
   }

   /**
    * Puts the widgets back to the last loaded or successfully saved values, since only those are
    * held in the fields.
    */
   private void ResetINI()
   {
      PopulateINI();
   }

   /**
    * Writes each list entry followed by "\n", so an unedited list read back by UpdateINI gives the
    * same entries.
    */
   private void PopulateINI()
   {
      // Load/reload IP addresses from .INI file
      Users.setText("");
      for (int i=0; i < IP.size(); i++)
         Users.append(IP.elementAt(i)+"\n");
      // Load/reload blocked sites and strings from .INI file
      Sites.setText("");
      for (int i=0; i < Blocks.size(); i++)
         Sites.append(Blocks.elementAt(i)+"\n");
      // Load port number from .INI file
      Port.setText(String.valueOf(PortNumber));
      // Load logging option from .INI file
      if (LogOption.equals("ON")) { 
         LogOn.setState(true);
         LogOff.setState(false);
      } else {
         LogOff.setState(true);
         LogOn.setState(false);
      }
      // Load authorized user option from .INI file
      if (AuthOption.equals("ON")) { 
         AuthOn.setState(true);
         AuthOff.setState(false);
      } else {
         AuthOff.setState(true);
         AuthOn.setState(false);
      }
      // Load block option option from .INI file
      if (BlockOption.equals("ON")) { 
         BlockOn.setState(true);
         BlockOff.setState(false);
      } else {
         BlockOff.setState(true);
         BlockOn.setState(false);
      }
      // Load start option from .INI file
      if (AutoStartOption.equals("ON")) { 
         AutoOn.setState(true);
         AutoOff.setState(false);
      } else {
         AutoOff.setState(true);
         AutoOn.setState(false);
      }
   }

   public boolean configUpdated()
   {
      return updated;
   }

   /**
    * Static nested listener that reaches the dialog's package-private fields through owner. It
    * compares the clicked component with Update and Cancel by identity, and Update disposes the
    * dialog only when UpdateINI succeeds.
    */
   static
   public class MyMouseListener extends MouseAdapter
   {
      private JSentryPopUp owner;

      public MyMouseListener(JSentryPopUp owner) { this.owner = owner; }
      public void mouseClicked(MouseEvent event)
      {
         if (event.getComponent() == owner.Update)
            if (owner.UpdateINI() == 0) {
               owner.updated = true;
               owner.dispose();
            }
         if (event.getComponent() == owner.Cancel) {
            owner.updated = false;
            owner.dispose();
         }
      }
   }

   /**
    * Releasing Enter while Update or Cancel has focus acts like a mouse click. Other keys are
    * ignored.
    */
   static
   public class MyKeyListener extends KeyAdapter
   {
      private JSentryPopUp owner;

      public MyKeyListener(JSentryPopUp owner) { this.owner = owner; }
      public void keyReleased(KeyEvent event)
      {
         if (event.getComponent() == owner.Update)
            if (event.getKeyCode() == KeyEvent.VK_ENTER)
               if (owner.UpdateINI() == 0) {
                  owner.updated = true;
                  owner.dispose();
               }
         if (event.getComponent() == owner.Cancel)
            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
               owner.updated = false;
               owner.dispose();
            }
      }
   }
}
