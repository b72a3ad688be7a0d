/*
 * Polls a changelog feed in the background. doInBackground runs the wrapped PollTask, whose
 * callback turns each element it reports into a T with the subclass's convert and hands the result
 * to publish.
 */
package com.drasatia.studio.core.changelog;

import com.drasatia.common.changelog.PollTask;
import com.drasatia.common.changelog.StateStorage;
import com.drasatia.studio.core.tasks.AbstractContentTask;

import java.net.URI;

import nu.xom.Element;

public abstract class ChangelogPollTask<T> extends AbstractContentTask<Void,T> {
  private final PollTask mPollTask;

  public ChangelogPollTask(URI pStartURI, StateStorage pStateStorage) {
    super("com.drasatia.studio.core.changelog.ChangelogPollTask");
    
    mPollTask = new PollTask(
        pStartURI,
        pStateStorage,
        new ChangelogClient(getClient()),
        new PollTask.Callback() {
          @Override
          public void handle(Element pElement) {
            publish(convert(pElement));
          }
        });    
  }

  protected abstract T convert(Element pElement);
  
  @Override
  protected Void doInBackground() throws Exception {
    // Blocks until the poll run returns; the task's own result is always null because every value
    // leaves through publish.
    mPollTask.run();
    return null;
  }

}
