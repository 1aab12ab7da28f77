/*
 * A Button that sets a plain 12-point SansSerif font in both constructors, the same font
 * MessageBox sets on its own buttons.
 */
package quararex.common;

import java.awt.Font;

//----------------------------------------
//xButton
//----------------------------------------
public class xButton extends java.awt.Button
{
	public xButton(String label)
	{
		super(label);
	      setFont(new Font("SansSerif", Font.PLAIN, 12));
	} // xButton
   
   
   public xButton()
   {
      setFont(new Font("SansSerif", Font.PLAIN, 12));
   	
   } // xButton




} //xButton
