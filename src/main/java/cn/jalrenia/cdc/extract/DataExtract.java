/*
 * Runs one extract as an ordered list of Spring-wired pipes. start checks the list, points the
 * position manager at its position file, starts every non-source pipe and then starts the first
 * pipe as the source. getNextPipe resolves a pipe's successor by name, and the saved position and
 * the processed-row total are kept here. stop stops every pipe and then performs any cleanup that
 * was asked for while running. cleanUp releases the pipes' static resources, waits for the source
 * to report stopped, and then cleans up the position manager.
 */
package cn.jalrenia.cdc.extract;

import cn.jalrenia.cdc.common.AbstractCDC;
import cn.jalrenia.cdc.extract.component.AbstractExtractSource;
import cn.jalrenia.cdc.extract.component.ExtractPipe;
import cn.jalrenia.cdc.extract.component.ExtractSource;
import cn.jalrenia.cdc.extract.component.SourceConfig;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.extract.position.ExtractPositionManager;
import cn.jalrenia.cdc.server.CDCServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.util.ResourceUtils;

/**
 * 数据抽取<br>
 * 通过spring加载配置的组件，并进行触发管道进行处理
 * 
 */
public class DataExtract extends AbstractCDC implements Extract {

	private final static Logger logger = LoggerFactory.getLogger(DataExtract.class);

	private String id = null;

	private String cronExpression = null;

	private ExtractPositionManager positionManager = null;

	/**
	 * List order is significant: index 0 must be the ExtractSource started by start(), and
	 * getNextPipe follows this order.
	 */
	private List<ExtractPipe> pipes = null;

	private BeanFactory beanFactory = null;

	/**
	 * Resolved through Spring ResourceUtils, so it may be a plain path or a classpath:/file:
	 * location, but it must resolve to a file on the file system.
	 */
	private String extractPositionLocation = null;

	/**
	 * Running total that only grows through recordProcessedRowNum or is replaced by
	 * setProcessedRowNum.
	 */
	private long processedRowNum = 0;

	private SourceConfig config;

	/**
	 * Set when cleanUp is called while running; stop() then carries out the deferred cleanup.
	 */
	private boolean needCleanup = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	/**
	 * Returns the pipe after the first one whose name matches, or null if the name is absent or
	 * belongs to the last pipe. For pipes [src, a, b], "a" gives b and "b" gives null.
	 * currentPipeName must not be null.
	 */
	public ExtractPipe getNextPipe(String currentPipeName) {
		ExtractPipe currentPipe = null;
		for (ExtractPipe pipe : pipes) {
			if (currentPipe != null) {
				return pipe;
			}

			if (currentPipeName.equals(pipe.getName())) {
				currentPipe = pipe;
			}
		}

		return null;
	}

	@Override
	public ExtractPosition getLastExtractPostion() {
		return positionManager.getLastPosition();
	}

	@Override
	public void saveExtractPosition(ExtractPosition position) throws ExtractException {
		positionManager.savePosition(position);

	}

	public ExtractPositionManager getPositionManager() {
		return positionManager;
	}

	public void setPositionManager(ExtractPositionManager positionManager) {
		this.positionManager = positionManager;
	}

	public List<ExtractPipe> getPipes() {
		return pipes;
	}

	public void setPipes(List<ExtractPipe> pipes) {
		this.pipes = pipes;
	}

	public void start() throws ExtractException {
		super.start();
		// A missing or empty list raises an alarm before the exception is thrown.
		if (pipes == null || pipes.isEmpty()) {
			CDCServer.getAlarmHandler().sendAlarm(id, "Extract start failed", "No ExtractSource found");
			throw new ExtractException("No ExtractSource[{}] found.", id);
		}

		try {
			// A classpath resource that is not a file on the file system raises
			// FileNotFoundException here, which is wrapped as ExtractException.
			File target = ResourceUtils.getFile(this.extractPositionLocation);

			this.positionManager.init(target.getAbsolutePath());

		} catch (FileNotFoundException e) {
			throw new ExtractException(e);
		} catch (IOException e) {
			throw new ExtractException(e);
		}

		// Every other pipe is started before the source is started.
		for (ExtractPipe pipe : pipes) {
			if (!(pipe instanceof ExtractSource)) {
				pipe.start();
			}
		}

		// The first pipe is cast to ExtractSource. A source that sits at any other index is not
		// started by either loop.
		ExtractSource source = (ExtractSource) pipes.get(0);
		source.start();

	}

	public void stop() {
		for (ExtractPipe pipe : pipes) {
			pipe.stop();
		}
		
		// cleanUp re-checks running, so the deferred cleanup is only attempted after super.stop().
		super.stop();
		
		if (needCleanup) {
			this.cleanUp();
		}

	}

	public void setExtractPositionLocation(String extractPositionLocation) {
		this.extractPositionLocation = extractPositionLocation;
	}

	@Override
	public long getProcessedRowNum() {
		return processedRowNum;
	}

	public void setProcessedRowNum(long processedRowNum) {
		this.processedRowNum = processedRowNum;
	}

	@Override
	public void recordProcessedRowNum(long rowNum) throws ExtractException {
		// Adds to the total. For example, recording 100 and then 50 gives 150.
		processedRowNum += rowNum;
	}

	public SourceConfig getConfig() {
		return config;
	}

	public void setConfig(SourceConfig config) {
		this.config = config;
	}
	
	public void initialize() {
		for (ExtractPipe pipe : pipes) {
			// Called by ExtractScheduler before the job is scheduled, so static resources exist
			// before the first firing.
			pipe.InitStaticResource();
		}
	}

	/**
	 * While running, cleanup is only flagged and is done later by stop(). Position manager cleanup
	 * comes last, after the source reports it has stopped or the wait is interrupted.
	 */
	@Override
	public void cleanUp() {
		if (running) {
			needCleanup = true;
			return;
		}
		
		// Static resources are released before waiting for the source to stop.
		for (ExtractPipe pipe : pipes) {
			pipe.cleanUpStaticResource();
		}
		
		// only the first pipe (the source) is checked in each round
		boolean sourceComponentStoped;
		// Polls every 500 ms with no upper bound; only an interrupt, whose flag is kept, ends the
		// wait early. If the first pipe is not an AbstractExtractSource, the loop ends at once.
		do {
			sourceComponentStoped = true;
			for (ExtractPipe pipe : pipes) {
				if (pipe instanceof AbstractExtractSource) {
					AbstractExtractSource source = (AbstractExtractSource) pipe;
					sourceComponentStoped = sourceComponentStoped && source.isStoped();
				}
				
				if (!sourceComponentStoped) {
					logger.info(pipe.getName() +" is not stoped, will wait 500 millis.");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					break;
				} else {
					logger.debug(pipe.getName() +" is stoped.");
					break;
				}
			}
		} while(!sourceComponentStoped && !Thread.currentThread().isInterrupted());
		
		this.getPositionManager().cleanUp();
	}
}
