/*
 * Tests WorkForegroundUpdater against a real WorkManagerImpl whose executors run each task inline
 * on the calling thread, so enqueued work starts synchronously. Endless returns a future that is
 * never completed, which keeps its work RUNNING. Done succeeds at once, so its work is already
 * finished. Moving to the foreground is observed through the service starts that Robolectric
 * records on the application. The tests cover a running job moving to the foreground, an
 * IllegalStateException for unknown or finished ids, and a request cancelled before its queued
 * tasks run, which has no effect.
 */
package app.work.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.foreground.SystemForegroundService;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WorkForegroundUpdaterTest {
    private Application app;
    private WorkManagerImpl wm;
    /**
     * Notification id 7 is read back from the KEY_NOTIFICATION_ID extra of each started service
     * intent.
     */
    private final ForegroundInfo info = new ForegroundInfo(7, new Notification());

    public static class Endless extends ListenableWorker {
        public Endless(@NonNull Context c, @NonNull WorkerParameters p) {
            super(c, p);
        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            // The future is never set, so the work stays RUNNING for the whole test.
            return SettableFuture.create();
        }
    }

    public static class Done extends Worker {
        public Done(@NonNull Context c, @NonNull WorkerParameters p) {
            super(c, p);
        }

        @NonNull
        @Override
        public Result doWork() {
            return Result.success();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With Runnable::run for both executors, enqueue and the updater's tasks finish before the
        // call returns.
        Configuration cfg = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        wm = new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true);
        // Installs this instance as the process-wide WorkManager, so code that looks it up
        // statically shares this database and processor.
        WorkManagerImpl.setDelegate(wm);
    }

    private UUID enqueue(Class<? extends ListenableWorker> worker) {
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(worker).build();
        wm.enqueue(r);
        // Runs anything posted to the main thread while starting the work, before the id is handed
        // back.
        ShadowLooper.idleMainLooper();
        return r.getId();
    }

    private Intent nextService() {
        // Pops the oldest recorded startService intent, or gives null when none is left, so
        // repeated calls walk the starts in order.
        return shadowOf(app).getNextStartedService();
    }

    private WorkForegroundUpdater updater(TaskExecutor executor) {
        return new WorkForegroundUpdater(wm.getWorkDatabase(), wm.getProcessor(), executor);
    }

    @Test
    public void runningWorkMovesToForeground() throws Exception {
        UUID id = enqueue(Endless.class);
        assertEquals(WorkInfo.State.RUNNING, wm.getWorkDatabase().workSpecDao().getState(id.toString()));
        assertNull(nextService());
        // A successful Void future yields null from get.
        assertNull(updater(wm.getWorkTaskExecutor()).setForegroundAsync(app, id, info).get());
        assertTrue(wm.getProcessor().isEnqueuedInForeground(id.toString()));
        // one start from the processor, one from the updater
        for (int n = 0; n < 2; n++) {
            Intent i = nextService();
            assertEquals(SystemForegroundService.class.getName(), i.getComponent().getClassName());
            assertEquals(id.toString(), i.getStringExtra("KEY_WORKSPEC_ID"));
            assertEquals(7, i.getIntExtra("KEY_NOTIFICATION_ID", 0));
        }
        // Exactly two starts were recorded, and none beyond them.
        assertNull(nextService());
    }

    @Test
    public void unknownFinishedOrCancelledWorkHasNoEffect() throws Exception {
        WorkForegroundUpdater now = updater(wm.getWorkTaskExecutor());
        // One id was never enqueued and the other belongs to Done work that has already finished;
        // each must fail with an IllegalStateException wrapped in an ExecutionException.
        for (UUID id : new UUID[] {UUID.randomUUID(), enqueue(Done.class)}) {
            try {
                now.setForegroundAsync(app, id, info).get();
                fail();
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof IllegalStateException);
            }
        }

        UUID id = enqueue(Endless.class);
        List<Runnable> pending = new ArrayList<>();
        // This executor only collects tasks into pending, so nothing has run yet when the future
        // is cancelled, and cancel(false) succeeds.
        ListenableFuture<Void> f = updater(new WorkManagerTaskExecutor(pending::add)).setForegroundAsync(app, id, info);
        assertTrue(f.cancel(false));
        // Draining the queue after the cancel runs the updater's tasks; the asserts below show
        // they neither marked the work as foreground nor started a service.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        assertFalse(wm.getProcessor().isEnqueuedInForeground(id.toString()));
        assertNull(nextService());
    }
}
