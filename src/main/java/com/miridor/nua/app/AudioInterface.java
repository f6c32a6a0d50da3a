/*
 * Binder contract for controlling playback across processes, in the shape AIDL generates. A
 * service extends Stub and implements play, stop, isplaying, progressflag and isstart, and clients
 * turn the IBinder they receive into an AudioInterface with asInterface. Calls through the Proxy
 * are written to a Parcel with the interface token, sent with a transaction code, and unpacked in
 * Stub.onTransact, which calls the real method and writes any result back. Stub and Proxy must
 * agree on each code and on argument order.
 */
package com.miridor.nua.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AudioInterface extends IInterface {
	public static abstract class Stub extends Binder implements AudioInterface {
		private static final String DESCRIPTOR = "com.miridor.nua.app.AudioInterface";

		/**
		 * Codes follow FIRST_CALL_TRANSACTION in a fixed order; changing one side alone would
		 * route a call to the wrong method.
		 */
		static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isplaying = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_progressflag = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_isstart = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in the same
			// process finds it.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static AudioInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A same-process caller gets the Stub itself and calls it directly; otherwise a Proxy
			// wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof AudioInterface) {
				return (AudioInterface) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_play: {
				// Rejects a parcel whose leading token is not DESCRIPTOR, matching
				// writeInterfaceToken in the Proxy.
				data.enforceInterface(DESCRIPTOR);
				this.play();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop: {
				data.enforceInterface(DESCRIPTOR);
				this.stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isplaying: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isplaying();
				reply.writeNoException();
				// Booleans travel as ints, 1 for true and 0 for false; the reader treats any
				// nonzero value as true.
				reply.writeInt(((_result) ? 1 : 0));
				return true;
			}
			case TRANSACTION_progressflag: {
				data.enforceInterface(DESCRIPTOR);
				this.progressflag(0 != data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isstart: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isstart();
				reply.writeNoException();
				reply.writeInt(((_result) ? 1 : 0));
				return true;
			}
			}
			// Unknown codes fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements AudioInterface {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void play() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes the call wait for the reply.
					mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
					// Rethrows here an exception that the remote side wrote into the reply.
					_reply.readException();
				} finally {
					// Both parcels go back to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stop() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isplaying() throws RemoteException {
				boolean _result;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isplaying, _data, _reply,
							0);
					_reply.readException();
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void progressflag(boolean bar) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((bar) ? 1 : 0));
					mRemote.transact(Stub.TRANSACTION_progressflag, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isstart() throws RemoteException {
				boolean _result;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isstart, _data, _reply,
							0);
					_reply.readException();
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}
	}

	public void play() throws RemoteException;

	public void stop() throws RemoteException;

	public boolean isplaying() throws RemoteException;

	public void progressflag(boolean bar) throws RemoteException;

	public boolean isstart() throws RemoteException;
}
