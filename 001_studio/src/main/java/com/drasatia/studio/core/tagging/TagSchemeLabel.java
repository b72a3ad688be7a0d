/*
 * Label for a tag scheme group that starts empty and receives "name:" from a
 * GetTagSchemeLabelTask, or the scheme URL plus a colon if the task fails.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.studio.core.tasks.GetTagSchemeLabelTask;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class TagSchemeLabel extends JLabel {

    public TagSchemeLabel(final String pSchemeUrl) {
        super("");
        // XOR with BOLD toggles the bold bit: a plain font becomes bold and a bold font becomes
        // plain.
        setFont(getFont().deriveFont(getFont().getStyle() ^ Font.BOLD));
        setForeground(UIManager.getColor("Label.disabledForeground"));
        GetTagSchemeLabelTask getTagSchemeTask = new GetTagSchemeLabelTask(pSchemeUrl) {

            @Override
            protected void failed(Throwable pCause) {
                TagSchemeLabel.this.setText(pSchemeUrl + ":");
            }

            @Override
            protected void succeeded(String result) {
                TagSchemeLabel.this.setText(result + ":");
            }
        };
        getTagSchemeTask.execute();
    }

}
