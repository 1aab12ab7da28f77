/*
 * Base for the dialogs here: always modal, and centerWindow places a window over the middle of a
 * parent, or of the screen when the parent is null.
 */
package quararex.common;

import java.awt.Frame;

//----------------------------------------
//xDialog
//----------------------------------------
public class xDialog extends java.awt.Dialog
{
   public xDialog(Frame frame, String title)
   {
       super(frame, title, true);
   } // xDialog




   public void centerWindow(java.awt.Window parent, java.awt.Window dlg)
   {
   		 java.awt.Dimension sz;
       java.awt.Point loc;
       if (parent == null)
       {
           sz = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
           loc = new java.awt.Point(0,0);
       }
       else
       {
           sz = parent.getSize();
           loc = parent.getLocation();
       }
       
       java.awt.Dimension childSize = dlg.getSize();
       // For a 400 by 300 parent at (100, 50) and a 200 by 100 dialog: x = 200 - 100 + 100 = 200,
       // y = 150 - 50 + 50 = 150; the dialog must already be sized, so callers pack first.
       dlg.setLocation(sz.width/2 - childSize.width/2 + loc.x,
               sz.height/2 - childSize.height/2 + loc.y);
   } // centerWindow()



} //xDialog
