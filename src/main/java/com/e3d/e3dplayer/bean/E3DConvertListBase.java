/*
 * Has the same shape as BasePage but is fixed to E3DConvertListV0 items: one page of records, the
 * total count and the page number.
 */
package com.e3d.e3dplayer.bean;

import java.util.List;

/**
 * One page of cloud conversion records.
 */
public class E3DConvertListBase {
    private List<E3DConvertListV0> list;
    private int total;
    private int page;

    public List<E3DConvertListV0> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    public int getPage() {
        return page;
    }
}
