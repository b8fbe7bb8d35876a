package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public abstract interface a extends IInterface
{
  /**
   * Returns the tile at column x, row y for the given zoom level, or null when there is none;
   * callers in another process get the null through the parcel flag.
   */
  public abstract Tile a(int x, int y, int zoom)
    throws RemoteException;

  public static abstract class a_2 extends Binder
    implements a
  {
    public static a a(IBinder binder)
    {
      a result;
      if (binder == null)
      {
        result = null;
      }
      else
      {
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        // A binder from this process already is the implementation, so it is used directly; any
        // other binder is wrapped in a proxy that marshals each call.
        if ((localInterface != null) && (localInterface instanceof a))
          result = (a)localInterface;
        else
          result = new a_3(binder);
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
      // This code is the binder interface-descriptor query, answered with the descriptor string
      // alone.
      case 1598968902:
        reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        return true;
      case 1:
      }
      // The arguments are read in the order the proxy writes them: x, then y, then zoom.
      data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
      Tile tile = a(data.readInt(), data.readInt(), data.readInt());
      reply.writeNoException();
      // A leading int flag tells the reader whether a tile follows: 1 means present, 0 means null.
      if (tile != null)
      {
        reply.writeInt(1);
        tile.writeToParcel(reply, 1);
      }
      else
      {
        reply.writeInt(0);
      }
      return true;
    }

    private static class a_3
      implements a
    {
      private IBinder a;

      a_3(IBinder binder)
      {
        this.a = binder;
      }

      @Override
      public IBinder asBinder()
      {
        return this.a;
      }

      @Override
      public Tile a(int x, int y, int zoom)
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
          this.a.transact(1, data, reply, 0);
          // Rethrows here any exception the remote side wrote before its result.
          reply.readException();
          if (reply.readInt() != 0)
          {
            Tile tile = Tile.CREATOR.createFromParcel(reply);
            return tile;
          }
        }
        finally
        {
          // Both parcels go back to the pool on every path, including when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
        return null;
      }
    }
  }
}
