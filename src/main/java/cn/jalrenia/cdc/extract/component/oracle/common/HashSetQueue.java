package cn.jalrenia.cdc.extract.component.oracle.common;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * HashSet和Queue的结合
 * HashSet的contains、add、remove方法性能较高，而Queue则保证了一定的队列长度
 */
public class HashSetQueue<T> {
	/**
	 * 12 * 1024 = 12288 entries. The default set capacity of 16384 times the 0.75 load factor is
	 * exactly 12288, so a full set never rehashes.
	 */
	public static final int DEFAULT_QUEUE_SIZE = 12 * 1024;
	// 队列上限
	private int queueSize;
	// 默认以LinkedList实现
	private Queue<T> queue = new LinkedList<T>() ;
	private Set<T> set;
	
	/**
	 * 默认HashSetQueue上限为DEFAULT_QUEUE_SIZE，底层初始容量为16384
	 */
	public HashSetQueue(){
		// 默认队列长度
		this.queueSize = DEFAULT_QUEUE_SIZE;
		this.set = new HashSet<T>(16384);
	}
	
	/**
	 * 自定义HashSetQueue上限
	 * @param queueSize： 队列长度，底层初始容量与长度相同
	 */
	public HashSetQueue(int queueSize){
		if(queueSize < 1){
			throw new IllegalArgumentException("size : "+queueSize);
		}else{
			this.queueSize = queueSize;
			this.set = new HashSet<T>(this.queueSize);
		}
	}
	
	/**
	 * A duplicate is ignored and keeps its old place. When the queue is full, the oldest inserted
	 * element is evicted first.
	 */
	public void add(T t){
		if(!this.set.contains(t)){
			// 当实际数据长度达到队列上限
			if(this.queue.size() + 1 > this.queueSize){
				// 队列最前端数据弹出，并从set中移除
				T header = this.queue.poll();
				this.set.remove(header);
			}
			// 往set中添加最新数据，并往队列最后端追加
			this.set.add(t);
			this.queue.offer(t);
		}
	}
	
	public boolean remove(T t){
		// The element leaves the queue too, so a later eviction cannot drop a newer copy from the set.
		this.queue.remove(t);
		return this.set.remove(t);
	}
	
	public boolean contains(T t){
		return this.set.contains(t);
	}
	
	public int getQueueSize() {
		return queueSize;
	}
}
