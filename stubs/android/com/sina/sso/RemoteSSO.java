/*
 * Stand-in for the interface of the Weibo app's single-sign-on service (com.sina.sso.RemoteSSO,
 * an AIDL interface of the Weibo SDK, which no package registry serves): the service that the
 * Weibo app offers under the action "com.sina.weibo.remotessoservice" names the package and the
 * activity of that app which signs a user in. Written from its caller, SinaSSOHelper; only the
 * members it calls. A sign-in service is not rebuilt: with no Weibo app installed the binding
 * fails and the app falls back to the web sign-in, as its code says.
 */
package com.sina.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteSSO extends IInterface {

    String getPackageName() throws RemoteException;

    String getActivityName() throws RemoteException;

    /**
     * What the Weibo app's service implements; its binder answers the two calls, in this process
     * or from another one.
     */
    abstract class Stub extends Binder implements RemoteSSO {
        private static final String DESCRIPTOR = "com.sina.sso.RemoteSSO";
        private static final int GET_PACKAGE_NAME = IBinder.FIRST_CALL_TRANSACTION;
        private static final int GET_ACTIVITY_NAME = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself when it runs in this process, else a proxy that calls it.
         */
        public static RemoteSSO asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RemoteSSO ? (RemoteSSO) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != GET_PACKAGE_NAME && code != GET_ACTIVITY_NAME) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(code == GET_PACKAGE_NAME ? getPackageName() : getActivityName());
            return true;
        }

        private static final class Proxy implements RemoteSSO {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getPackageName() throws RemoteException {
                return call(GET_PACKAGE_NAME);
            }

            @Override
            public String getActivityName() throws RemoteException {
                return call(GET_ACTIVITY_NAME);
            }

            private String call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
