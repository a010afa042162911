package com.getcapacitor;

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
 * Each Object field means something different per type, and run() casts them per case, so
 * constructor arguments must sit in the matching positions.
 */
public final class n_2 implements Runnable {
    public final int d;
    public final Object g;
    public final Object e;
    public final Object f;
    public final Object h;
    public final Object i;

    /**
     * The value goes to e, the key to f and the callback to h, the layout cases 2 to 4 read.
     */
    public n_2(p1_2 owner, r0_2 controllerKey, t_2 callback, String value, Bundle extras, int type) {
        this.d = type;
        this.g = owner;
        this.f = controllerKey;
        this.h = callback;
        this.e = value;
        this.i = extras;
    }

    public n_2(Object first, Object second, Object third, Object fourth, Object fifth, int type) {
        this.d = type;
        this.g = first;
        this.e = second;
        this.f = third;
        this.h = fourth;
        this.i = fifth;
    }

    /**
     * This is always type 3; parentId goes to e, where case 3 reads it.
     */
    public n_2(p1_2 owner, r0_2 controllerKey, t_2 callback, Bundle extras, String parentId) {
        this.d = 3;
        this.g = owner;
        this.f = controllerKey;
        this.h = callback;
        this.i = extras;
        this.e = parentId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LibraryParams browserParams = null;
        switch (this.d) {
            case 0:
                MessageHandler.a((MessageHandler) this.g, (String) this.e, (String) this.f, (String) this.h, (String) this.i);
                return;
            case 1:
                WaveNativePlugin.q((WaveNativePlugin) this.g, (String) this.e, (String) this.f, (JSONArray) this.h,
                        (PluginCall) this.i);
                return;
            case 2: {
                p1_2 owner = (p1_2) this.g;
                r0_2 controllerKey = (r0_2) this.f;
                t_2 callback = (k_2) this.h;
                String action = (String) this.e;
                Bundle extras = (Bundle) this.i;
                a1.g_2 manager = owner.n;
                f2_2 controller = manager.u(controllerKey);
                // A missing controller and a rejected command both end with callback.e().
                if (controller == null) {
                    callback.e();
                } else {
                    // The command carries empty extras; the caller's extras are passed separately
                    // to s.
                    SessionCommand command = new SessionCommand(action, Bundle.EMPTY);
                    if (!manager.G(controller, command)) {
                        callback.e();
                    } else {
                        ListenableFuture future = owner.o.s(controller, new l2.c_2(12), command, extras);
                        future.addListener(new o0_2(future, callback, 7), u_2.INSTANCE);
                    }
                }
                return;
            }
            case 3: {
                u_2 directExecutor = u_2.INSTANCE;
                p1_2 owner = (p1_2) this.g;
                r0_2 controllerKey = (r0_2) this.f;
                t_2 callback = (t_2) this.h;
                Bundle extras = (Bundle) this.i;
                String parentId = (String) this.e;
                u1_2 impl = owner.o;
                a1.g_2 manager = owner.n;
                f2_2 controller = manager.u(controllerKey);
                if (controller == null) {
                    callback.f(null);
                } else if (!manager.F(controller, SessionCommand.COMMAND_CODE_LIBRARY_GET_CHILDREN)) {
                    callback.f(null);
                } else {
                    // The class loader is set before any read so parcelables inside extras can be
                    // unpacked.
                    if (extras != null) {
                        extras.setClassLoader(impl.f.getClassLoader());
                        try {
                            // getInt returns 0 for a missing key, so extras without PAGE_SIZE fail
                            // the check below and fall back to an unpaged request.
                            int page = extras.getInt("android.media.browse.extra.PAGE");
                            int pageSize = extras.getInt("android.media.browse.extra.PAGE_SIZE");
                            // If this throws, browserParams stays null; if only the paging check
                            // fails, the parsed value is still used by the unpaged request.
                            browserParams = v_2.h(impl.f, extras);
                            // For example, PAGE 2 with PAGE_SIZE 20 requests page 2 of 20 items; a
                            // negative page or a size of 0 does not.
                            if (page >= 0 && pageSize > 0) {
                                ListenableFuture pagedFuture = Util.transformFutureAsync(
                                        owner.o.t(controller, parentId, page, pageSize, browserParams), new m1_2(owner, 1));
                                pagedFuture.addListener(new n1_2(pagedFuture, callback, 1), directExecutor);
                                return;
                            }
                        } catch (BadParcelableException ignored) {
                            // fall through to an unpaged request
                        }
                    }
                    // no valid paging info: request all children
                    ListenableFuture future = Util.transformFutureAsync(
                            owner.o.t(controller, parentId, 0, Integer.MAX_VALUE, browserParams), new m1_2(owner, 1));
                    future.addListener(new n1_2(future, callback, 1), directExecutor);
                }
                return;
            }
            case 4: {
                p1_2 owner = (p1_2) this.g;
                r0_2 controllerKey = (r0_2) this.f;
                t_2 callback = (k_2) this.h;
                String query = (String) this.e;
                Bundle extras = (Bundle) this.i;
                f2_2 controller = owner.n.u(controllerKey);
                if (controller == null) {
                    callback.f(null);
                } else if (!(controller.e instanceof o1_2)) {
                    callback.f(null);
                } else if (!owner.n.F(controller, SessionCommand.COMMAND_CODE_LIBRARY_SEARCH)) {
                    callback.f(null);
                } else {
                    o1_2 searchTarget = (o1_2) controller.e;
                    // f is changed under d's lock, so other users of f must take the same lock.
                    synchronized (searchTarget.d) {
                        searchTarget.f.add(new l2.c_2(13));
                    }
                    LibraryParams searchParams = v_2.h(owner.o.f, extras);
                    u1_2 impl = owner.o;
                    ListenableFuture future = impl.F.onSearch(impl.E, impl.C(controller), query, searchParams);
                    future.addListener(new s1(impl, future, controller, 1), new r1_2(impl, 0));
                }
                return;
            }
            // Here e holds the key and f the Bundle, unlike cases 2 to 4.
            default:
                p1_2.a((p1_2) this.g, (r0_2) this.e, (Bundle) this.f, (AtomicReference) this.h, (h_2) this.i);
                return;
        }
    }
}
