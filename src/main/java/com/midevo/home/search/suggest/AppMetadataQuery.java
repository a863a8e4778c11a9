package com.midevo.home.search.suggest;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppMetadataQuery {
    private static final String TAG = AppMetadataQuery.class.getSimpleName();
    /**
     * Evaluated once, when the class is first loaded; it is used as the URL authority (host).
     */
    private static final String URL = ApiConstants.getPath();

    private final String mQueryType;
    private final Map<String, String> mQueryParts;

    public AppMetadataQuery(String queryType) {
        mQueryType = queryType;
        mQueryParts = new HashMap<>();
        // The device model is sent with every query, whatever setters are called later.
        mQueryParts.put("model", Build.MODEL);
    }

    public URL build() throws MalformedURLException{
        Uri.Builder builder = new Uri.Builder()
                .scheme("https").authority(URL).appendPath("v1").appendPath("apps").appendPath(mQueryType);

        for (Map.Entry<String, String> part : mQueryParts.entrySet()) {
            builder.appendQueryParameter(part.getKey(), part.getValue());
        }

        return new URL(builder.build().toString());
    }

    public AppMetadataQuery maxHits(int size) {
        mQueryParts.put("size", String.valueOf(size));
        return this;
    }

    public AppMetadataQuery addLocation(Context context) {
        // Uses the last known fix only, with no fresh lookup; the parameter is left out when no
        // location is available.
        Location location = LocationUtil.getLocationSync(context);
        if (location != null) {
            // Locale.US forces a dot decimal separator, giving for example "52.370216,4.895168".
            String value = String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
            mQueryParts.put("location", value);
        }
        return this;
    }

    public AppMetadataQuery setPage(int page) {
        mQueryParts.put("page", String.valueOf(page));
        return this;
    }

    public AppMetadataQuery addGenres(List<String> genres) {
        // Genres are joined with commas, so [music, games] becomes "music,games".
        mQueryParts.put("genres", TextUtils.join(",", genres));
        return this;
    }
}
