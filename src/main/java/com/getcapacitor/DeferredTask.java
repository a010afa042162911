/*
 * Wraps one of several deferred operations in a Runnable. The operations include plugin method
 * calls, system bar styling and media session work such as library requests, artwork loading,
 * controller connection and command dispatch. The kind fixed at construction selects a branch in
 * run, and that branch casts the four generic slots back to the types it expects. If the kind and
 * the slot contents do not match, run fails with a ClassCastException. Several branches pass
 * results on through futures and listeners rather than returning them. The two counter branches
 * act only on the last call of a group.
 */
package com.getcapacitor;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Log;
import androidx.media3.session.SessionCommand;

import callbacks.ConnectionCallback;

import cleanup.Releaser;

import com.getcapacitor.plugin.SystemBars;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import common.CommandTask;
import common.ConnectedControllers;
import common.PlayerRunnable;
import common.TaskExecutor;

import compat.CallerInfo;
import compat.ItemDescription;
import compat.PendingReply;
import compat.QueueEntry;
import compat.ReferenceCallback;

import concurrent.CallbackRunner;
import concurrent.ImmediateExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import session.CommandPair;
import session.ConnectionRequest;
import session.ControllerAction;
import session.ControllerHandle;
import session.ControllerTracker;
import session.Converters;
import session.InvocationFuture;
import session.ItemResult;
import session.LegacyStub;
import session.NotificationUpdate;
import session.PendingCommand;
import session.PluginInvocation;
import session.ResultCheck;
import session.ResultForwarder;
import session.ResultMapper;
import session.SessionBinder;
import session.SessionCore;
import session.SessionExecutor;
import session.SessionHost;
import session.SessionInstance;
import session.StubHolder;

import sync.ResultCompleter;

import util.Helpers;
import util.ItemConsumer;
import util.ValueHandler;

/**
 * Carries one deferred operation, picked by kind. Each constructor decides which of target, first,
 * second and third holds which argument, and run reads them back for that kind.
 */
public final class DeferredTask implements Runnable {
    /**
     * Branch selector for run. Any value that cases 0 to 14 do not match falls through to the
     * default branch.
     */
    public final int kind;
    public final Object target;
    public final Object second;
    public final Object first;
    public final Object third;

