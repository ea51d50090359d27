/*
 * Holds an id, a url, an optional remark and an enabled flag. The id is fixed at construction and
 * the rest change through setters. remark starts null and enabled starts false.
 */
package com.pelvevan.data.model;

public class AddonPointer {

    private int id;

    private String url;

    private String remark;

    private boolean enabled;

    public AddonPointer(int id, String url) {
        this.id = id;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Lists id, url and remark; enabled is left out.
        return "AddonPointer{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }
}
