/*
 * Consumes change-data files from one local directory in file-name order, and saves how far it has
 * read and acknowledged through a ConsumePositionManager. initialize must run first: it loads the
 * saved position and restarts reading just after the last acknowledged file. next lists and caches
 * matching files beyond the read position, returns one absolute path and saves the new read
 * position. ack records the acknowledged name and then deletes, renames or moves the file.
 * rollback sends reading back to the last ack.
 */
package cn.jalrenia.cdc.dataservice;

import cn.jalrenia.cdc.common.AbstractCDC;
import cn.jalrenia.cdc.dataservice.position.ConsumePosition;
import cn.jalrenia.cdc.dataservice.position.ConsumePositionManager;
import cn.jalrenia.cdc.dataservice.position.DataFilePosition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataService
 * 从本地数据文件中获取变化数据。
 * 变化数据文件名按照递增序列命名。
 * 获取数据后，可以选择不同的动作来操作已经消费了的数据。
 */
public class ExtractDataFileService extends AbstractCDC {
	private static Logger logger = LoggerFactory.getLogger(ExtractDataFileService.class);
	
	//ExtractDataServer position 文件名
	String positionFilename = null;
	//数据文件存放目录
	private String dataFileDir = null;
	//数据文件后缀
	private String fileSuffix = ".cdc";
	//旧数据文件重名名后缀
	private String renameFileSuffix = ".ovr";
	//旧数据文件迁移到其他位置。
	private String moveFileDir = null;
	//ExtractDataServer ID，用于区分不同的提取进程
	private String extractId = null;
	//抽取进程最大数据位置
	private ConsumePosition position = null;
	/**
	 * Sorted bare names still to hand out. next fills it from a directory listing and trims it as
	 * it returns names; null or empty means the next call lists the directory again.
	 */
	private String filenames[] = null;
	//文件数据消费完成后的行为，0 - 不处理，1 - 删除文件，2 - 文件改名，3 - 迁移文件到其他目录
	private ConsumedAction action = ConsumedAction.RENAME;
	private ConsumePositionManager  positionMananger = null;
	
	public ExtractDataFileService(){	
	}
	
	public ExtractDataFileService(String dataFileDir, String extractId) {
		this.dataFileDir = dataFileDir;
		this.extractId = extractId;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Demo loop: takes files until next returns null and acks each one, so with MOVE every
		// consumed file ends up under the move directory.
		String dataDir = "E:/Work/SRC/TI_CDC/src/trunk/TI-CDC/data/mysql";
		ExtractDataFileService fConsumer = new ExtractDataFileService(dataDir,"mysql");
		fConsumer.setAction(ConsumedAction.MOVE);
		fConsumer.setMoveFileDir("E:/Work/SRC/TI_CDC/src/trunk/TI-CDC/data/mysql/bak");
		fConsumer.initialize();
		while(true){
			String filename = fConsumer.next();
			if(filename == null)
				break;
			System.out.print(filename);
			File file = new File(dataDir + File.separator+ filename);
			Date lastModified = new Date(file.lastModified());
			System.out.println(", " + lastModified.toLocaleString());
			
			fConsumer.ack(filename);
		}
		
	}

	/**
	 * Must run before next, ack or rollback, because all of them use positionMananger and
	 * position.
	 */
	@Override
	public void initialize() {		
		try {
			positionMananger = new ConsumePositionManager();		
			positionMananger.init(this.dataFileDir);
			
			position = positionMananger.getLastPosition();
			// With no saved position, read and ack both start from empty positions. Otherwise
			// files that were read but never acked are handed out again.
			if(position == null){
				position = new ConsumePosition(
							new DataFilePosition(),
							new DataFilePosition());
			}else{
				//读位置从回滚位置开始，另建对象，读取时不改动回滚位置
				position.setReadPosition(
						new DataFilePosition(position.getAckPosition().getFilename()));
			}
			
		} catch (FileNotFoundException e) {
			// Both I/O failures are rethrown unchecked, with the full stack trace text as the
			// error code.
			throw new DataServiceException(ExceptionUtils.getFullStackTrace(e));
		} catch (IOException e) {
			throw new DataServiceException(ExceptionUtils.getFullStackTrace(e));
		}
	}

	public String getDataFileDir() {
		return dataFileDir;
	}

