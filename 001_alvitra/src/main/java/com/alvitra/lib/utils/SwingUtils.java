package com.alvitra.lib.utils;

import java.awt.Component;
import java.awt.Container;

import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * SwingUtils class hosts some widely used code.
 *
 */
public class SwingUtils
{
    /**
     * <code>getLongSpinnerModel</code> creates and returns SpinnerNumberModel instance.
     *
     * @return a <code>SpinnerNumberModel</code> value
     */
    public static SpinnerNumberModel getLongSpinnerModel()
    {
        // The spinner starts at 1000, is bounded to 0–100000, and steps by 1. The Long arguments
        // make the model produce Long values.
        Long l1 = new Long(1000);
        Long limit1 = new Long(0);
        Long limit2 = new Long(100000);
        Long inc = new Long(1);
        SpinnerNumberModel longModel = new SpinnerNumberModel(l1, limit1, limit2, inc);
        return longModel;
    }


    /**
     * @param emptyBorder a <code>EmptyBorder</code> value
     * @return a <code>ComboBoxMarginRenderer</code> value
     */
    public static ComboBoxMarginRenderer getComboBoxMarginRenderer( EmptyBorder emptyBorder )
    {
        return new ComboBoxMarginRenderer( emptyBorder );
    }

    /**
     * A renderer class that creates a margin in dropdowns.
     * Margin value should be specified as the border argument.
     *
     */
    public static final class ComboBoxMarginRenderer extends BasicComboBoxRenderer
    {
        /**
         * Private constructor, so instances come only from getComboBoxMarginRenderer. The border
         * sets the margin around each item.
         */
        private ComboBoxMarginRenderer( Border border )
        {
            super();
            this.setBorder( border );
        }
    }


    /**
     * <code>getCustomToolTip</code> creates and returns
     * a custom tool tip object.
     *
     * @return a <code>CustomToolTip</code> value
     */
    public static CustomToolTip getCustomToolTip()
    {
        return new CustomToolTip();
    }

    // recursive method - sets the container and all child components enabled/disabled
    public static void setEnabled(Container container, boolean enabled)
    {
        // Children are handled depth-first before their parent. JComponent subclasses Container,
        // so nested panels are reached too.
        for (Component component : container.getComponents())
        {
            if (component instanceof Container)
            {
                setEnabled((Container)component, enabled);
            }
            component.setEnabled(enabled);
        }
        container.setEnabled(enabled);
    }
}
