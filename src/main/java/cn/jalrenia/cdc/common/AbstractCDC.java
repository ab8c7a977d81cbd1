/*
 * Base lifecycle for CDC components: a volatile running flag that start sets once and refuses to
 * set twice, stop clears, and isStart reads; initialize and cleanUp do nothing here.
 */
package cn.jalrenia.cdc.common;

public abstract class AbstractCDC implements CDC{
	protected volatile boolean running = false;
	
	@Override
    public boolean isStart() {
        return running;
    }

	@Override
    public void start () {
        // A second start without a stop in between throws CDCException.
        if(running){
            throw new CDCException(this.getClass().getName() + " has startup , don't repeat start");
        }
        running = true;
    }

	@Override
    public void stop() {
        running = false;
    }

	@Override
	public void initialize() {
		//到具体的实现去处理
	}

	@Override
	public void cleanUp() {
		//到具体的实现去处理
	}

	
}
