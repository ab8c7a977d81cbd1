/*
 * Keeps a persistent ring buffer of transaction records in a memory-mapped file, so the queue of
 * transactions and how far it has been compensated survive a restart. The 512-byte header holds
 * next_to_add, next_to_remove and the RowUnit index as decimal text in three 19-byte fields from
 * offset 0, and the capacity in its last 8 bytes; 35-byte records (16-byte transaction id, 19-byte
 * SCN) follow. The constructor first runs resizeDetect, which rebuilds the file when the stored
 * capacity differs, then maps the file and loads both counters. addData appends, removeDatas
 * releases compensated records from the front, getDatas reads the live ones, and cleanUp must be
 * the last call.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

import cn.jalrenia.cdc.common.utils.ExtractUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

/**
 * 生成事务发送的缓存文件<br>
 * 文件格式：<br>
 * |已写入对象数     next_to_add|<br>
 * |已补偿对象数     next_to_remove|<br>
 * |RowUnit位置     rowUnitIndex|<br>
 * |缓存容量     capacity|<br>
 * |事务标识TRANS_SCN(array)|<br>
 */
public class TransSenderBuffer {
	
	private static final Logger logger = LoggerFactory.getLogger(TransSenderBuffer.class);
	
	/**事务标识长度（最长16位）**/
	private static final int TRANS_ID_LENGTH = 16;
	/**long最大数值的字符串长度**/
	private static final int MAX_LONG_VALUE_STRING_LENGTH = 19;
	/**单条缓存需要的长度**/
	private static final int ROW_SIZE = TRANS_ID_LENGTH+MAX_LONG_VALUE_STRING_LENGTH;
	/**头部需要的长度**/
	private static final int HEADER_SIZE = 512;
	/**random读取存储大小int的空间**/
	private static final int CAPACITY_SIZE = 8;
	
	/**上一次加入的事务**/
	private static String lastTransId = null;
	
	/**缓冲区容量**/
	private final int capacity;
	/**加入队列的数量以及将要加入的下标位置**/
	private final AtomicLong next_to_add = new AtomicLong(0);
	/**已补偿的数量以及将要删除的下标位置**/
	private final AtomicLong next_to_remove = new AtomicLong(0);
	
	/**
	 * Kept open for the buffer's lifetime so the mapping stays valid; closed only by cleanUp.
	 */
	private RandomAccessFile randomAccessFile = null;
	private MappedByteBuffer buffer = null;
	
	public TransSenderBuffer(int capacity,String location) throws FileNotFoundException,IOException{
		// The upper bound keeps the capacity's decimal form within the 8-byte capacity field.
		if(capacity<1 || capacity>99999999){
			throw new IllegalArgumentException("错误的缓存容量："+capacity+"，有效值：1~99999999");
		}
		this.capacity = capacity;
		
		File dataFile = ResourceUtils.getFile(location);
		// Must run before mapping: it may replace the file with a rebuilt copy. The counters it
		// loads are then overwritten by the header read below.
		resizeDetect(dataFile);
		
		this.randomAccessFile = new RandomAccessFile(dataFile, "rw");
		try {
			// Mapping the full size grows the file as needed, e.g. capacity 1000 maps 1000*35+512
			// = 35512 bytes; on failure the file is closed before rethrowing.
			this.buffer = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, (long)capacity*ROW_SIZE+HEADER_SIZE);
		} catch (IOException | RuntimeException e) {
			randomAccessFile.close();
			throw e;
		}
		
		//读取头部信息
		this.buffer.position(0);
		byte[] bytes = new byte[MAX_LONG_VALUE_STRING_LENGTH];
		this.buffer.get(bytes);
		String header = new String(bytes);
		long headerValue = 0;
		try{
			// Unwritten bytes are zero and trim strips them, so "12" followed by 17 zero bytes
			// parses as 12; if this field does not parse, next_to_add starts at 0.
			headerValue = Long.valueOf(header.trim());
		}catch(NumberFormatException e){
		}
		this.next_to_add.set(headerValue);

