// Stand-in for the Baidu map SDK's MKOfflineMap: offers the cities in cities.txt; start() marks a city downloaded at once and tells the listener on the main looper.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_NEW_OFFLINE = 1;
    private static final String DATA_FILE = "stubs/com/baidu/mapapi/map/offline/cities.txt";

    private final ArrayList<MKOLSearchRecord> cities = new ArrayList<>();
    private final Map<Integer, MKOLSearchRecord> byId = new LinkedHashMap<>();
    private final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<>();
    private MKOfflineMapListener listener;

    public MKOfflineMap() {
        // The city list comes from the local cities.txt resource or file rather than the Baidu
        // server; if neither opens, the list stays empty.
        try (InputStream in = open()) {
            read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            Log.w("MKOfflineMap", "no city list: " + e);
        }
    }

    private static InputStream open() throws IOException {
        InputStream in = MKOfflineMap.class.getResourceAsStream("cities.txt");
        return in != null ? in : new FileInputStream(DATA_FILE);
    }

    private void read(BufferedReader r) throws IOException {
        for (String line; (line = r.readLine()) != null; ) {
            String[] f = line.trim().split(",");
            if (f.length < 4 || f[0].startsWith("#")) {
                continue;
            }
            MKOLSearchRecord c = new MKOLSearchRecord();
            c.cityID = Integer.parseInt(f[0].trim());
            c.cityName = f[1].trim();
            c.size = Integer.parseInt(f[2].trim());
            MKOLSearchRecord parent = byId.get(Integer.parseInt(f[3].trim()));
            if (parent == null) {
                cities.add(c);
            } else {
                if (parent.childCities == null) {
                    parent.childCities = new ArrayList<>();
                    parent.size = 0;
                }
                parent.childCities.add(c);
                parent.size += c.size;
            }
            byId.put(c.cityID, c);
        }
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<>(cities);
    }

    /**
     * Unlike the Baidu SDK, which downloads the city's data and reports progress over time, this
     * stub marks the city complete (ratio 100) at once and posts one update.
     */
    public boolean start(int cityID) {
        MKOLSearchRecord c = byId.get(cityID);
        if (c == null) {
            return false;
        }
        MKOLUpdateElement e = new MKOLUpdateElement();
        e.cityID = c.cityID;
        e.cityName = c.cityName;
        e.size = c.size;
        e.ratio = 100;
        downloads.put(cityID, e);
        report(TYPE_DOWNLOAD_UPDATE, cityID);
        return true;
    }

    private void report(final int type, final int state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetOfflineMapState(type, state);
                }
            }
        });
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return downloads.get(cityID);
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return new ArrayList<>(downloads.values());
    }

    public boolean remove(int cityID) {
        return downloads.remove(cityID) != null;
    }

    public void destroy() {
        listener = null;
    }
}
