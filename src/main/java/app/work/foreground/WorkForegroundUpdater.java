/*
 * Promotes a running work item to a foreground service on a background thread and reports the
 * outcome through a future. setForegroundAsync first checks the stored state of the work spec. It
 * then records the foreground info with the processor and starts the system foreground service
 * with an intent built from the same id and info. Any failure, including a work item that has
 * already finished, completes the future exceptionally instead of throwing to the caller.
 */
package app.work.foreground;

import android.content.Context;
import android.content.Intent;

import androidx.work.ForegroundInfo;
import androidx.work.ForegroundUpdater;
import androidx.work.Logger;
import androidx.work.WorkInfo.State;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.ForegroundProcessor;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class WorkForegroundUpdater implements ForegroundUpdater {
  private static final String TAG = Logger.tagWithPrefix("WMFgUpdater");

  final ForegroundProcessor foregroundProcessor;
  final WorkSpecDao workSpecDao;
  private final TaskExecutor taskExecutor;

  public WorkForegroundUpdater(
      WorkDatabase workDatabase,
      ForegroundProcessor foregroundProcessor,
      TaskExecutor taskExecutor) {
    this.foregroundProcessor = foregroundProcessor;
    this.taskExecutor = taskExecutor;
    workSpecDao = workDatabase.workSpecDao();
  }

  @Override
  public ListenableFuture<Void> setForegroundAsync(
      Context context,
      UUID id,
      ForegroundInfo foregroundInfo) {
    final SettableFuture future = SettableFuture.create();
    taskExecutor.executeOnBackgroundThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              // A cancelled future skips the foreground work but still reaches future.set(null)
              // below.
              if (!future.isCancelled()) {
                String workSpecId = id.toString();
                State state = workSpecDao.getState(workSpecId);
                // A missing row (null state) or a finished state means the worker has already
                // returned, so the call is rejected with an exception that ends up in the future.
                if (state == null || state.isFinished()) {
                  throw new IllegalStateException(
                      "Calls to setForegroundAsync() must complete before a "
                          + "ListenableWorker signals completion of work by returning an "
                          + "instance of Result.");
                }
                // The processor is told first; then the service is started with an intent carrying
                // the same work spec id and foreground info.
                foregroundProcessor.startForeground(workSpecId, foregroundInfo);
                Intent intent = SystemForegroundDispatcher.createStartForegroundIntent(context, workSpecId, foregroundInfo);
                context.startService(intent);
              }
              future.set(null);
            } catch (Throwable throwable) {
              future.setException(throwable);
            }
          }
        });
    return future;
  }
}