    /**
     * Stores each argument in the slot of the same name, which suits the branches that read them
     * back that way.
     */
    public DeferredTask(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Same slots as the other general constructor, except extra goes to third and text to second.
     */
    public DeferredTask(Object target, Object first, Object extra, String text, int kind) {
        // Overload resolution picks this constructor whenever the fourth argument is statically a
        // String, so that value lands in second, not third.
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.third = extra;
        this.second = text;
    }

    /**
     * firstValue goes to second and secondValue to first. Case 1 passes second before first, so
     * SystemBars.applyStyle gets the values in the order given here.
     */
    public DeferredTask(SystemBars plugin, String firstValue, String secondValue, PluginCall call) {
        this.kind = 1;
        this.target = plugin;
        this.second = firstValue;
        this.first = secondValue;
        this.third = call;
    }

    public DeferredTask(SessionBinder binder, AtomicInteger counter, ImmutableList items, ArrayList futures, SettableFuture result) {
        // The binder is not stored. Kind 3 needs only the counter, the items, their artwork
        // futures and the result.
        this.kind = 3;
        this.target = counter;
        this.first = items;
        this.second = futures;
        this.third = result;
    }

    public DeferredTask(SessionHost host, SessionInstance instance, String command, Bundle extras, PluginInvocation invocation) {
        // The instance is not stored. Kind 7 uses only the host, the command, the extras and the
        // invocation.
        this.kind = 7;
        this.target = host;
        this.second = command;
        this.first = extras;
        this.third = invocation;
    }

    // kind selects the deferred task; target, first, second and third hold its arguments.
    @Override
    public final void run() {
        // Executor handed to the listeners added in kinds 4 and 11.
        ImmediateExecutor executor = ImmediateExecutor.INSTANCE;
        switch (this.kind) {
            case 0:
                // Forwards the bridge, the plugin handle, the method name in second and the call
                // to Bridge.runPluginMethod.
                Bridge.runPluginMethod((Bridge) this.target, (PluginHandle) this.first, (String) this.second,
                        (PluginCall) this.third);
                return;
            case 1:
                SystemBars.applyStyle((SystemBars) this.target, (String) this.second, (String) this.first,
                        (PluginCall) this.third);
                return;
            case 2: {
                SessionBinder binder = (SessionBinder) this.target;
                CallerInfo caller = (CallerInfo) this.first;
                Bundle bundle = (Bundle) this.third;
                String query = (String) this.second;
                SessionCore core = binder.core;
                ConnectedControllers controllers = binder.controllers;
                ControllerHandle controller = controllers.lookup(caller);
                // An unknown caller, or one without the subscribe command, has the request dropped
                // with no reply.
                if (controller != null
                        && controllers.isCommandAvailable(controller, SessionCommand.COMMAND_CODE_LIBRARY_SUBSCRIBE)) {
                    // Converts the bundle using the core's config before the subscription request
                    // reaches the core.
                    core.handleRequest(controller, query, Converters.fromBundle(core.config, bundle));
                }
                return;
            }
            case 3: {
                AtomicInteger counter = (AtomicInteger) this.target;
                ImmutableList items = (ImmutableList) this.first;
                ArrayList futures = (ArrayList) this.second;
                SettableFuture result = (SettableFuture) this.third;
                // The task runs once per finished artwork load. Only the run that brings the
                // counter up to items.size() builds the list. Example: with 3 items, the first two
                // runs return early and the third converts all three.
                if (counter.incrementAndGet() != items.size()) {
                    return;
                }
                ArrayList converted = new ArrayList();
                for (int index = 0; index < futures.size(); index++) {
                    ListenableFuture future = (ListenableFuture) futures.get(index);
                    Bitmap bitmap = null;
                    // A null future, or a cancelled or failed load, leaves that item without a
                    // bitmap instead of failing the whole list.
                    if (future != null) {
                        try {
                            bitmap = (Bitmap) Futures.getDone(future);
                        } catch (CancellationException | ExecutionException e) {
                            Log.d("MLSLegacyStub", "Failed to get bitmap", e);
                        }
                    }
                    converted.add(Converters.withArtwork((MediaItem) items.get(index), bitmap));
                }
                // The result holds one converted item per future, in futures order. Each item is
                // paired with its future by index.
                result.set(converted);
                return;
            }
            case 4: {
                SessionBinder binder = (SessionBinder) this.target;
                CallerInfo caller = (CallerInfo) this.first;
                PendingReply reply = (PendingReply) this.third;
                String itemId = (String) this.second;
                ConnectedControllers controllers = binder.controllers;
                ControllerHandle controller = controllers.lookup(caller);
                // The reply always completes, with null when the caller is unknown or lacks the
                // get-item command, so it never stays pending.
                if (controller == null) {
                    reply.complete(null);
                    return;
                } else if (!controllers.isCommandAvailable(controller, SessionCommand.COMMAND_CODE_LIBRARY_GET_ITEM)) {
                    reply.complete(null);
                    return;
                } else {
                    SessionCore core = binder.core;
                    // The app callback supplies the item. ResultCheck watches that future on a
                    // SessionExecutor, while a mapped copy made with ResultMapper is forwarded
                    // into the reply.
                    ListenableFuture item = core.callback.onGetItem(core.session, core.resolveController(controller), itemId);
                    item.addListener(new ResultCheck(core, item, controller, 0), new SessionExecutor(core, 0));
                    SettableFuture mapped = Helpers.transform(item, new ResultMapper(binder, 0));
                    mapped.addListener(new ResultForwarder(mapped, reply, 0), executor);
                    return;
                }
            }
            case 5: {
                SessionCore core = (SessionCore) this.target;
                ListenableFuture future = (ListenableFuture) this.first;
                ControllerHandle controller = (ControllerHandle) this.third;
                String itemId = (String) this.second;
                ItemResult outcome = (ItemResult) SessionCore.resultOf(future);
                // A null outcome or any nonzero result code counts as a failure for this item id
                // and goes to handleFailure. Success needs nothing further.
                if (outcome == null || outcome.code != 0) {
                    core.handleFailure(controller, itemId);
                    return;
                }
                return;
            }
            case 6:
                SessionCore.runCommand((SessionCore) this.target, (ControllerHandle) this.first, (String) this.second,
                        (PendingCommand) this.third);
                return;
            case 7: {
                String command = (String) this.second;
                Bundle extras = (Bundle) this.first;
                SessionHost host = (SessionHost) this.target;
                PluginInvocation invocation = (PluginInvocation) this.third;
                // Does not run the command here. It queues a CommandTask on the host's executor.
                host.executor.execute(new CommandTask(host, invocation, command, extras));
                return;
            }
            case 8: {
                SessionHost host = (SessionHost) this.target;
                InvocationFuture pending = (InvocationFuture) this.first;
                NotificationUpdate update = (NotificationUpdate) this.second;
                SessionInstance instance = (SessionInstance) this.third;
                try {
                    // A zero timeout means the invocation must already be done. If it is still
                    // pending, failed, cancelled or interrupted, the session is removed from the
                    // service and nothing is dispatched.
                    PluginInvocation invocation = (PluginInvocation) pending.get(0L, TimeUnit.MILLISECONDS);
                    // The notification is refreshed before dispatch, and only when the host
                    // reports that this instance needs it.
                    if (host.needsNotificationUpdate(instance)) {
                        update.service.onUpdateNotificationInternal(update.session, false);
                    }
                    invocation.dispatch(update);
                    return;
                } catch (CancellationException | ExecutionException | InterruptedException | TimeoutException e) {
                    host.service.removeSession(instance);
                    return;
                }
            }
            case 9: {
                SessionCore core = (SessionCore) this.target;
                ResultCompleter completer = (ResultCompleter) this.first;
                ControllerHandle controller = (ControllerHandle) this.second;
                PlayerRunnable task = (PlayerRunnable) this.third;
                try {
                    // A RuntimeException from execute goes into the completer instead of leaving
                    // run. Other throwables are not caught here.
                    completer.set(core.execute(controller, task));
                    return;
                } catch (RuntimeException e) {
                    completer.setException(e);
                    return;
                }
            }
            case 10: {
                StubHolder holder = (StubHolder) this.target;
                AtomicInteger counter = (AtomicInteger) this.first;
                ArrayList items = (ArrayList) this.second;
                ArrayList futures = (ArrayList) this.third;
                // As in kind 3, only the last of items.size() completions builds and publishes the
                // queue.
                if (counter.incrementAndGet() != items.size()) {
                    return;
                }
                ArrayList queue = new ArrayList();
                for (int index = 0; index < futures.size(); index++) {
                    // A missing future, or a cancelled or failed load, gives that queue entry a
                    // description without a bitmap.
                    ListenableFuture future = (ListenableFuture) futures.get(index);
                    Bitmap bitmap = null;
                    if (future != null) {
                        try {
                            bitmap = (Bitmap) Futures.getDone(future);
                        } catch (CancellationException | ExecutionException e) {
                            Log.d("MediaSessionLegacyStub", "Failed to get bitmap", e);
                        }
                    }
                    ItemDescription description = Converters.describe((MediaItem) items.get(index), bitmap);
                    // The queue id is the item's index in the list, so entries are numbered from
                    // 0.
                    long queueId = index == -1 ? -1L : index;
                    queue.add(new QueueEntry(null, description, queueId));
                }
                // Publishes the whole queue in one call, through the session of the holder's
                // owning LegacyStub.
                LegacyStub.publishQueue(((LegacyStub) holder.owner).session, queue);
                return;
            }
            case 11: {
                SessionBinder binder = (SessionBinder) this.target;
                ControllerHandle controller = (ControllerHandle) this.first;
                AtomicReference reference = (AtomicReference) this.second;
                ValueHandler handler = (ValueHandler) this.third;
                // Controller preparation is asynchronous. When the future completes,
                // ReferenceCallback passes the outcome on with the given reference and handler.
                ListenableFuture future = binder.host.prepareController(controller);
                ReferenceCallback callback = new ReferenceCallback(reference, handler);
                future.addListener(new CallbackRunner(future, callback, 0), executor);
                return;
            }
            case 12: {
                SessionBinder binder = (SessionBinder) this.target;
                CallerInfo caller = (CallerInfo) this.first;
                ControllerHandle controller = (ControllerHandle) this.second;
                CommandPair commands = (CommandPair) this.third;
                // Once the host is released, the controller's command update is dropped silently.
                if (binder.host.isReleased()) {
                    return;
                }
                binder.controllers.update(caller, controller, commands.primary, commands.secondary);
                return;
            }
            case 13: {
                SessionCore core = (SessionCore) this.target;
                ControllerAction action = (ControllerAction) this.first;
                ControllerHandle controller = (ControllerHandle) this.second;
                List list = (List) this.third;
                // A released core ignores the action. Otherwise verifyThread runs before the
                // action touches the core's state.
                if (core.isReleased()) {
                    return;
                }
                core.verifyThread();
                action.apply(core.state, controller, list);
                return;
            }
            case 14: {
                ControllerTracker tracker = (ControllerTracker) this.target;
                SessionCore core = (SessionCore) this.first;
                ControllerHandle controller = (ControllerHandle) this.second;
                ConnectionRequest request = (ConnectionRequest) this.third;
                // On a released core, the controller leaves the tracker's pending set and the
                // connection request is released, so no connection callback follows.
                if (core.isReleased()) {
                    tracker.pending.remove(controller);
                    Releaser.release(request);
                    return;
                } else {
                    ListenableFuture future = core.prepareController(controller);
                    ConnectionCallback callback = new ConnectionCallback(tracker, controller, core, request);
                    // The connection callback runs on a TaskExecutor built from the tracker.
                    TaskExecutor taskExecutor = new TaskExecutor(5, tracker);
                    future.addListener(new CallbackRunner(future, callback, 0), taskExecutor);
                    return;
                }
            }
            default: {
                SessionCore core = (SessionCore) this.target;
                SettableFuture result = (SettableFuture) this.first;
                ItemConsumer consumer = (ItemConsumer) this.second;
                ListenableFuture future = (ListenableFuture) this.third;
                // result always completes: with null when the core is released or the consumer
                // returns normally, and with the thrown error otherwise. Catching Throwable means
                // that errors, not only exceptions, reach the future.
                if (core.isReleased()) {
                    result.set(null);
                    return;
                }
                try {
                    consumer.accept(future);
                    result.set(null);
                    return;
                } catch (Throwable th) {
                    result.setException(th);
                    return;
                }
            }
        }
    }
}
