/*
 * Packs a kind code and up to five untyped arguments into one Runnable, so one class can carry
 * several different deferred calls. run() switches on kind: kind 0 forwards four strings to
 * MessageHandler.callPlugin, and kind 1 forwards a playlist insert to WaveNativePlugin. Kinds 2 to
 * 4 look up a controller by key through owner.n and pass a check through G or F. When both
 * succeed, they start an asynchronous request whose result reaches the callback through a listener
 * on the returned future; when either fails, they call the callback at once. Any other kind hands
 * its fields to p1_2.a.
 */
package com.getcapacitor;

import android.media.browse.MediaBrowser;
import android.os.BadParcelableException;
import android.os.Bundle;

import androidx.media3.common.util.Util;
import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.SessionCommand;

import com.google.common.util.concurrent.ListenableFuture;
import com.quabenex.app.player.WaveNativePlugin;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

import s3.u_2;

import w0.h_2;
import w0.o0_2;

import y2.f2_2;
import y2.m1_2;
import y2.n1_2;
import y2.o1_2;
import y2.p1_2;
import y2.r1_2;
import y2.s1;
import y2.u1_2;
import y2.v_2;

import z2.k_2;
import z2.r0_2;
import z2.t_2;

/**
 * Each Object field means something different per kind, and run() casts them per case, so
 * constructor arguments must sit in the matching positions.
 */
public final class PostedTask implements Runnable {
    /**
     * Selects the case in run(); any value other than 0 to 4 falls to the default branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * The value goes to second, the key to third and the callback to fourth, the layout cases 2 to
     * 4 read.
     */
    public PostedTask(p1_2 owner, r0_2 controllerKey, t_2 callback, String value, Bundle extras, int kind) {
        this.kind = kind;
        this.first = owner;
        this.third = controllerKey;
        this.fourth = callback;
        this.second = value;
        this.fifth = extras;
    }

