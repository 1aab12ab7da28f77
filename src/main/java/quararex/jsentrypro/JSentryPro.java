/*
 * Runs the main window that starts and stops a JSentryProServer and shows timestamped status lines
 * in Messages, while the server writes into Log. main stores the directory from the first argument
 * in the static Path. The constructor builds the UI and menus, checks the DemoAPI result, loads
 * the configuration through JSentryINI and may auto-start the server. Buttons, Enter keys and menu
 * items all go through StartServer and StopServer, which keep Start, Stop, m_start and m_stop
 * enabled in opposite pairs and keep the status label and title in step.
 */
package quararex.jsentrypro;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Vector;

import quararex.common.DemoAPI;
import quararex.common.HelpWindow;
import quararex.common.MessageBox;
import quararex.common.xButton;
import quararex.common.xLabel;

/**
 * Main program container.
*/
public class JSentryPro extends Frame
{
   /**
    * Static so that main can set it before the frame is built; DemoAPI, JSentryINI, the options
    * dialog and each new server all receive it.
    */
   static String Path;
   /**
    * These values are filled from the configuration in the constructor; of them only
    * AutoStartOption is consulted in this class, and StartServer builds the server from Path
    * alone.
    */
   int PortNumber;
   String LogOption;
   String AuthOption;
   String BlockOption;
   String AutoStartOption;
   Vector IP;
   Vector Blocks;
   JSentryINI ji;
   /**
    * A new server object replaces this one on every start.
    */
   JSentryProServer Server;
   xLabel Status;
   xButton Start;
   xButton Stop;
   TextArea Messages;
   TextArea Log;
   Color myColor;
   Menu file;
   Menu options;
   Menu server;
   Menu help;
   MenuBar menuBar;
   MenuItem contents;
   MenuItem about;
   MenuItem exit;
   MenuItem config;
   MenuItem clear;
   MenuItem clear2;
   MenuItem m_start;
   MenuItem m_stop;

   /**
   *  Mouse listener class.
   */
   static
   public class MyMouseListener extends MouseAdapter
   {
      private JSentryPro owner;

      /**
      *  Constructor to create mouse listener instance.
      */
      public MyMouseListener(JSentryPro owner) { this.owner = owner; }

      /**
      *  Captures mouse events.
      */
      public void mouseClicked(MouseEvent event)
      {
         // Identity checks route the click to the matching action; clicks on other components do
         // nothing.
         if (event.getComponent() == owner.Start)
            owner.StartServer();
         else if (event.getComponent() == owner.Stop)
            owner.StopServer();
      }
   }

   /**
   *  Keyboard listener class.
   */
   static
   public class MyKeyListener extends KeyAdapter
   {
      private JSentryPro owner;

      /**
      *  Constructor to create key listener instance.
      */
      public MyKeyListener(JSentryPro owner) { this.owner = owner; }

      /**
      *  Captures keyboard events.
      */
      public void keyReleased(KeyEvent event)
      {
         // Only a released Enter key on a focused Start or Stop button acts; other keys are
         // ignored.
         if (event.getComponent() == owner.Start) {
            if (event.getKeyCode() == KeyEvent.VK_ENTER)
               owner.StartServer();
         } else if (event.getComponent() == owner.Stop) {
            if (event.getKeyCode() == KeyEvent.VK_ENTER)
               owner.StopServer();
         }
      }
   }

   /**
   * Main program entry.
   *
   * @param   String[] args
   * @return  none
   */
   public static void main(String[] args)
   {
      // When no argument is given, the caught exception prints the notice, but startup still
      // continues with Path unset.
      try {
         if (args[0].equals(null)) {
            System.out.println("*** Missing Path to JSentryPro in Startup ***");
            System.exit(-1);
         } else
            Path = args[0];
      } catch (ArrayIndexOutOfBoundsException aioobe) {
         System.out.println("*** Missing Path to JSentryPro in Startup ***");
      }
      new JSentryPro();
   }

