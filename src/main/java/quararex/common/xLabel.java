/*
 * A Label with bold 12-point SansSerif text on a background color, which is RGB (50, 115, 172)
 * unless the three-argument constructor supplies one. The one-argument form keeps Label's default
 * alignment.
 */
package quararex.common;

import java.awt.Color;
import java.awt.Font;

//----------------------------------------
//xLabel
//----------------------------------------
public class xLabel extends java.awt.Label
{
    public xLabel(String name, int justify)
    {
        super(name, justify);
        setBackground(new Color(50, 115, 172));
        setFont(new Font("SansSerif", Font.BOLD, 12));
    } // xLabel


    public xLabel(String name)
    {
        super(name);
        setBackground(new Color(50, 115, 172));
        setFont(new Font("SansSerif", Font.BOLD, 12));
    } // xLabel
    
    public xLabel(String name, int justify, Color color)
    {
        super(name, justify);
        setBackground(color);
        setFont(new Font("SansSerif", Font.BOLD, 12));
    } // xLabel

} //xLabel
