package com.getcapacitor;

/**
 * Runnable bound to one Bridge; types 0 and 1 pick their own handlers, any other value takes the
 * default.
 */
public final class d_2 implements Runnable {
    public final int d;
    public final Bridge e;

    public d_2(Bridge bridge, int type) {
        this.d = type;
        this.e = bridge;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                Bridge.e(this.e);
                return;
            case 1:
                Bridge.g(this.e);
                return;
            default:
                Bridge.b(this.e);
                return;
        }
    }
}