	public void setDataFileDir(String dataFileDir) {
		this.dataFileDir = dataFileDir;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public String getExtractId() {
		return extractId;
	}

	public void setExtractId(String extractId) {
		this.extractId = extractId;
	}

	public ConsumePosition getPosition() {
		return position;
	}

	public void setPosition(ConsumePosition position) {
		this.position = position;
	}

	public String getRenameFileSuffix() {
		return renameFileSuffix;
	}

	public void setRenameFileSuffix(String renameFileSuffix) {
		this.renameFileSuffix = renameFileSuffix;
	}

	public String getMoveFileDir() {
		return moveFileDir;
	}

	public void setMoveFileDir(String moveFileDir) {
		this.moveFileDir = moveFileDir;
	}
	
	public ConsumedAction getAction() {
		return action;
	}

	public void setAction(ConsumedAction action) {
		this.action = action;
	}

	public ConsumePositionManager getPositionMananger() {
		return positionMananger;
	}

	public void setPositionMananger(ConsumePositionManager positionMananger) {
		this.positionMananger = positionMananger;
	}

	/**
	 * 按照文件名排序，列出数据目录下的所有匹配文件名。
	 */
	public String[] listSortedFiles(){
		File dir = new File(this.dataFileDir);
		String filenames [] = listSortedFilesWithoutPath();
		for(int i = 0 ; i < filenames.length;i ++){
			filenames[i] = dir.getAbsolutePath() + File.separator + filenames[i]; 
		}
		return filenames;
	}
	
	
	private String[] listSortedFilesWithoutPath() {
		File dir = new File(this.dataFileDir);
		String filenames [] = dir.list(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename) {
				//TODO：当前使用按照排序的最大的filename匹配的方式，忽略了已有文件的后续添加更新的情况，需要优化。
				String previousFilename = position.getReadPosition().getFilename();
				if(previousFilename == null)
					previousFilename = "";
				// This is plain String order, so "f10.cdc" sorts before "f9.cdc"; names need equal
				// width to come out in sequence.
				boolean accept = filename.compareTo(previousFilename) > 0
						&& filename.endsWith(fileSuffix);
				return accept;
			}
		});
		
		Arrays.sort(filenames);

		return filenames;
	}

	/**
	 * 获取下一个数据文件
	 */
	public String next() {
		if(this.filenames == null || this.filenames.length == 0){
			this.filenames = listSortedFilesWithoutPath();
		}
		if(this.filenames.length ==0){
			this.filenames = null;
			return null;
		}
		String currentFilename = null;
		int index = -1;
		String previousFilename = "";
		if(position.getReadPosition() != null
				&&position.getReadPosition().getFilename() != null){
			previousFilename = position.getReadPosition().getFilename();
		}else{
			// With no read filename the first cached name is chosen; the loop below, comparing
			// against the empty string, lands on the same entry.
			currentFilename = filenames[0];
		}
		// Finds the first cached name above the read position. Example: cache [a.cdc, b.cdc,
		// c.cdc] with read position a.cdc gives index 1 and b.cdc, leaving [c.cdc] cached.
		for(String filename:this.filenames){
			index ++;
			if(filename.compareTo(previousFilename) > 0){
				currentFilename = filename;
				break;
			}
		}
		// When no name matches, index stops at the last entry and the cache is cleared, so the
		// next call lists the directory again.
		if(index >= 0)
		{
			if (index == this.filenames.length - 1)
				this.filenames = null;
			else
				this.filenames = Arrays.copyOfRange(this.filenames, (index + 1),
						this.filenames.length);
		}
		if(currentFilename != null){
			// The read position is saved at once, but initialize and rollback still restart from
			// the ack position.
			updateReadPosition(currentFilename);
			File dir = new File(dataFileDir);
			return dir.getAbsolutePath() + File.separator + currentFilename;
		}else{
			return null;
		}
	}

	/**
	 * Creates any missing part of the position on demand and saves the whole position on every
	 * call; updateAckPosition does the same for the ack side.
	 */
	private void updateReadPosition(String readFilename) {
		if(position == null){
			position = new ConsumePosition();
		}
		if(position.getReadPosition() == null){
			position.setReadPosition(new DataFilePosition());
		}
		position.getReadPosition().setFilename(readFilename);
		positionMananger.savePosition(position);
	}
	
	private void updateAckPosition(String ackFilename) {
		if(position == null){
			position = new ConsumePosition();
		}
		if(position.getAckPosition() == null){
			position.setAckPosition(new DataFilePosition());
		}
		position.getAckPosition().setFilename(ackFilename);
		positionMananger.savePosition(position);
	}

	/**
	 * 变化数据文件已经被消费，根据配置的参数，相应修改文件。
	 */
	public void ack(String ackfilename) {
		// Takes a full path or a bare name; only the name part is stored as the ack position. A
		// missing file still moves the ack position forward but gets no file action.
		if(ackfilename == null)
			return ;
		//先保存位置，再操作文件。
		File file = new File(ackfilename);
		String filename = file.getName();
		updateAckPosition(filename);
		if(!file.exists())
			return ;
		
		switch(action){
		case DELETE:
			if(file.exists())
				file.delete();
			break;
		case RENAME:
			if(file.exists())
				file.renameTo(new File(file.getAbsolutePath()+renameFileSuffix));
			break;
		case MOVE:
			// MOVE needs moveFileDir; without it the file stays where it is.
			if(moveFileDir!=null && file.exists())
				file.renameTo(new File(moveFileDir + File.separator + filename));
			break;
		default:
			break;
		}
	}
	

	/**
	 * 变化数据文件消费失败，数据回滚操作
	 */
	public void rollback() {
		//文件消费失败时，回滚到最后一次ACK的文件位置。
		position.setReadPosition(new DataFilePosition(position.getAckPosition().getFilename()));
		// 清空缓存的文件列表，下次从回滚位置重新列出
		this.filenames = null;
        // Needs initialize to have run. Clearing the cache makes next list again from the ack
        // filename, so unacknowledged files are handed out again.
        this.positionMananger.savePosition(position);
	}
	
	/**
	 * How ack treats a consumed file; NONE falls to the default branch and leaves the file
	 * untouched.
	 */
	public static enum ConsumedAction{
		NONE,
		DELETE,
		RENAME,
		MOVE 
	}


}
