/*
 * Builds a preconfigured Swing progress bar and, through main, shows it in a window that advances
 * on its own as a manual demo.
 */
package com.drasatia.studio.core;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressBarUtil {

  public static JProgressBar createProgressBar(int min, int max, int width) {
    JProgressBar progress = new JProgressBar(min, max);
    // Only the width is chosen by the caller; the preferred height is fixed at 15 pixels.
    progress.setPreferredSize(new Dimension(width, 15));
    progress.setValue(0);
    progress.setVisible(true);
    progress.setStringPainted(true);
    return progress;
  }

  public static void main(String[] args) {
    JFrame testFrame = new JFrame("Testing progress bar");
    testFrame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    JPanel pane = new JPanel();
    pane.setLayout(new FlowLayout());
    JProgressBar progressBar = createProgressBar(0, 2000, 300);
    pane.add(progressBar);
    testFrame.setContentPane(pane);
    testFrame.pack();
    testFrame.setVisible(true);

    // Steps by 95 with a one-second pause, so the values run 0, 95, ... 1995 over 22 updates.
    for (int num = 0; num < 2000; num = num + 95) {
      progressBar.setValue(num);
      try {
        Thread.sleep(1000);
      } catch (InterruptedException exp) {
      }
    }
  }
}
