package com.drasatia.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

/**
 * A button stepping through alternatives on every click; the chosen alternative's value is told as
 * property "selection", its name is the button's tool tip.
 */
public class CycleButton extends JButton {

    private final List<Map.Entry<String, Object>> mAlternatives;

    private int mIndex;

    /**
     * @param pAlternatives the names and values of the alternatives; the first one is chosen.
     */
    public CycleButton(String pText, List<Map.Entry<String, Object>> pAlternatives) {
        super(pText);
        // Copied, so later changes to the caller's list do not change the alternatives.
        mAlternatives = new ArrayList<Map.Entry<String, Object>>(pAlternatives);
        setToolTipText(mAlternatives.isEmpty() ? null : mAlternatives.get(0).getKey());
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                // With no alternatives a click changes nothing and fires no event.
                if (!mAlternatives.isEmpty()) {
                    final Object old = mAlternatives.get(mIndex).getValue();
                    // Wraps after the last one: with three alternatives the index runs 0, 1, 2, 0.
                    mIndex = (mIndex + 1) % mAlternatives.size();
                    setToolTipText(mAlternatives.get(mIndex).getKey());
                    // Component fires nothing when the old and new values are equal and non-null,
                    // e.g. with a single alternative.
                    firePropertyChange("selection", old, mAlternatives.get(mIndex).getValue());
                }
            }
        });
    }
}
