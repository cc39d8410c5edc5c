/*
 * Stand-in for the Huawei tasks library's OnSuccessListener (not served by any registry here).
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
