/*
 * Carries one batch of row data under a batch id. Both fields are plain get/set properties with no
 * defaults, so either may be null.
 */
package cn.jalrenia.cdc.dataservice.client;

import java.util.List;

public class BatchMsgData {
    private String batchId;
    private List<RowDataInfo> datas;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public List<RowDataInfo> getDatas() {
        return datas;
    }

    public void setDatas(List<RowDataInfo> datas) {
        this.datas = datas;
    }

}
