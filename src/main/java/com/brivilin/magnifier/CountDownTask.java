package com.brivilin.magnifier;

import android.os.AsyncTask;

/**
 * Counts down on a pool thread in 100 ms ticks, reporting percent elapsed and seconds left. An
 * AsyncTask runs only once, so a finished instance cannot be started again.
 */
public class CountDownTask extends AsyncTask<Long, Integer, Integer> {
	
	public interface CountDownListener {

		abstract public void onProgress(int percent, int iSecond);
		abstract public void onFinish(int result);
	}

	private long total;
	
	private CountDownListener listener = null;
	private volatile long remaining;
	private volatile int killed;
	private boolean running;
	

	public CountDownTask(){
		setRunning(false);
	}
	
	@Override
	// can use UI thread here
	protected void onPreExecute() {
		log("UtilTimerCountDown::onPreExecute()");
		killed = 0;
		setRunning(true);
	}

	// automatically done on worker thread (separate from UI thread)
	@Override
	protected Integer doInBackground(Long... params) {
		total = params[0];
		// With total 3000: remaining 2999, so the first tick reports 1% and 3 seconds.
		remaining = total - 1;
		
		// killed, set by kill, is polled once per tick, so the loop stops within about 100 ms and
		// returns 0. A natural end returns 1 after a final 100%.
		while(killed == 0){
			if(remaining < 1)
			{
				publishProgress(100, 0);
				return 1;
			}
			
			// 100 - (int)(2999/3000*100) = 100 - 99 = 1.
			int iPercent = Math.max(0, (100 - (int)((float)remaining/(float)total * 100)));
			// Rounds seconds up, e.g. 2999 ms gives 3 and 99 ms gives 1.
			int iSecond = (int)(remaining/1000) + 1;
			
			publishProgress(iPercent, iSecond);
			
			synchronized (this) {
				remaining = remaining - 100;
			}
			
			try {
				Thread.sleep(100);//100 milliseconds
			} catch (InterruptedException e) {
				break;
			}
		}
		
		return 0;
	}

	// can use UI thread here
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		if(listener != null)
			listener.onProgress(values[0], values[1]);
	}

	public void kill(){
		killed = 1;
		log("UtilTimerCountDown::kill()");
	}
	
	public synchronized void reset(){
		killed = 0;
		// Rewinds to the full total, not total - 1, while the loop keeps running.
		remaining = total;
	}
	
	// can use UI thread here
	@Override
	protected void onPostExecute(Integer result) {

		if(listener != null)
			listener.onFinish(result);
		setRunning(false);
	}

	public void setListener(CountDownListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 카운트다운 시작.<br>
	 * 시간은 먼저 설정하여야 하지만, 이미 동작 중이라면, 수행되지 않고<br>
	 * 지정된 시간부터 다시 시작될 수 있도록 시간값만 초기화를 시킵니다. 
	 * 
	 * @param milliseconds	:	카운트다운 진행 시간 (밀리세컨드)
	 */
	public void start(long milliseconds){
		
		// running is set in onPreExecute and cleared in onPostExecute. A second start while
		// running only rewinds, and the new duration is ignored.
		if(this.isRunning()){
			reset();
			return;
		}

		// Durations below 100 ms are raised to one tick. Only the first array element is read.
		executeOnExecutor(THREAD_POOL_EXECUTOR, new Long[]{Math.max(100, milliseconds), null});
	}
	
	private boolean isRunning(){
		return running;
	}
	
	private synchronized void setRunning(Boolean running){
		this.running = running;
	}

	private void log(String string) {
	}
}
