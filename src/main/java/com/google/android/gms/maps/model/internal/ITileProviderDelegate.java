/*
 * Defines the Binder interface through which a tile provider is asked for the map tile at x, y and
 * zoom, either in the same process or in another one. Stub.asInterface hands back a local
 * implementation directly or wraps a remote binder in Proxy. Proxy.getTile writes an interface
 * token and the three ints, and Stub.onTransact on the other side reads them in the same order,
 * calls getTile and replies with an exception header, a 1 or 0 presence flag, and the tile when it
 * is present.
 */
package com.google.android.gms.maps.model.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public abstract interface ITileProviderDelegate extends IInterface
{
  public abstract Tile getTile(int x, int y, int zoom)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements ITileProviderDelegate
  {
    /**
     * A null binder yields null; a binder whose local interface answers this descriptor is used
     * as-is; any other binder is wrapped in a Proxy so calls go through transact.
     */
    public static ITileProviderDelegate asInterface(IBinder binder)
    {
      ITileProviderDelegate result;
      if (binder == null)
      {
        result = null;
      }
      else
      {
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        if ((localInterface != null) && (localInterface instanceof ITileProviderDelegate))
          result = (ITileProviderDelegate)localInterface;
        else
          result = new Proxy(binder);
      }
      return result;
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // The interface-descriptor query is answered with the descriptor string alone.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        return true;
      // This case has no body and leaves the switch, falling through to the getTile handling
      // below; every other code has already returned above.
      case FIRST_CALL_TRANSACTION:
      }
      // enforceInterface checks the token the caller wrote first, then x, y and zoom are read in
      // the order Proxy writes them.
      data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
      Tile tile = getTile(data.readInt(), data.readInt(), data.readInt());
      reply.writeNoException();
      if (tile != null)
      {
        reply.writeInt(1);
        tile.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      }
      else
      {
        reply.writeInt(0);
      }
      return true;
    }

    private static class Proxy
      implements ITileProviderDelegate
    {
      private IBinder remote;

      Proxy(IBinder binder)
      {
        this.remote = binder;
      }

      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }

      @Override
      public Tile getTile(int x, int y, int zoom)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
          data.writeInt(x);
          data.writeInt(y);
          data.writeInt(zoom);
          this.remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
          // readException rethrows an exception the remote side reported, before the presence flag
          // is read.
          reply.readException();
          if (reply.readInt() != 0)
          {
            return Tile.CREATOR.createFromParcel(reply);
          }
        }
        finally
        {
          // Both parcels are recycled on every path, including a return from inside the try or a
          // thrown RemoteException.
          reply.recycle();
          data.recycle();
        }
        // Reached when the flag is 0, meaning the remote getTile returned null.
        return null;
      }
    }
  }
}
