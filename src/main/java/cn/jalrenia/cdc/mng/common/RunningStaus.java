/*
 * Base of every status class here, holding one mutable running flag; the no-arg constructor leaves
 * it false, and the other copies its argument.
 */
package cn.jalrenia.cdc.mng.common;

import java.io.Serializable;

/**
 * RunningStaus 状态
 */
public class RunningStaus  implements Serializable{ 

	private static final long serialVersionUID = 4148654259104188661L;
	private boolean running = false;
	
	public RunningStaus(boolean runing){
		this.running = runing;
	}
	
	public RunningStaus(){
		
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}


}
