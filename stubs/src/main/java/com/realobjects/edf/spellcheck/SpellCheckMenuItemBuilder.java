// Stand-in for RealObjects edit-on's SpellCheckMenuItemBuilder: the menu actions for a misspelled word:
// the engine's suggestions, add to the dictionary and ignore.
package com.realobjects.edf.spellcheck;

import com.realobjects.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class SpellCheckMenuItemBuilder {

    private final SpellChecker mChecker;

    SpellCheckMenuItemBuilder(SpellChecker pChecker) {
        mChecker = pChecker;
    }

    public boolean isMarkedWrong(BoundaryPoint pPoint) {
        return mChecker.getWord(pPoint) != null;
    }

    public Action[] getSuggestionActions(BoundaryPoint pPoint) {
        final int[] word = mChecker.getWord(pPoint);
        if (word == null || mChecker.getEngine() == null) {
            return new Action[0];
        }
        List<String> suggestions = mChecker.getEngine().getSuggestions(mChecker.getText(word));
        Action[] actions = new Action[suggestions.size()];
        for (int i = 0; i < actions.length; i++) {
            final String suggestion = suggestions.get(i);
            actions[i] = action(suggestion, () -> mChecker.replace(word, suggestion));
        }
        return actions;
    }

    public Action getAddToDictionaryAction(String pLabel, BoundaryPoint pPoint) {
        final int[] word = mChecker.getWord(pPoint);
        return action(pLabel, () -> mChecker.learn(word));
    }

    public Action getIgnoreAction(String pLabel, BoundaryPoint pPoint) {
        final int[] word = mChecker.getWord(pPoint);
        return action(pLabel, () -> mChecker.ignore(word));
    }

    private static Action action(String pName, final Runnable pRunnable) {
        return new AbstractAction(pName) {
            public void actionPerformed(ActionEvent pEvent) {
                pRunnable.run();
            }
        };
    }
}
