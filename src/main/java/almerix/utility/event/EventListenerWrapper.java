package almerix.utility.event;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * Wraps a listener so that it can be registered on an EventBus.
 * Subclasses implement onEvent() to pass events on to the listener.
 *
 * @param <E> event
 * @param <L> listener
 */
public abstract class EventListenerWrapper<L,E> {
	
	private L listener;

    /**
     * @param listener the wrapped listener
     */
	@Inject
	public EventListenerWrapper(@Assisted L listener){
		// The listener comes from the factory's create call rather than from the injector.
		setListener(listener);
	}

    /**
     * @param event event received from the EventBus
     */
    public abstract void onEvent(E event);

    /**
     * @param event event posted on the EventBus, handed to onEvent()
     */
    @Subscribe
    public void receive(E event) {
        onEvent(event);
    }

    public L getListener() {
        return this.listener;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }
}
