package app.work.foreground;

import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo.State;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.utils.futures.SettableFuture;

import java.util.UUID;

/**
 * Moves a running work item into the foreground: records its foreground info and starts the system
 * foreground service for it.
 */
public class WorkForegroundUpdater implements a0.d_2 {
  private static final String TAG = a0.h_2.f("WMFgUpdater");

  final h0.a_2 foregroundProcessor;
  final i0.q_2 workSpecDao;
  private final k0.a_2 taskExecutor;

  public WorkForegroundUpdater(
      WorkDatabase workDatabase,
      h0.a_2 foregroundProcessor,
      k0.a_2 taskExecutor) {
    this.foregroundProcessor = foregroundProcessor;
    this.taskExecutor = taskExecutor;
    workSpecDao = workDatabase.B();
  }

  @Override
  public x1.a_2 a(
      Context context,
      UUID id,
      a0.c_2 foregroundInfo) {
    // The returned future fails rather than throws, so callers see every error through the future.
    final SettableFuture future = SettableFuture.create();
    taskExecutor.b(
        new Runnable() {
          @Override
          public void run() {
            try {
              // A future cancelled before the task runs skips all side effects but is still
              // completed by the set below.
              if (!future.isCancelled()) {
                String workSpecId = id.toString();
                State state = workSpecDao.j(workSpecId);
                // A missing or finished work spec means the worker already returned its result, so
                // the call is too late.
                if (state == null || state.isFinished()) {
                  throw new IllegalStateException(
                      "Calls to setForegroundAsync() must complete before a "
                          + "ListenableWorker signals completion of work by returning an "
                          + "instance of Result.");
                }
                // The processor is told first so it knows the work before the service intent
                // arrives.
                foregroundProcessor.c(workSpecId, foregroundInfo);
                Intent intent = SystemForegroundDispatcher.b(context, workSpecId, foregroundInfo);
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
