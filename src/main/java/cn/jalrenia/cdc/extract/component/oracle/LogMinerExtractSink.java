/*
 * Passes transaction progress into a TransSenderBuffer after the parent sink has handled each
 * entry. Transaction begin and end entries give the buffer the transaction id, the commit SCN read
 * from their properties and the header position read as an SCN. Row data entries give it only the
 * row unit index taken from their last row. The buffer must be injected through the setter before
 * the first entry arrives.
 */
package cn.jalrenia.cdc.extract.component.oracle;

import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.extract.component.DefaultExtractSink;
import cn.jalrenia.cdc.extract.component.oracle.common.TransSenderBuffer;
import cn.jalrenia.cdc.protocol.CDCEntry;

import java.util.List;

public class LogMinerExtractSink extends DefaultExtractSink {
    /**
     * Null until setTransSenderBuffer is called, so before that afterSink fails with a
     * NullPointerException on begin, end or non-empty row entries.
     */
    private TransSenderBuffer transSenderBuffer;

    @Override
    protected void afterSink(CDCEntry.Entry entry) throws ExtractException {
        super.afterSink(entry);
        // The header position is parsed as a decimal SCN for every entry type, though only begin
        // and end entries pass it on. A non-numeric value makes Long.parseLong throw
        // NumberFormatException, not ExtractException.
        long earliestSCN = Long.parseLong(entry.getHeader().getPosition(), 10);
        String transId = entry.getHeader().getTransactionId();
        if (CDCEntry.EntryType.TRANSACTIONBEGIN == entry.getHeader().getEntryType()) {
            //事务开始包:每次事务里只有一个transaction begin entry
            long commitSCN = 0L;
            List<CDCEntry.Pair> pairList = entry.getTransactionBegin().getPropsList();
            for (CDCEntry.Pair pair : pairList) {
                if (OracleMinerConstant.TRANS_COMMIT_SCN_KEY.equals(pair.getKey())) {
                    commitSCN = Long.parseLong(pair.getValue(), 10);
                    break;
                }
            }
            // Zero doubles as the not-found marker, so a property whose value is literally 0 is
            // rejected the same way as a missing one.
            if (0 == commitSCN) {
                throw new ExtractException("Entry[TRANSACTIONBEGIN]未找到key为" + OracleMinerConstant.TRANS_COMMIT_SCN_KEY + "的Property");
            }

            transSenderBuffer.addData(transId, commitSCN, earliestSCN, 1L);

        } else if (CDCEntry.EntryType.ROWDATA == entry.getHeader().getEntryType()) {
            //行数据解析：按照sql拆分的逻辑行只有一个事件行，按照字段拆分的逻辑行有超过一个事件行
            List<CDCEntry.RowData> rowDataList = entry.getRowChange().getRowDatasList();
            // A row entry with no rows is skipped without touching the buffer or looking for the
            // index.
            if (null != rowDataList && !rowDataList.isEmpty()) {

                long rowUnitIndex = 0L;//逻辑单元位置序列号
                CDCEntry.RowData rowData = rowDataList.get(rowDataList.size() - 1);//注:此处必须采用最后一个事件来进行标识，否则在拆分行中会导致事件错乱。
                List<CDCEntry.Pair> pairList = rowData.getPropsList();
                for (CDCEntry.Pair pair : pairList) {
                    if (OracleMinerConstant.ROW_UNIT_INDEX_KEY.equals(pair.getKey())) {
                        rowUnitIndex = Long.parseLong(pair.getValue(), 10);
                        break;
                    }
                }
                // As with the commit SCN, an index of 0 counts as missing and stops the sink with
                // an ExtractException.
                if (0 == rowUnitIndex) {
                    throw new ExtractException("Entry[ROWDATA]未找到key为" + OracleMinerConstant.ROW_UNIT_INDEX_KEY + "的Property");
                }
                transSenderBuffer.addRowUnitIndex(rowUnitIndex);

            }
        } else if (CDCEntry.EntryType.TRANSACTIONEND == entry.getHeader().getEntryType()) {
            //事务结束包：每次事务里只有一个transaction end entry
            long commitSCN = 0L;
            List<CDCEntry.Pair> pairList = entry.getTransactionEnd().getPropsList();
            for (CDCEntry.Pair pair : pairList) {
                if (OracleMinerConstant.TRANS_COMMIT_SCN_KEY.equals(pair.getKey())) {
                    commitSCN = Long.parseLong(pair.getValue(), 10);
                    break;
                }
            }
            if (0 == commitSCN) {
                throw new ExtractException("Entry[TRANSACTIONEND]未找到key为" + OracleMinerConstant.TRANS_COMMIT_SCN_KEY + "的Property");
            }

            transSenderBuffer.addData(transId, commitSCN, earliestSCN);

        }
    }

    public void setTransSenderBuffer(TransSenderBuffer transSenderBuffer) {
        this.transSenderBuffer = transSenderBuffer;
    }
}