   /**
   * Host window container.
   *
   * @param   none
   * @return  none
   */
   public JSentryPro()
   {
      super("JSentryPro");

      // Set font
      setFont(new Font("SansSerif", Font.BOLD, 12));

      // Set main color
      myColor = new Color(50, 115, 172);
      // Create main panel
      Panel main = new Panel();
      main.setBackground(myColor);
      main.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 3));

      // Create status panel
      Panel status = new Panel();
      status.setBackground(myColor);
      status.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 3));

      // Create status object components
      Status = new xLabel("Stopped", Label.LEFT);
      Status.setForeground(Color.red);
      Status.setBackground(myColor);
      Start = new xButton("   Start   ");
      Start.addMouseListener(new MyMouseListener(this));
      Start.addKeyListener(new MyKeyListener(this));
      Stop = new xButton("   Stop   ");
      Stop.addMouseListener(new MyMouseListener(this));
      Stop.addKeyListener(new MyKeyListener(this));
      // Stop starts disabled, to match the stopped state; constructMenuBar does the same for
      // m_stop.
      Stop.setEnabled(false);
      // Add components to status panel
      status.add(new xLabel("HTTP Server Status: ", Label.RIGHT));
      status.add(Status);
      status.add(Start);
      status.add(Stop);
      // Add status panel to main
      main.add(status);

      // Create message label panel
      Panel messageLabel = new Panel();
      messageLabel.setBackground(myColor);
      messageLabel.setLayout(new FlowLayout(FlowLayout.CENTER, 400, 2));
      messageLabel.add(new xLabel("Messages"));
      main.add(messageLabel);
   
      // Create message object and panel
      Panel messageObject = new Panel();
      messageObject.setBackground(myColor);
      messageObject.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 2));
      // Both text areas are 11 rows by 85 columns and read-only, so only setMessage,
      // ClearMessages, ClearLog, StartServer and the server change them.
      Messages = new TextArea(11, 85);
      Messages.setEditable(false);
      Messages.setBackground(Color.white);
      Messages.setFont(new Font("SansSerif", Font.PLAIN, 12));
      messageObject.add(Messages);
      main.add(messageObject);
   
      // Create log label panel
      Panel logLabel = new Panel();
      logLabel.setBackground(myColor);
      logLabel.setLayout(new FlowLayout(FlowLayout.CENTER, 400, 2));
      logLabel.add(new xLabel("Activity Log", Label.CENTER));
      main.add(logLabel);
      
      // Create log object and panel
      Panel logObject = new Panel();
      logObject.setBackground(myColor);
      logObject.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 2));
      Log = new TextArea(11, 85);
      Log.setEditable(false);
      Log.setBackground(Color.white);
      Log.setFont(new Font("SansSerif", Font.PLAIN, 12));
      logObject.add(Log);
      main.add(logObject);

      // Add main panel, then create menu bar and add to this frame
      add(main);
      // The menu must exist before the configuration check, because the failure path disables
      // m_start.
      constructMenuBar();
      setMenuBar(menuBar);
      // Closing the window exits the JVM directly, without the confirmation the Exit menu item
      // asks for.
      addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent we)
          {
      	    System.exit(0);
          }
	});
	
      setResizable(false);
      // StartServer and StopServer rewrite this title to show the current state.
      setTitle(" JSentryPro 1.0.3 [Stopped]");
      pack();
      setSize(675, 540);
      // The frame is shown before the DemoAPI check, so the notice boxes have a visible parent.
      show();

      // checkVersion decides startup: 1 continues silently; 2 shows the expiration notice; 3 exits
      // if checkExpiration is true and otherwise shows the notice; any other value prints the code
      // and exits with status 0.
      DemoAPI da = new DemoAPI(Path);
      int result = da.checkVersion();
      if (result == 1) {
         // Registered copy: no notice needed
      } else if (result == 2) {
         // New trial: expiration date has just been set
         new MessageBox(this, "New Trial Version", "Your trial version of JSentryPro will expire on "+da.getExpiration(), 0);
      } else if (result == 3) {
         // check if beyond trial exire date to prevent usage
         if (da.checkExpiration()) {
            new MessageBox(this, "EXPIRED", "Your trial version of JSentryPro expired on "+da.getExpiration(), 0);
            System.exit(0);
         } else {
            new MessageBox(this, "Trial Version", "Your trial version of JSentryPro will expire on "+da.getExpiration(), 0);
         }
      } else {
         System.out.println("BAD DAT FILE: "+result);
         System.exit(0);
      }

      // Create JSentryINI object with passed directory path
      ji = new JSentryINI(Path);
   
      // On load failure both start controls are disabled and the constructor returns, so the
      // server cannot be started from the UI until the program is restarted.
      if (ji.loadINI() == -1)
      {
         Start.setEnabled(false);
         m_start.setEnabled(false);
         Date date = new Date();
         setMessage(date.toString()+": *** Invalid or missing configuration file ***");
         setMessage(date.toString()+": *** Correct and Restart JSentryPro ***");
         return;
      } else {
         Date date = new Date();
         setMessage(date.toString()+": *** JSentryPro Directory: "+Path+" ***");
         setMessage(date.toString()+": *** Successfully loaded configuration file ***");
   
         // Get port number
         PortNumber = ji.getPort();
   
         // Get logging option
         LogOption = ji.getLogging();
   
         // Get authorization option
         AuthOption = ji.getAuthUsers();
   
         // Get site block option
         BlockOption = ji.getBlockSites();
   
         // Get start option
         AutoStartOption = ji.getAutoStart();
   
         // Get server IP addresses
         IP = ji.getVIpAddress();
   
         // Get blocked sites strings
         Blocks = ji.getVBlockedSites();

         // Auto-start runs from the constructor, after the configuration has loaded and the frame
         // is visible.
         if (AutoStartOption.equals("ON")) {
            setMessage(date.toString()+": *** Auto-Starting JSentryPro ***");
            StartServer();
         }
      }
   }
   
   /**
   * Create menu containers
   *
   * @param   none
   * @return  none
   */
   private void constructMenuBar()
   {
      // Builds the File, Options, Server and Help menus, each item bound to an anonymous listener
      // that calls back into this frame.
      menuBar = new MenuBar();
   
      // File Menu
      file = new Menu("File");
      menuBar.add(file);
      exit = file.add(new MenuItem("Exit"));
      exit.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            // The program exits only when the dialog's return code is 1.
            if (new MessageBox(JSentryPro.this, "Exit JSentryPro", "Exiting Will Stop JSentryPro - Are You Sure?",
               MessageBox.YESNOBUTTONS).getRetCode() == 1)
	            System.exit(0);
          }
  	      });

      // Options Menu
      options = new Menu("Options");
      menuBar.add(options);
      config = options.add(new MenuItem("Configuration..."));
      config.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            // The dialog is queried as soon as its constructor returns. A successful update only
            // adds a message; this frame's fields and any running server keep their current
            // values.
            if(new JSentryPopUp(JSentryPro.this, Path).configUpdated()) {
               Date date = new Date();
               setMessage(date.toString()+": *** Configuration file updated ***");
            }
          }
  	      });

      clear = options.add(new MenuItem("Clear Log"));
      clear.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            ClearLog();
          }
  	      });
      clear2 = options.add(new MenuItem("Clear Messages"));
      clear2.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            ClearMessages();
          }
  	      });

      // Server Menu
      server = new Menu("Server");
      menuBar.add(server);
      m_start = server.add(new MenuItem("Start Server"));
      m_start.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            StartServer();
          }
  	      });
      m_stop = server.add(new MenuItem("Stop Server"));
      m_stop.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            StopServer();
          }
  	      });

      // Help Menu
      help = new Menu("Help");
      menuBar.add(help);
      contents = help.add(new MenuItem("Contents..."));
      contents.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            JSentryHelp s = new JSentryHelp();
            new HelpWindow(JSentryPro.this, "JSentryPro Help", s.getText());
          }
  	      });
      about = help.add(new MenuItem("About..."));
      about.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            if (new MessageBox(JSentryPro.this, "About JSentryPro", "JSentryPro - Version 1.0.3 - \u00a9 1998 Sample Vendor Inc.", MessageBox.OKBUTTON).getRetCode() == 1)
	            System.exit(0);
          }
  	      });

      // Matches the disabled Stop button, so only starting is offered at first.
      m_stop.setEnabled(false);
   }

   /**
    * The start controls are disabled before the server is built so that a second request cannot
    * start another one. If the new server's ss is null, StopServer restores the buttons, status,
    * title and cursor before returning. Log is cleared on every start.
    */
   private void StartServer()
   {
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      Log.setText("");
      Start.setEnabled(false);
      Stop.setEnabled(true);
      m_start.setEnabled(false);
      m_stop.setEnabled(true);

      Server = new JSentryProServer(Path, Log, Messages);
      if (Server.ss == null) {
         // the server could not open its port or its files
         StopServer();
         return;
      }
      // setDaemon must come before start, because a Thread cannot change its daemon flag once it
      // is running; as a daemon thread, the server does not keep the JVM alive after the window
      // exits.
      Server.setDaemon(true);
      Server.start();

      Status.setForeground(Color.green);
      Status.setText("Running");
      Date date = new Date();
      setMessage(date.toString()+": *** Started JSentryPro HTTP Server ***");

      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      setTitle(" JSentryPro 1.0.3 [Running]");
   }

   /**
    * Also called from StartServer when the server could not be created, so it runs even when the
    * thread was never started. It closes the server first and then stops its thread.
    */
   private void StopServer()
   {
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      Start.setEnabled(true);
      Stop.setEnabled(false);
      m_start.setEnabled(true);
      m_stop.setEnabled(false);

      Server.closeServer();
      Server.stop();

      Status.setForeground(Color.red);
      Status.setText("Stopped");
      Date date = new Date();
      setMessage(date.toString()+": *** Stopped JSentryPro HTTP Server ***");

      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      setTitle(" JSentryPro 1.0.3 [Stopped]");
   }

   private void ClearLog()
   {
      Log.setText("");
   }
   
   private void ClearMessages()
   {
      Messages.setText("");
   }
   
   /**
    * Appends a trailing newline, so each call adds exactly one line to Messages.
    */
   private void setMessage(String message)
   {
      Messages.append(message+"\n");
   }
}
