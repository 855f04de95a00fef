/*
 * Paged notice query; page and limit are boxed Integers, so getToken still signs a null page or
 * limit, as the text null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

/**
 * 通知参数
 */
public class NoticeParams extends BaseParams {

    private static final long serialVersionUID = 5299644891106206896L;
    public Long driverID;
    public Integer page;
    public Integer limit;

    public NoticeParams(Long driverID, Integer page, Integer limit) {
        this.driverID = driverID;
        this.page = page;
        this.limit = limit;
        setToken(getToken());
    }



}
