/*
 * Defines a one-way binder callback with two calls: found-URI, which carries a string, and
 * not-found, which carries nothing. Default does nothing and has no binder. Stub is the receiving
 * side; it unpacks incoming transactions by code and forwards them to its own abstract methods.
 * Proxy is the sending side; it writes the descriptor token and the arguments into a parcel and
 * sends them without waiting for a reply. asInterface picks between returning a local Stub
 * directly and wrapping a remote binder in a Proxy.
 */
package com.motorola.actioncore.screenawareness;

/**
 * AIDL for interacting with TryGetUriCallback.
 */
public interface ITryGetUriCallback extends android.os.IInterface
{
  /**
   * Interface token that Proxy writes first in every parcel and that onTransact checks, so both
   * sides must carry the same string or enforceInterface rejects the call.
   */
  String DESCRIPTOR = "com.motorola.actioncore.screenawareness.ITryGetUriCallback";
  /** Default implementation for ITryGetUriCallback. */
  class Default implements ITryGetUriCallback
  {
    @Override public void callbackFoundUri(String fromServiceCallbackUri) throws android.os.RemoteException
    {
    }
    @Override public void callbackNotFound() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }

  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements ITryGetUriCallback
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.motorola.actioncore.screenawareness.ITryGetUriCallback interface,
     * generating a proxy if needed.
     */
    public static ITryGetUriCallback asInterface(android.os.IBinder obj) {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // When the binder lives in this process, the Stub itself is returned, so calls become direct
      // method calls with no parceling.
      if (((iin!=null)&&(iin instanceof ITryGetUriCallback))) {
        return ((ITryGetUriCallback)iin);
      }
      return new ITryGetUriCallback.Stub.Proxy(obj);
    }
    @Override
    public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      java.lang.String descriptor = DESCRIPTOR;
      // Only user call codes carry an interface token; system codes such as INTERFACE_TRANSACTION
      // arrive without one, so checking them would fail.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code) {
        case INTERFACE_TRANSACTION -> {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_callbackFoundUri -> {
          // Reads the string from the position where Proxy wrote it, right after the token.
          String callback_uri = data.readString();
          this.callbackFoundUri(callback_uri);
          return true;
        }
        case TRANSACTION_callbackNotFound -> {
          this.callbackNotFound();
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements ITryGetUriCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override
      public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void callbackFoundUri(String fromServiceCallbackUri) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(fromServiceCallbackUri);
          // FLAG_ONEWAY makes transact return without waiting for the receiver, which is why no
          // reply parcel is passed.
          boolean _status = mRemote.transact(Stub.TRANSACTION_callbackFoundUri, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void callbackNotFound() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_callbackNotFound, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * Proxy and Stub match calls only by these numbers, so changing a number on one side alone
     * would send calls to the wrong method.
     */
    static final int TRANSACTION_callbackFoundUri = 1;
    static final int TRANSACTION_callbackNotFound = 2;
  }
  public void callbackFoundUri(String fromServiceCallbackUri) throws android.os.RemoteException;
  public void callbackNotFound() throws android.os.RemoteException;
}
