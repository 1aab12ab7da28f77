/*
 * Drives the options, message and help dialogs of JSentryPro through real AWT windows, so a
 * display is required because a Frame cannot be made in a headless JVM. Each dialog is modal, and
 * its constructor returns only after the dialog closes. open therefore runs the constructor on a
 * thread of its own inside a FutureTask, showing polls the window list for the dialog's title, and
 * events posted to the event queue answer it. get on the task then returns the closed dialog for
 * its result. Settings live in jsentrypro.ini in a fresh temporary folder per test.
 */
package quararex.jsentrypro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararex.common.HelpWindow;
import quararex.common.MessageBox;

/**
 * The modal dialogs behind the menus, opened as JSentryPro opens them and answered as a user would.
 */
public class JSentryDialogsTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Owner of every dialog opened here; it is disposed after each test, which also disposes the
     * windows it owns.
     */
    Frame frame = new Frame("JSentryPro");

    @After
    public void closeFrame()
    {
        frame.dispose();
    } // closeFrame()

    // Opens a modal dialog on a thread of its own: its constructor returns when the dialog closes
    static <T> FutureTask<T> open(Callable<T> dialog)
    {
        // get on this task blocks until the constructor returns, and rethrows any exception it
        // threw wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(dialog);
        new Thread(task).start();
        return task;
    } // open()

    // Waits for the dialog with this title to show
    static Dialog showing(String title) throws InterruptedException
    {
        // 200 polls at 50 ms give a dialog about ten seconds to appear before the test fails.
        for (int i = 0; i < 200; i++) {
            // isShowing skips dialogs not yet visible or already closed, so an earlier dialog with
            // the same title is not matched again.
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals(title))
                    return (Dialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showing: " + title);
    } // showing()

    /**
     * Searches depth first through nested containers and returns null when no button has the
     * label.
     */
    static Button button(Container c, String label)
    {
        for (Component k : c.getComponents()) {
            // Labels are compared after trim, so labels with surrounding spaces still match.
            if (k instanceof Button && ((Button) k).getLabel().trim().equals(label))
                return (Button) k;
            Button inside = k instanceof Container ? button((Container) k, label) : null;
            if (inside != null)
                return inside;
        }
        return null;
    } // button()

    // Delivers the event to its own component on the event thread, as a click or key on it arrives
    static void post(AWTEvent event)
    {
        // invokeLater leaves the test thread free to go on and wait for the next dialog while the
        // event is handled.
        EventQueue.invokeLater(() -> ((Component) event.getSource()).dispatchEvent(event));
    } // post()

    static void click(Component c)
    {
        // A single click with no modifiers at (5,5), inside the component.
        post(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    } // click()

    static void enter(Component c, int id)
    {
        // The caller picks KEY_PRESSED or KEY_RELEASED to match the key event the dialog acts on.
        post(new KeyEvent(c, id, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    } // enter()

    static void press(Dialog d, String label)
    {
        // A missing label leaves b null, and the ActionEvent constructor then throws.
        Button b = button(d, label);
        // Fires the event a pressed button sends, with its label as the command.
        post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
    } // press()

    File writeIni() throws Exception
    {
        File ini = new File(dir.getRoot(), "jsentrypro.ini");
        // One allowed IP line and one blocked URL line, with logging and blocking ON and
        // authorization and autostart OFF.
        Files.write(ini.toPath(), "[JSentryPro]\nPORT=8080\nLOGGING=ON\nAUTHUSERS=OFF\nBLOCKSITES=ON\nAUTOSTART=OFF\nURL=www.example.com\nIP=127.0.0.1\n"
            .getBytes(StandardCharsets.UTF_8));
        return ini;
    } // writeIni()

    @Test
    public void configurationUpdateWritesTheSettings() throws Exception
    {
        writeIni();
        // The constructor blocks while the options dialog is open, so it runs through open, and
        // the dialog object itself is found by its title.
        FutureTask<JSentryPopUp> opened = open(() -> new JSentryPopUp(frame, dir.getRoot().getPath()));
        JSentryPopUp popUp = (JSentryPopUp) showing("JSentryPro Options");
        assertEquals("8080", popUp.Port.getText());
        // Each IP or URL entry shows as one line, ended by a newline, in its text area.
        assertEquals("127.0.0.1\n", popUp.Users.getText());
        assertEquals("www.example.com\n", popUp.Sites.getText());
        // Each ON/OFF value in the file selects the matching checkbox: LOGGING, BLOCKSITES,
        // AUTHUSERS and AUTOSTART.
        assertTrue(popUp.LogOn.getState() && popUp.BlockOn.getState() && popUp.AuthOff.getState() && popUp.AutoOff.getState());

        popUp.Port.setText("9090");
        popUp.AuthOn.setState(true);
        popUp.Users.append("192.0.2.5\n");
        // Clicking Update brings up a confirmation titled Update. Only after its OK does the
        // options dialog close and get return.
        click(popUp.Update);
        press(showing("Update"), "OK");
        assertTrue(opened.get().configUpdated());

        // A new reader loads what Update wrote: the changed port and authorization, the untouched
        // blocking setting, and the appended address after the first.
        JSentryINI ji = new JSentryINI(dir.getRoot().getPath());
        assertEquals(0, ji.loadINI());
        assertEquals(9090, ji.getPort());
        assertEquals("ON", ji.getAuthUsers());
        assertEquals("ON", ji.getBlockSites());
        assertEquals("[127.0.0.1, 192.0.2.5]", ji.getVIpAddress().toString());
        assertEquals("[www.example.com]", ji.getVBlockedSites().toString());
    } // configurationUpdateWritesTheSettings()

    @Test
    public void missingSettingsCanBeWritten() throws Exception
    {
        // With no jsentrypro.ini, an Error box comes first. After its OK the options dialog still
        // opens, and saving a port creates the file.
        FutureTask<JSentryPopUp> opened = open(() -> new JSentryPopUp(frame, dir.getRoot().getPath()));
        press(showing("Error"), "OK");
        JSentryPopUp popUp = (JSentryPopUp) showing("JSentryPro Options");
        popUp.Port.setText("8080");
        click(popUp.Update);
        press(showing("Update"), "OK");
        assertTrue(opened.get().configUpdated());
        JSentryINI ji = new JSentryINI(dir.getRoot().getPath());
        assertEquals(0, ji.loadINI());
        assertEquals(8080, ji.getPort());
    } // missingSettingsCanBeWritten()

    @Test
    public void badPortAndCancelLeaveTheFile() throws Exception
    {
        byte[] before = Files.readAllBytes(writeIni().toPath());
        FutureTask<JSentryPopUp> opened = open(() -> new JSentryPopUp(frame, dir.getRoot().getPath()));
        JSentryPopUp popUp = (JSentryPopUp) showing("JSentryPro Options");
        // A port containing a letter. Enter released on Update is expected to refuse it.
        popUp.Port.setText("80a");
        enter(popUp.Update, KeyEvent.KEY_RELEASED);
        Dialog error = showing("Error");
        // The reason is the text of the first label in the Error box's first panel.
        assertEquals("Port Must Be Numeric", ((java.awt.Label) ((Container) error.getComponent(0)).getComponent(0)).getText());
        press(error, "OK");
        // Enter released on Cancel closes the options dialog without saving, so configUpdated
        // stays false.
        enter(popUp.Cancel, KeyEvent.KEY_RELEASED);
        assertFalse(opened.get().configUpdated());
        // The byte comparison shows the file untouched by both the refused update and the cancel.
        assertArrayEquals(before, Files.readAllBytes(new File(dir.getRoot(), "jsentrypro.ini").toPath()));
    } // badPortAndCancelLeaveTheFile()

    @Test
    public void messageBoxesReturnTheAnswer() throws Exception
    {
        // The assertions expect a Yes/No box to return 1 for Yes and -1 for No, and an OK-only box
        // to return 0.
        FutureTask<MessageBox> exit = open(() -> new MessageBox(frame, "Exit JSentryPro", "Exiting Will Stop JSentryPro - Are You Sure?", MessageBox.YESNOBUTTONS));
        press(showing("Exit JSentryPro"), "Yes");
        assertEquals(1, exit.get().getRetCode());

        exit = open(() -> new MessageBox(frame, "Exit JSentryPro", "Exiting Will Stop JSentryPro - Are You Sure?", MessageBox.YESNOBUTTONS));
        // No is answered with Enter pressed on the button rather than an action event, which
        // covers the key path.
        enter(button(showing("Exit JSentryPro"), "No"), KeyEvent.KEY_PRESSED);
        assertEquals(-1, exit.get().getRetCode());

        FutureTask<MessageBox> about = open(() -> new MessageBox(frame, "About JSentryPro", "JSentryPro - Version 1.0.3", MessageBox.OKBUTTON));
        press(showing("About JSentryPro"), "OK");
        assertEquals(0, about.get().getRetCode());
    } // messageBoxesReturnTheAnswer()

    @Test
    public void helpWindowShowsTheHelpText() throws Exception
    {
        String text = new JSentryHelp().getText();
        FutureTask<HelpWindow> help = open(() -> new HelpWindow(frame, "JSentryPro Help", text));
        Dialog shown = showing("JSentryPro Help");
        // The help text is expected unchanged in the dialog's first component, a TextArea.
        assertEquals(text, ((TextArea) shown.getComponent(0)).getText());
        press(shown, "OK");
        // Once get returns, OK has closed the window and it is no longer showing.
        assertFalse(help.get().isShowing());
    } // helpWindowShowsTheHelpText()
} // JSentryDialogsTest
