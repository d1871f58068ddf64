package com.lorvevio.kinfamily.dao;

/**
 * A participant row of a map: who it is, whether they share (status), whether the map follows
 * them (selected) and their presence code (isWatching). Type 0 is us, 1 a member, 2 the leave row.
 */
public class IndexRow {
    private String title;
    private String subTitle;
    private String id;
    private String number;
    /**
     * Boxed and starting false, but setSelected accepts null, so unboxing needs a null check.
     */
    private Boolean selected = false;
    private boolean status;
    private long time;
    private int type;
    private int isWatching;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsWatching() {
        return isWatching;
    }

    public void setIsWatching(int isWatching) {
        this.isWatching = isWatching;
    }
}
