/*
 * Generic page of a list answer, with the items of type T, the total count and the page number,
 * exposed only through getters.
 */
package com.e3d.e3dplayer.bean;

import java.util.List;

/**
 * One page of a list answer.
 */
public class BasePage<T> {
    private List<T> list;
    private int total;
    private int page;

    public List<T> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    public int getPage() {
        return page;
    }
}
