/*
 * Checks that the ITileProviderDelegate binder interface carries a Tile across intact. A local
 * Stub answers getTile, and the test calls it through a proxy from asInterface and also sends an
 * INTERFACE_TRANSACTION directly.
 */
package hp.jzmediz.speedmeter4g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.internal.ITileProviderDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileProviderTest {

	@Test
	public void aTileCrossesTheBinderIntact() throws RemoteException {
		ITileProviderDelegate.Stub provider = new ITileProviderDelegate.Stub() {
			@Override
			public Tile getTile(int x, int y, int zoom) {
				return x < 0 ? null : new Tile(x * 256, y * 256, new byte[] {(byte) zoom, 1, 2, 3});
			}
		};
		ITileProviderDelegate proxy = ITileProviderDelegate.Stub.asInterface(provider.asBinder());
		// The proxy is a different object from the stub, so calls through it are marshalled
		// through Parcels.
		assertNotSame(provider, proxy);

		Tile tile = proxy.getTile(2, 3, 7);
		// Width and height are x and y times 256: 2 gives 512 and 3 gives 768. The zoom of 7 is
		// the first data byte.
		assertEquals(512, tile.width);
		assertEquals(768, tile.height);
		assertArrayEquals(new byte[] {7, 1, 2, 3}, tile.data);
		// A negative x makes the stub return null, and the null tile comes back as null.
		assertNull(proxy.getTile(-1, 0, 0));

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		provider.asBinder().transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
		// Rewinds the reply so the descriptor string is read from its start.
		reply.setDataPosition(0);
		assertEquals("com.google.android.gms.maps.model.internal.ITileProviderDelegate", reply.readString());
		data.recycle();
		reply.recycle();
	}
}
