package com.alvitra.lib.utils;

import javax.swing.JToolTip;

/**
 * Tool tip handed out by SwingUtils.getCustomToolTip for the tools' Swing components.
 */
public class CustomToolTip extends JToolTip
{
    public CustomToolTip()
    {
        super();
    }
}
