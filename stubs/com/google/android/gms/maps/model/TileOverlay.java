// Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Play services Maps, not served by any registry).
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A tile layer on the map. It asks its TileProvider, off the main thread as the real map does,
 * for the 3x3 tiles around the camera target, and keeps the tiles it gets (nothing is drawn).
 */
public final class TileOverlay {

    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TileOverlay");
        t.setDaemon(true);
        return t;
    });

    private final TileProvider mProvider;
    private final Map<String, Tile> mTiles = new ConcurrentHashMap<>();
    private volatile boolean mRemoved;

    public TileOverlay(TileOverlayOptions options) {
        mProvider = options.getTileProvider();
    }

    /** Requests the tiles around target at zoom (Web Mercator tile numbering, as Google Maps). */
    public void loadTiles(LatLng target, float zoom) {
        final int z = Math.max(0, Math.min(21, (int) zoom));
        final int n = 1 << z;
        double lat = Math.toRadians(target.latitude);
        final int cx = (int) Math.floor((target.longitude + 180) / 360 * n);
        final int cy = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        LOADER.execute(() -> {
            for (int x = cx - 1; x <= cx + 1; x++) {
                for (int y = Math.max(0, cy - 1); y <= Math.min(n - 1, cy + 1) && !mRemoved; y++) {
                    int wx = ((x % n) + n) % n;
                    Tile tile = mProvider.getTile(wx, y, z);
                    if (tile != null && tile != TileProvider.NO_TILE) {
                        mTiles.put(z + "/" + wx + "/" + y, tile);
                    }
                }
            }
        });
    }

    /** The tile the provider gave for x, y, zoom, or null if none was loaded (yet). */
    public Tile getTile(int x, int y, int zoom) {
        return mTiles.get(zoom + "/" + x + "/" + y);
    }

    public void remove() {
        mRemoved = true;
    }
}
