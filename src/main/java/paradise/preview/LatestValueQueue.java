package paradise.preview;

import java.util.concurrent.LinkedBlockingDeque;

public final class LatestValueQueue<T> extends LinkedBlockingDeque<T> {

    private static final long serialVersionUID = 8822446919862231863L;

    @Override
    public final synchronized boolean offer(T t) {
    	// Drops every older value, so only the latest one is consumed. This is done here, under
    	// the lock, so that no value offered while take() runs is dropped.
    	super.clear();
    	// Pushes to the front, so take() always sees the newest value.
    	return super.offerFirst(t);
    }

    @Override
    public final T take() throws InterruptedException {
    	return super.takeFirst();
    }
    
}