    /**
     * Fields are stored in argument order; a wrong type for the kind shows up only as a
     * ClassCastException when run() executes.
     */
    public PostedTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * This is always kind 3; parentId goes to second, where case 3 reads it.
     */
    public PostedTask(p1_2 owner, r0_2 controllerKey, t_2 callback, Bundle extras, String parentId) {
        this.kind = 3;
        this.first = owner;
        this.third = controllerKey;
        this.fourth = callback;
        this.fifth = extras;
        this.second = parentId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Stays null unless case 3 gets through v_2.h, so the unpaged request passes null when
        // extras is null or reading it threw first.
        LibraryParams browserParams = null;
        switch (this.kind) {
            case 0:
                MessageHandler.callPlugin((MessageHandler) this.first, (String) this.second, (String) this.third,
                        (String) this.fourth, (String) this.fifth);
                return;
            case 1:
                WaveNativePlugin.insertPlaylist((WaveNativePlugin) this.first, (String) this.second, (String) this.third,
                        (JSONArray) this.fourth, (PluginCall) this.fifth);
                return;
            case 2: {
                p1_2 owner = (p1_2) this.first;
                r0_2 controllerKey = (r0_2) this.third;
                t_2 callback = (k_2) this.fourth;
                String action = (String) this.second;
                Bundle extras = (Bundle) this.fifth;
                a1.g_2 manager = owner.n;
                f2_2 controller = manager.u(controllerKey);
                // A null lookup result makes the callback get e() and no command is built or sent.
                if (controller == null) {
                    callback.e();
                } else {
                    // The command carries only the action name with empty arguments; the extras
                    // Bundle is passed separately to s.
                    SessionCommand command = new SessionCommand(action, Bundle.EMPTY);
                    if (!manager.G(controller, command)) {
                        callback.e();
                    } else {
                        ListenableFuture future = owner.o.s(controller, new l2.c_2(12), command, extras);
                        // The listener runs on u_2.INSTANCE, the same executor case 3 uses.
                        future.addListener(new o0_2(future, callback, 7), u_2.INSTANCE);
                    }
                }
                return;
            }
            case 3: {
                u_2 directExecutor = u_2.INSTANCE;
                p1_2 owner = (p1_2) this.first;
                r0_2 controllerKey = (r0_2) this.third;
                t_2 callback = (t_2) this.fourth;
                Bundle extras = (Bundle) this.fifth;
                String parentId = (String) this.second;
                u1_2 impl = owner.o;
                a1.g_2 manager = owner.n;
                f2_2 controller = manager.u(controllerKey);
                if (controller == null) {
                    callback.f(null);
                } else if (!manager.F(controller, SessionCommand.COMMAND_CODE_LIBRARY_GET_CHILDREN)) {
                    callback.f(null);
                } else {
                    if (extras != null) {
                        // Setting the class loader before the first read lets parcelables inside
                        // resolve against impl.f's loader; the reads can still throw
                        // BadParcelableException, which is caught below.
                        extras.setClassLoader(impl.f.getClassLoader());
                        try {
                            int page = extras.getInt(MediaBrowser.EXTRA_PAGE);
                            int pageSize = extras.getInt(MediaBrowser.EXTRA_PAGE_SIZE);
                            browserParams = v_2.h(impl.f, extras);
                            // getInt returns 0 for a missing key, so a Bundle without
                            // EXTRA_PAGE_SIZE gets pageSize 0 and takes the unpaged path. For
                            // example, page 2 with size 20 requests that page, while page 0 with
                            // size 0 falls through.
                            if (page >= 0 && pageSize > 0) {
                                ListenableFuture pagedFuture = Util.transformFutureAsync(
                                        owner.o.t(controller, parentId, page, pageSize, browserParams), new m1_2(owner, 1));
                                pagedFuture.addListener(new n1_2(pagedFuture, callback, 1), directExecutor);
                                // Returning here keeps the unpaged request below from also being
                                // started.
                                return;
                            }
                        } catch (BadParcelableException ignored) {
                            // fall through to an unpaged request
                        }
                    }
                    // no valid paging info: request all children
                    ListenableFuture future = Util.transformFutureAsync(
                            owner.o.t(controller, parentId, 0, Integer.MAX_VALUE, browserParams), new m1_2(owner, 1));
                    // Page 0 with size Integer.MAX_VALUE asks for every child in one page, through
                    // the same m1_2 transform and n1_2 listener as the paged branch.
                    future.addListener(new n1_2(future, callback, 1), directExecutor);
                }
                return;
            }
            case 4: {
                p1_2 owner = (p1_2) this.first;
                r0_2 controllerKey = (r0_2) this.third;
                t_2 callback = (k_2) this.fourth;
                String query = (String) this.second;
                Bundle extras = (Bundle) this.fifth;
                f2_2 controller = owner.n.u(controllerKey);
                if (controller == null) {
                    callback.f(null);
                } else if (!(controller.e instanceof o1_2)) {
                    callback.f(null);
                } else if (!owner.n.F(controller, SessionCommand.COMMAND_CODE_LIBRARY_SEARCH)) {
                    callback.f(null);
                } else {
                    o1_2 searchTarget = (o1_2) controller.e;
                    // The add to f happens while holding d's monitor.
                    synchronized (searchTarget.d) {
                        searchTarget.f.add(new l2.c_2(13));
                    }
                    LibraryParams searchParams = v_2.h(owner.o.f, extras);
                    u1_2 impl = owner.o;
                    ListenableFuture future = impl.F.onSearch(impl.E, impl.C(controller), query, searchParams);
                    // Completion goes to an s1 listener run on an executor built from impl, not on
                    // u_2.INSTANCE as in cases 2 and 3.
                    future.addListener(new s1(impl, future, controller, 1), new r1_2(impl, 0));
                }
                return;
            }
            // Here second holds the key and third the Bundle, unlike cases 2 to 4.
            default:
                p1_2.a((p1_2) this.first, (r0_2) this.second, (Bundle) this.third, (AtomicReference) this.fourth, (h_2) this.fifth);
                return;
        }
    }
}
