package com.mitetor;

import com.mitetor.googlepay.SkuDetails;

import java.util.Map;

/**
 * <p>商品查询监听器（接口）</p>
 */
public interface ULUQueryProductListener {
    /**
     * 查询成功
     * @param productDetailsMap
     */
    void onQuerySuccess(Map<String,SkuDetails> productDetailsMap);

    /**
     * 查询失败
     * @param errorMsg
     */
    void onQueryFail(String errorMsg);
}
