/*
 * Converts URL entry lists to and from a Bundle holding parallel "urls" and "wheres" arrays,
 * returning null instead of an empty result when there is nothing to convert.
 */
package com.pelvevan.event.url;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UrlBundles
{
    public static List<UrlEntry> fromBundle(Bundle bundle)
    {
        if (bundle != null && bundle.containsKey("urls"))
        {
            String[] urls = bundle.getStringArray("urls");
            int[] wheres = bundle.getIntArray("wheres");
            List<UrlEntry> list = new ArrayList<>();
            for (int i = 0; i < urls.length; i++)
            {
                // Empty URLs are dropped, and an index past the end of wheres defaults to 2: with
                // 3 urls and 2 wheres, the third entry gets where 2.
                if (!urls[i].isEmpty())
                    list.add(new UrlEntry(urls[i], i >= wheres.length ? 2 : wheres[i]));
            }
            return list;
        }
        return null;
    }

    public static Bundle toBundle(List<UrlEntry> list)
    {
        if (list != null && !list.isEmpty())
        {
            Bundle bundle = new Bundle();
            int size = list.size();
            String[] urls = new String[size];
            int[] wheres = new int[size];
            // Index i pairs urls[i] with wheres[i], the layout fromBundle reads back.
            for (int i = 0; i < size; i++) {
                UrlEntry entry = list.get(i);
                urls[i] = entry.getUrl();
                wheres[i] = entry.getWhere();
            }
            bundle.putStringArray("urls", urls);
            bundle.putIntArray("wheres", wheres);
            return bundle;
        }
        return null;
    }
}
