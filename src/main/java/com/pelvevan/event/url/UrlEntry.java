/*
 * Pairs a URL with a mutable where value; equality and hashCode use only the URL, so entries with
 * the same URL but different where values are equal.
 */
package com.pelvevan.event.url;

public class UrlEntry
{
    private final String url;
    private int where;

    public UrlEntry(String url, int where)
    {
        this.url = url;
        this.where = where;
    }

    public String getUrl()
    {
        return url;
    }

    public int getWhere()
    {
        return where;
    }

    /**
     * Changing where leaves hashCode unchanged, so hashed collections still find the entry.
     */
    public void setWhere(int where)
    {
        this.where = where;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || UrlEntry.class != o.getClass()) return false;
        UrlEntry urlEntry = (UrlEntry) o;
        return url.equals(urlEntry.url);
    }

    @Override
    public int hashCode()
    {
        return url.hashCode();
    }
}