		this.buffer.position(MAX_LONG_VALUE_STRING_LENGTH);
		this.buffer.get(bytes);
		header = new String(bytes);
		try{
			headerValue = Long.valueOf(header.trim());
		}catch(NumberFormatException e){
		}
		this.next_to_remove.set(headerValue);
	}
	
	private void writeHeader(){
		this.buffer.position(0);
		// Counters are written as bare digits with no padding, so bytes past the digits keep what
		// was there before.
		this.buffer.put(next_to_add.toString().getBytes());
		this.buffer.position(MAX_LONG_VALUE_STRING_LENGTH);
		this.buffer.put(next_to_remove.toString().getBytes());
	}
	
	/**
	 * 添加待扫描数据<br>
	 * 
	 * @param transId 事务标识
	 * @param transSCN 事务标识在Redo日志中的SCN
	 * @param backupSCN 压缩补偿SCN
	 */
	public void addData(String transId,long transSCN,long backupSCN){
		addData(transId,transSCN,backupSCN,0);
	}
	
	/**
	 * 添加待扫描数据<br>
	 * 
	 * @param transId 事务标识
	 * @param transSCN 事务标识在Redo日志中的SCN
	 * @param backupSCN 压缩补偿SCN
	 * @param rowUnitIndex 补偿SCN对应的RowUnit在事务内的位置
	 */
	public void addData(String transId,long transSCN,long backupSCN,long rowUnitIndex){
		if(transId==null || transId.length() ==0 ){
			throw new IllegalArgumentException("transId is null");
		}
		
		//多条记录同一事务，需要将后续事务的rowUnitIndex更新
		//这一部分优化是提升存在同一事务中有大量record的事务，减少文件读取的消耗
		if(lastTransId!=null && lastTransId.equals(transId)){
			addRowUnitIndex(rowUnitIndex);
			return;
		}
		lastTransId = transId;
		
		// The slot is claimed before the capacity check, so the loop below compares against the
		// already advanced count.
		long next = this.next_to_add.getAndIncrement();
		
		// Example: capacity 3, next 3, next_to_remove 0 gives 3 >= 3, so the oldest record must be
		// released; once next_to_remove is 1 the gap is 2 and the loop ends.
		while(next-this.next_to_remove.get() >= this.capacity){
			if(!this.removeDatas(backupSCN)){
				// 未写入的位置不计数，同一事务重试时重新写入
				this.next_to_add.decrementAndGet();
				lastTransId = null;
				throw new RuntimeException("缓冲区记录已满，无法处理其余数据，请修改相应参数");
			}
		}
		
		// With capacity 3, record number 7 lands in slot 1, at byte 512+35 = 547.
		int index = (int)(next%this.capacity);
		int position = index*ROW_SIZE+HEADER_SIZE;
		this.buffer.position(position);
		// Id and SCN are written back to back; readers take the SCN from offset 16, so transId is
		// expected to fill exactly 16 bytes.
		this.buffer.put((transId+transSCN).getBytes());
		writeHeader();
		// Stored after the record so that getDatas can attach it to the newest entry.
		addRowUnitIndex(rowUnitIndex);
	}

	/**
	 * 移除已经补偿过的SCN<br>
	 * 
	 * @param scn 已补偿的SCN
	 * @return 移除数据是否成功（false：无数据或记录的SCN不小于scn）
	 */
	public boolean removeDatas(long scn){
		// Only the oldest live record is examined and at most one is released per call; addData
		// calls this in a loop until a slot frees. The SCN is parsed with no fallback, so a
		// non-numeric slot throws NumberFormatException.
		long next = this.next_to_remove.get();
		if(next >= this.next_to_add.get()){
			return false;
		}
		int index = (int)(next%this.capacity);
		this.buffer.position(index*ROW_SIZE+HEADER_SIZE+TRANS_ID_LENGTH);
		byte[] bytes = new byte[MAX_LONG_VALUE_STRING_LENGTH];
		this.buffer.get(bytes);
		String recordSCN = new String(bytes);
		long scnValue = Long.valueOf(recordSCN.trim());
		
		// Release needs the recorded SCN to be strictly below scn; an equal SCN keeps the record.
		if(scnValue<scn){
			next_to_remove.incrementAndGet();
			writeHeader();
			return true;
		}
		
		return false;
	}
	
	public List<TransSenderInfo> getDatas(){
		List<TransSenderInfo> datas =new ArrayList<TransSenderInfo>();
		long startDataIndex = this.next_to_remove.get();
		long endDataIndex = this.next_to_add.get();
		
		//读取事务头
		byte[] transIdBytes = new byte[TRANS_ID_LENGTH];
		byte[] transSCNBytes = new byte[MAX_LONG_VALUE_STRING_LENGTH];
		
		// Walks from the oldest to the newest live record, mapping each count to its slot modulo
		// capacity.
		for(long index = startDataIndex; index< endDataIndex ;index++){
			int recordIndex = (int)(index%this.capacity);
			int position = recordIndex*ROW_SIZE+HEADER_SIZE;
			this.buffer.position(position);
			this.buffer.get(transIdBytes);
			this.buffer.get(transSCNBytes);
			datas.add(new TransSenderInfo(new String(transIdBytes),
					new String(transSCNBytes).trim()));
		}
		
		if(!datas.isEmpty()){
			//事务在存在RowUnit大小超出系统限制的情况时，
			//下次取数据需要从RowUnit的接着取，而不是从头取
			TransSenderInfo tsi = datas.get(datas.size()-1);
			// Every earlier element keeps the default index of 0.
			tsi.setRowUnitIndex(getRowUnitIndex());
		}
		
		return datas;
	}
	
	public void addRowUnitIndex(long index){
		// The RowUnit index field starts at byte 38, after the two counters.
		this.buffer.position(MAX_LONG_VALUE_STRING_LENGTH*2);
		byte[] values = String.valueOf(index).getBytes();
		this.buffer.put(values);
		// Zero-padding to 19 bytes lets a shorter value fully replace a longer one: writing 7 over
		// 1234 reads back as 7, not 7234.
		if(MAX_LONG_VALUE_STRING_LENGTH-values.length>0){
			this.buffer.put(new byte[MAX_LONG_VALUE_STRING_LENGTH-values.length]);
		}
	}
	
	public long getRowUnitIndex(){
		this.buffer.position(MAX_LONG_VALUE_STRING_LENGTH*2);
		byte[] bytes = new byte[MAX_LONG_VALUE_STRING_LENGTH];
		this.buffer.get(bytes);
		long headerValue = 0;
		try{
			// An empty or unreadable field yields 0.
			headerValue = Long.valueOf(new String(bytes).trim());
		}catch(NumberFormatException e){
		}
		return headerValue;
	}
	
	/**
	 * readHeader returns 0 when no rebuild is needed (new file or same capacity); otherwise it
	 * returns the old capacity and has loaded the old counters that this copy relies on.
	 */
	private void resizeDetect(File dataFile){
		int historySize = readHeader(dataFile);
		
		if(historySize == 0){
			return;
		}

		logger.info("检测到缓存容量发生变化，开始重新构建缓存");
		boolean normal = true;
		// The old file moves to a sibling ending in "~" and a new file is created at the original
		// path.
		File dest = new File(dataFile.getParentFile(),dataFile.getName()+"~");
		dataFile.renameTo(dest);
		
		RandomAccessFile rafIn = null;
		RandomAccessFile rafOut = null;
		try {
			rafIn = new RandomAccessFile(dest,"r");
			rafOut = new RandomAccessFile(dataFile,"rw");
			
			rafOut.seek(0);
			// Live records are renumbered from zero: old capacity 4, next_to_remove 5, next_to_add
			// 7 gives a header of 2 and 0, and old slots 1 and 2 become new slots 0 and 1.
			rafOut.write(String.valueOf(next_to_add.get()-next_to_remove.get()).getBytes());
			rafOut.seek(MAX_LONG_VALUE_STRING_LENGTH);
			rafOut.write("0".getBytes());
			
			byte[] bytes = new byte[MAX_LONG_VALUE_STRING_LENGTH];
			rafIn.seek(MAX_LONG_VALUE_STRING_LENGTH*2);
			rafIn.read(bytes);
			rafOut.seek(MAX_LONG_VALUE_STRING_LENGTH*2);
			rafOut.write(bytes);
			
			writeCapacity(rafOut);
			
			byte[] temp = new byte[ROW_SIZE];
			rafOut.seek(HEADER_SIZE);
			for(long i = this.next_to_remove.get();i<this.next_to_add.get();i++){
				rafIn.seek(i%historySize*ROW_SIZE+HEADER_SIZE);
				rafIn.read(temp);
				rafOut.write(temp);
			}
			
			logger.info("重新构建缓存完毕");
		}catch (FileNotFoundException e) {
			normal = false;
			throw new RuntimeException(e);
		} catch (IOException e) {
			normal = false;
			throw new RuntimeException(e);
		}finally{
			if(rafIn!=null){
				try {
					rafIn.close();
				} catch (IOException e) {
					logger.error("关闭输入流异常", e);
				}
			}
			if(rafOut!=null){
				try {
					rafOut.close();
				} catch (IOException e) {
					logger.error("关闭输出流异常", e);
				}
			}
			
			// The "~" copy is deleted only after a successful rebuild; on failure it stays with
			// the old data.
			if(normal && dest.exists() && dest.isFile()){
				if(!dest.delete()){
					logger.info("暂时无法删除缓存临时文件[{}]，请手动删除",dest.getAbsolutePath());
				}
			}
		}
	}
	
	private int readHeader(File dataFile){
		RandomAccessFile raf = null;
		try {
			// Mode "rw" creates a missing file, whose capacity field then reads as 0 and is filled
			// in below.
			raf = new RandomAccessFile(dataFile,"rw");
			
			byte[] bytes = new byte[CAPACITY_SIZE];
			raf.seek(HEADER_SIZE-CAPACITY_SIZE);
			raf.read(bytes);
			String value = new String(bytes);
			int size = 0;
			
			try{
				size = Integer.valueOf(value.trim());
			}catch(NumberFormatException e){
			}
			
			if(size==0){
				writeCapacity(raf);
				return 0;
			}
			if(size == this.capacity){
				return 0;
			}
			
			bytes = new byte[MAX_LONG_VALUE_STRING_LENGTH];
			raf.seek(0);
			raf.read(bytes);
			String next2Add = new String(bytes);
			long next2AddValue = 0;
			try{
				next2AddValue = Long.valueOf(next2Add.trim());
			}catch(NumberFormatException e){
			}
			
			raf.seek(MAX_LONG_VALUE_STRING_LENGTH);
			raf.read(bytes);
			String next2Remove = new String(bytes);
			long next2RemoveValue = 0;
			try{
				next2RemoveValue = Long.valueOf(next2Remove.trim());
			}catch(NumberFormatException e){
			}
			
			long currentSize = next2AddValue-next2RemoveValue;
			// Rejects a capacity smaller than the live record count, e.g. 150 live records with a
			// new capacity of 100.
			if( currentSize > this.capacity){
				throw new IllegalArgumentException("当前缓存容量("+capacity+")无法容纳已存在的缓存容量("+currentSize+")，请扩大缓存容量");
			}
			next_to_add.set(next2AddValue);
			next_to_remove.set(next2RemoveValue);
			
			return size;
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally{
			if(raf!=null){
				try {
					raf.close();
					raf = null;
				} catch (IOException e) {
					logger.error("关闭流异常", e);
				}
			}
		}

	}
	
	private void writeCapacity(RandomAccessFile raf) throws IOException {
		byte[] bytes = new byte[CAPACITY_SIZE];
		raf.seek(HEADER_SIZE-CAPACITY_SIZE);
		// Zero-padding to 8 bytes lets a shorter capacity replace a longer one, e.g. 500 written
		// over 100000.
		byte[] values = String.valueOf(this.capacity).getBytes();
		raf.write(values);
		
		if(bytes.length-values.length>0){
			raf.write(new byte[bytes.length-values.length]);
		}
	}

	/**
	 * Inner class, so each instance is bound to a TransSenderBuffer; getDatas builds one per live
	 * record.
	 */
	public class TransSenderInfo{
		private String transId;
		private String transSCN;
		private long rowUnitIndex ;
		
		public TransSenderInfo(String transId,String transSCN){
			this.transId = transId;
			this.transSCN = transSCN;
		}

		public String getTransId() {
			return transId;
		}

		public void setTransId(String transId) {
			this.transId = transId;
		}

		public String getTransSCN() {
			return transSCN;
		}

		public void setTransSCN(String transSCN) {
			this.transSCN = transSCN;
		}

		public long getRowUnitIndex() {
			return rowUnitIndex;
		}

		public void setRowUnitIndex(long rowUnitIndex) {
			this.rowUnitIndex = rowUnitIndex;
		}
	}

	/**
	 * 关闭文件句柄
	 */
	public void cleanUp(){
		// Each step has its own try, so a failure is logged and the later steps still run. The
		// buffer ends up null, so no other method may be called afterwards.
		if(randomAccessFile != null){
			try {
				ExtractUtils.clean(this.buffer);
				this.buffer = null;
			} catch (Exception e) {
				logger.error("关闭TransSenderBuffer异常",e);
			}
			try {
				this.randomAccessFile.getChannel().close();
			} catch (IOException e) {
				logger.error("关闭TransSenderBuffer异常",e);
			}
			try {
				this.randomAccessFile.close();
			} catch (IOException e) {
				logger.error("关闭TransSenderBuffer异常",e);
			}
		}
	}
}
