/*
 * Holds the outcome of a reference check for one base data record: a non-null key means it is
 * referenced, and null means it is not.
 */
package kd.bos.basedataref;

import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料被引用检查结果
 */
@SdkPublic
public class BaseDataCheckRefrenceResult {
	
    /**
     * Stays null, and so reads as not referenced, until a key is set.
     */
    private BaseDataRefenceKey refenceKey;
    
    /**
     * 是否被引用
     * @return 如果被引用返回true，否则返回false
     */
    public boolean isRefence() {
        return this.refenceKey != null;
    }
    
    /**
     * 获取引用的关键信息
     * @return 返回BaseDataRefenceKey
     */
    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }
    
    /**
     * 设置引用的关键信息
     * @param refenceKey
     */
    public void setRefenceKey(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }
}
